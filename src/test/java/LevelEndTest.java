/*
 * Checks how levels start and end: a win with its score and stars, a loss that reloads the level,
 * the load of each of the 40 levels, and the Team, Mode, Units and Debug settings passed to Play
 * as name-value pairs over Game.jad. Some tests use new Play, which stops before the first frame
 * so the intro Alert can be checked; others use Play.playing, which starts in the player's turn.
 * objective() supplies the actor a level is won by hitting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class LevelEndTest {

    /**
     * Returns the first actor with objective above 0, or null; callers use the result directly, so
     * a level without one ends the test with a NullPointerException.
     */
    static Actor objective(Play play) {
        for (int i = 0; i < play.engine.objects.size(); i++) {
            Actor actor = (Actor) play.engine.objects.elementAt(i);
            if (actor != null && actor.objective > 0) return actor;
        }
        return null;
    }

    @Test
    public void aWonLevelShowsThePanelThenTheNextLevelWithTheStarsKept() throws Exception {
        Play play = Play.playing();
        Actor tower = objective(play);
        tower.damage(tower.health);
        // The score right after the hit holds only the damage dealt; the panel in state 7, then a
        // press of 5, must raise it further.
        int damage = play.engine.score;
        assertTrue(damage > 0);
        assertTrue(play.until(7, 2000));
        play.run(1500);
        play.hold('5', 20);
        assertTrue(play.engine.score > damage);
        assertTrue(play.until(3, 5000));
        // Waits up to 10000 ms for game.level to leave 0, which marks the next level as loaded.
        for (int t = 0; t < 10000 && play.game.level == 0; t += 20) play.run(20);
        assertEquals(1, play.engine.levelIndex);
        // game.stars still holds 2 for level 0 while the engine, now on level 1, holds 1 and is
        // back in state 0.
        assertEquals(2, play.game.stars[0]);
        assertEquals(1, play.engine.stars);
        assertEquals(0, play.engine.state);
    }

    @Test
    public void aLostLevelIsLoadedAgain() throws Exception {
        Play play = Play.playing("Level", "1");
        Actor unit = play.unit();
        unit.damage(unit.health);
        assertTrue(play.until(4, 2000));
        // The loss goes through state 4 back to state 0 on the same level, with a new unit object
        // at full health.
        assertTrue(play.until(0, 8000));
        assertEquals(1, play.engine.levelIndex);
        assertNotSame(unit, play.unit());
        assertEquals(play.unit().maxHealth, play.unit().health);
        play.game.frame(20);
        // One frame after the reload the Alert shows string 181 rather than the level's intro.
        assertEquals(Platform.getString(181), ((Alert) Display.getDisplay(play.game).getCurrent()).getString());
    }

    @Test
    public void everyLevelLoadsWithAUnitAnObjectiveToHitAndItsIntro() throws Exception {
        // Levels 0 to 39; new Play is used so the intro has not yet been dismissed.
        for (int level = 0; level < 40; level++) {
            Play play = new Play("Level", String.valueOf(level));
            Actor tower = objective(play);
            assertNotNull("level " + level, play.unit());
            // The objective must have at least one of bits 0x08 and 0x10 set.
            assertTrue("level " + level, (tower.flags & 0x18) != 0);
            int intro = play.engine.getIntroTextId();
            play.game.frame(20);
            // After one frame the state is 100 exactly when the level has an intro text id other
            // than -1.
            assertEquals(intro != -1, play.engine.state == 100);
            if (intro != -1) assertNotNull(Platform.getString(intro));
        }
    }

    @Test
    public void anotherTeamsLevelHoldsThatTeamsObjectsWithNoIntroNorHints() throws Exception {
        // With Team 1, level 20 holds kind 2 but no kind 3 and a kind 45 with objective 1, and its
        // first frame goes to state 16 instead of an intro; without Team neither kind 2 nor kind
        // 45 is present, and level 0 with Team 1 shows no hint.
        Play play = new Play("Level", "20", "Team", "1");
        assertNotNull(play.find(2));
        assertNull(play.find(3));
        assertEquals(1, play.find(45).objective);
        play.game.frame(20);
        assertEquals(16, play.engine.state);
        play = new Play("Level", "20");
        assertNull(play.find(2));
        assertNull(play.find(45));
        assertNull(Play.playing("Team", "1").hint());
    }

    @Test
    public void modeTwoPlaysLabelledUnitsInTurnUntilOneIsLeft() throws Exception {
        Play play = new Play("Level", "12", "Mode", "2", "Units", "3");
        // Units 3 puts three actors of type 1 in the level, and mode 2 has intro text 215.
        assertEquals(3, play.engine.countUnitsOfType(1));
        play.game.frame(20);
        assertEquals(215, play.engine.getIntroTextId());
        play.ok();
        assertTrue(play.until(13, 2000));
        Actor first = play.engine.selected;
        assertEquals("Player 1", play.engine.slotLabels[play.engine.slot]);
        // The first turn is labelled "Player 1" and some yellow (0xFFFF00) pixels appear in the 60
        // by 16 box at the top left.
        assertTrue(play.count(0xFFFF00, 0, 0, 60, 16) > 0);
        play.engine.slotAngle[0] = 400;
        play.hold('5', 40);
        // Runs until a different actor is selected in state 13, which must be slot 1's unit.
        for (int t = 0; t < 8000 && (play.engine.state != 13 || play.engine.selected == first); t += 20) play.run(20);
        assertEquals(1, play.engine.slot);
        assertEquals(1, play.engine.selected.slotIndex);
        // Killing two of the three units leaves one, which ends the level in state 3 and reloads
        // level 12 with three units again.
        play.engine.selected.damage(5000);
        first.damage(5000);
        assertTrue(play.until(3, 2000));
        assertTrue(play.until(0, 8000));
        assertEquals(12, play.engine.levelIndex);
        assertEquals(3, play.engine.countUnitsOfType(1));
    }

    @Test
    public void debugKeysActOnlyWithDebugOn() throws Exception {
        for (int debug = 0; debug < 2; debug++) {
            // Runs once with Debug 0 and once with Debug 1; each key's effect must appear only in
            // the second run.
            Play play = Play.playing("Level", "1", "Debug", String.valueOf(debug));
            play.unit().health = 10;
            play.hold('9', 20);
            play.hold('3', 20);
            assertEquals(debug == 1, play.unit().health == play.unit().maxHealth);
            assertEquals(debug == 1, play.engine.slotCounts[0][5] == 99);
            play.hold('7', 20);
            assertEquals(debug == 1, play.engine.state == 7);
        }
    }

    @Test
    public void tutorialLevelsShowTheirHints() throws Exception {
        int[] levels = { 3, 6, 9, 10, 16, 31 };
        int[] hints = { 132, 133, 134, 135, 137, 139 };
        for (int i = 0; i < levels.length; i++) {
            // Levels and hint ids are paired by index; hint() joins the wrapped hint lines with
            // spaces, so the whole string is compared.
            assertEquals(Platform.getString(hints[i]), Play.playing("Level", String.valueOf(levels[i])).hint());
        }
    }
}
