/*
 * Drives enemy turns through Play and checks what enemies do between two turns of the player. Most
 * tests start on level 8; alone() strips it down to one enemy of a kind at a set distance, and
 * passTurn() spends the player's turn on a throw away from it and runs frames until the same unit
 * is selected again in state 13, the state Play.playing waits for. Positions and health read
 * before and after that span show what the enemy did. Each test builds its own Play, so no state
 * carries over between tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest {

    /**
     * Distance unit for posX: alone(play, 2, 5) puts the enemy 5 * 65536 = 327680 to the right of
     * the unit.
     */
    static final int TILE = 1 << 16;

    /** Level 8 in the player's turn, with only the first enemy of the kind left, tiles away. */
    static Actor alone(Play play, int kind, int tiles) {
        // The kept actor is taken before the removal loop, since find returns the first actor of
        // the kind and would otherwise be removed with the rest.
        Actor keep = play.find(kind);
        for (int i = 0; i < play.engine.objects.size(); i++) {
            Actor actor = (Actor) play.engine.objects.elementAt(i);
            // Entries of objects may be null, so each is checked; every actor with bit 0x4000
            // other than the kept one goes.
            if (actor != null && actor != keep && (actor.flags & 0x4000) != 0) actor.remove();
        }
        // With tiles 0 the enemy keeps its level position.
        if (tiles > 0) keep.posX = play.unit().posX + tiles * TILE;
        return keep;
    }

    /** The player throws off the left edge, and the others play until the player's next turn. */
    static void passTurn(Play play) {
        Actor unit = play.unit();
        // In 1024ths of a turn, 400 lies between 256 (up) and 512 (left), so the shot goes up and
        // to the left, away from enemies placed to the right.
        play.engine.slotAngle[0] = 400;
        play.hold('5', 40);
        assertTrue(play.until(14, 1000));
        play.run(40);
        // Up to 20000 ms in 20 ms steps; leaving only once state 13 and the same unit hold
        // together skips the enemies' turns, in which other actors are selected.
        for (int t = 0; t < 20000 && (play.engine.state != 13 || play.engine.selected != unit); t += 20) play.run(20);
        assertSame(unit, play.engine.selected);
    }

    @Test
    public void enemiesLoadedAwakeAimAtTheUnitAndSleepingOnesDoNotAct() throws Exception {
        Play play = Play.playing("Level", "8");
        Actor enemy = play.find(6);
        // On level 8 the enemy is awake (animState 1) and already targets the unit; level 1 has no
        // attackers and its kind 2 keeps its x and animState 0 through a whole turn.
        assertEquals(1, enemy.animState);
        assertSame(play.unit(), enemy.target);
        assertTrue(play.engine.hasAttackers(true));
        play = Play.playing("Level", "1");
        assertFalse(play.engine.hasAttackers(true));
        int x = play.find(2).posX;
        passTurn(play);
        assertEquals(x, play.find(2).posX);
        assertEquals(0, play.find(2).animState);
    }

    @Test
    public void aMeleeEnemyWalksToTheUnitAndStrikesIt() throws Exception {
        Play play = Play.playing("Level", "8");
        Actor enemy = alone(play, 2, 5);
        int x = enemy.posX;
        passTurn(play);
        // Placed 5 tiles right, the enemy must end more than 2 tiles left of where it started.
        assertTrue(enemy.posX < x - 2 * TILE);
        assertTrue(play.unit().health < play.unit().maxHealth);
    }

    @Test
    public void aHurtKindSevenIsQueuedWindsUpThenChargesAndStrikes() throws Exception {
        Play play = Play.playing("Level", "8");
        Actor enemy = alone(play, 7, 4);
        // One point of damage before the turn; the loop below records which animStates (12, 10,
        // 11) appear while the enemy is selected, but not their order.
        enemy.damage(1);
        play.engine.slotAngle[0] = 400;
        play.hold('5', 40);
        boolean queued = false;
        boolean windUp = false;
        boolean charge = false;
        for (int t = 0; t < 10000 && play.engine.selected != enemy; t += 20) play.run(20);
        while (play.engine.selected == enemy) {
            queued |= enemy.animState == 12;
            windUp |= enemy.animState == 10;
            charge |= enemy.animState == 11;
            play.run(20);
        }
        assertTrue(queued && windUp && charge);
        assertTrue(play.unit().health < play.unit().maxHealth);
    }

    @Test
    public void rangedEnemiesThrowAtTheUnitAndTheStandingOneStays() throws Exception {
        for (int kind = 4; kind <= 6; kind++) {
            Play play = Play.playing("Level", "8");
            Actor enemy = alone(play, kind, 8);
            int x = enemy.posX;
            passTurn(play);
            assertTrue(play.unit().health < play.unit().maxHealth);
            // Kinds 4, 5 and 6 at 8 tiles all hurt the unit; only kind 6 must stay at its x, kinds
            // 4 and 5 must move.
            assertEquals(kind == 6, enemy.posX == x);
        }
    }

    @Test
    public void anAnchoredEnemyMovesToAnotherAnchor() throws Exception {
        Play play = Play.playing("Level", "8");
        Actor anchored = null;
        for (int i = 0; i < play.engine.objects.size(); i++) {
            Actor actor = (Actor) play.engine.objects.elementAt(i);
            // The last anchored kind 2 in objects is used, not the first.
            if (actor != null && actor.anchor != null && actor.kind == 2) anchored = actor;
        }
        Actor from = anchored.anchor;
        for (int i = 0; i < play.engine.objects.size(); i++) {
            Actor actor = (Actor) play.engine.objects.elementAt(i);
            if (actor != null && actor != anchored && (actor.flags & 0x4000) != 0) actor.remove();
        }
        passTurn(play);
        assertNotSame(from, anchored.anchor);
        assertEquals(anchored.anchor.posX, anchored.posX);
        // The anchor it ends on has bit 0x800000 set, and the enemy stands at that anchor's x.
        assertEquals(0x800000, anchored.anchor.flags & 0x800000);
    }

    @Test
    public void theLevelIsLostWhenEveryUnitIsDead() throws Exception {
        Play play = Play.playing("Level", "8");
        // Damage equal to health leaves none; state 4 must follow and the score stays 0.
        play.unit().damage(play.unit().health);
        assertTrue(play.until(4, 1000));
        assertEquals(0, play.engine.score);
    }
}
