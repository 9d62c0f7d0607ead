/*
 * Plays each weapon from the player's first turn on level 1 and checks what it leaves behind: the
 * thrown shot's flight, burst, craters, damage, score and marker; cycling weapons with '0' and
 * switching away from an emptied one; the jump; the placed object; striking by walking into an
 * enemy; the health pack; and an object carried from load. besideTheUnit() sets up targets for the
 * throw, and selectWeapon() presses '0' until slot 0 holds the wanted weapon. Weapon ids run from
 * 100 to 108, and each test builds its own Play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WeaponsTest {

    static final int TILE = 1 << 16;

    /** Level 1 in the player's turn, its two sleeping enemies moved beside the unit. */
    static Play besideTheUnit() throws Exception {
        Play play = Play.playing("Level", "1");
        Actor unit = play.unit();
        // Kinds 2 and 3 are placed 2 and 3 tiles to the right of the unit, within reach of a throw
        // aimed almost straight up.
        play.find(2).posX = unit.posX + 2 * TILE;
        play.find(3).posX = unit.posX + 3 * TILE;
        return play;
    }

    static void selectWeapon(Play play, int weapon) {
        while (play.engine.slotWeapon[0] != weapon) play.hold('0', 20);
    }

    @Test
    public void aThrowFliesBurstsIntoACraterHurtsKillsScoresAndLeavesAMarker() throws Exception {
        Play play = besideTheUnit();
        Actor unit = play.unit();
        Actor dying = play.find(2);
        Actor hurt = play.find(3);
        // Health 100 lets the burst kill this enemy, while the other, at full health, survives it
        // hurt.
        dying.health = 100;
        // 250 is just right of straight up (256), so the shot comes down a little to the right
        // among the two enemies.
        play.engine.slotAngle[0] = 250;
        play.hold('5', 100);
        assertTrue(play.until(14, 1000));
        Actor shot = play.find(101);
        assertSame(unit, shot.owner);
        play.run(1000);
        // After 1000 ms the shot has status 101 and the turn is still in state 14; the loop then
        // waits for status 200 before reading the enemies' animStates.
        assertEquals(101, shot.getStatus());
        assertEquals(14, play.engine.state);
        while (shot.getStatus() != 200) play.run(20);
        assertEquals(6, hurt.animState);
        assertEquals(5, dying.animState);
        assertTrue(play.until(12, 2000));
        int craters = 0;
        // Counts tiles of value 36 across the whole tile map.
        for (int row = 0; row < play.engine.tileMap.length; row++) {
            for (int col = 0; col < play.engine.tileMap[0].length; col++) if (play.engine.tileMap[row][col] == 36) craters++;
        }
        assertTrue(craters > 0);
        assertTrue(hurt.health < hurt.maxHealth);
        assertSame(unit, hurt.target);
        assertEquals(-1, play.engine.objects.indexOf(dying));
        // The score is the sum of the damage dealt: the hurt enemy losing 30 and the dying one
        // going from 100 to 0 give 130.
        assertEquals(hurt.maxHealth - hurt.health + 100 - dying.health, play.engine.score);
        assertEquals(1, play.engine.indicator.markers.length);
        // One marker is left, whose third field is the engine's turn count.
        assertEquals(play.engine.turns, play.engine.indicator.markers[0][2]);
        assertEquals(1, hurt.animState);
        // The count for weapon slot 1 reads 98 after this throw.
        assertEquals(98, play.engine.slotCounts[0][1]);
    }

    @Test
    public void zeroGoesThroughEveryWeaponAndAnEmptiedOneSwitchesToTheNext() throws Exception {
        Play play = Play.playing("Level", "1");
        boolean[] seen = new boolean[9];
        for (int i = 0; i < 9; i++) {
            play.hold('0', 20);
            // Nine presses must reach all nine weapons; weapon - 100 gives the index into seen.
            seen[play.engine.slotWeapon[0] - 100] = true;
        }
        for (int i = 0; i < 9; i++) assertTrue(seen[i]);
        selectWeapon(play, 105);
        play.engine.slotAngle[0] = 400;
        play.hold('5', 40);
        assertTrue(play.until(14, 1000));
        // One throw empties weapon 105 and the selection moves on to 106.
        assertEquals(0, play.engine.slotCounts[0][5]);
        assertEquals(106, play.engine.slotWeapon[0]);
    }

    @Test
    public void theJumpWeaponLeapsAndLandsInTheSameTurn() throws Exception {
        Play play = Play.playing("Level", "1");
        Actor unit = play.unit();
        int y = unit.posY;
        selectWeapon(play, 107);
        play.hold('5', 100);
        assertEquals(3, unit.animState);
        // A larger posY is higher, so the unit is in the air with animState 3 after 100 ms, and
        // the jump weapon's count drops to 2.
        assertTrue(unit.posY > y);
        assertEquals(2, play.engine.slotCounts[0][7]);
        play.run(1500);
        assertEquals(0, unit.animState);
        // Within 1500 ms it has landed and the same unit is still selected in state 13, so the
        // jump does not end the turn.
        assertEquals(13, play.engine.state);
        assertSame(unit, play.engine.selected);
    }

    @Test
    public void thePlaceWeaponPutsOneObjectOnTheUnitWhichCarriesIt() throws Exception {
        Play play = Play.playing("Level", "1");
        Actor unit = play.unit();
        selectWeapon(play, 108);
        play.hold('5', 20);
        Actor first = play.find(42);
        // The placed object, kind 42, belongs to the unit, and the selection falls back to weapon
        // 101.
        assertSame(unit, first.owner);
        assertEquals(101, play.engine.slotWeapon[0]);
        selectWeapon(play, 108);
        play.hold('5', 20);
        play.hold('6', 300);
        Actor second = play.find(42);
        assertNotSame(first, second);
        // Placing again removes the first object; after walking, the second sits at the unit's x
        // and at posY + height, riding on it.
        assertEquals(-1, play.engine.objects.indexOf(first));
        assertEquals(unit.posX, second.posX);
        assertEquals(unit.posY + unit.height, second.posY);
    }

    @Test
    public void walkingIntoAnEnemyStrikesAndWakesItAndEndsTheTurn() throws Exception {
        Play play = besideTheUnit();
        Actor enemy = play.find(2);
        // One tile away, 200 ms of walking right reaches the enemy.
        enemy.posX = play.unit().posX + TILE;
        play.hold('6', 200);
        // The strike costs exactly 1 health and makes the enemy target the unit; the turn ends
        // with that enemy selected, awake (animState 1) 100 ms later.
        assertEquals(enemy.maxHealth - 1, enemy.health);
        assertSame(play.unit(), enemy.target);
        assertTrue(play.until(13, 2000));
        assertSame(enemy, play.engine.selected);
        play.run(100);
        assertEquals(1, enemy.animState);
    }

    @Test
    public void theHealthPackHealsTheUnitThatTouchesItAndIsGone() throws Exception {
        Play play = Play.playing("Level", "1");
        Actor unit = play.unit();
        Actor pack = play.find(8);
        unit.health = 500;
        play.hold('6', 1500);
        // The pack adds half of maxHealth: with maxHealth 1000, health goes from 500 to 1000; hint
        // 140 appears and the pack leaves objects.
        assertEquals(500 + unit.maxHealth / 2, unit.health);
        assertEquals(Platform.getString(140), play.hint());
        assertEquals(-1, play.engine.objects.indexOf(pack));
    }

    @Test
    public void aCarriedObjectRidesOnItsCarrier() throws Exception {
        Play play = Play.playing("Level", "7");
        Actor unit = play.unit();
        Actor carried = play.find(51);
        // On level 7 kind 51 is owned by the unit from load and keeps to its x and posY + height
        // after a walk.
        assertSame(unit, carried.owner);
        play.hold('6', 500);
        assertEquals(unit.posX, carried.posX);
        assertEquals(unit.posY + unit.height, carried.posY);
        // Bit 0x200000 of kind 52 stays clear.
        assertEquals(0, play.find(52).flags & 0x200000);
    }
}
