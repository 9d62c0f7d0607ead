/*
 * Plays the opening of a level through Play: the loading screen and intro Alert, the first turn,
 * how digit and arrow keys walk, turn and aim the unit, the free camera, the HUD timer label, and
 * level 0's hints. Each test reads engine fields and counts pixel colours on a fresh paint of the
 * canvas between runs of frames. Positions use TILE, 65536, as the size of a tile, and a larger
 * posY is higher, since falling off an edge lowers it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    static final int TILE = 1 << 16;

    @Test
    public void levelZeroLoadsBehindTheLoadingScreenShowsItsIntroThenThePlayersTurn() throws Exception {
        Play play = new Play();
        int width = Platform.screenWidth();
        assertEquals(0, play.engine.state);
        // Before any frame the state is 0 and every pixel of the row hudOffset() above the bottom
        // is white, since the count over a width by 1 box must equal width.
        assertEquals(width, play.count(0xFFFFFF, 0, Platform.screenHeight() - play.engine.hudOffset(), width, 1));
        play.game.frame(20);
        // The first frame moves to state 100 and shows the intro Alert, string 180.
        assertEquals(100, play.engine.state);
        Display display = Display.getDisplay(play.game);
        assertEquals(Platform.getString(180), ((Alert) display.getCurrent()).getString());
        play.ok();
        // After dismissing it the canvas is current again, the state reaches 13 within 6000 ms and
        // the unit is selected.
        assertTrue(play.until(13, 6000));
        assertSame(play.game.canvas, display.getCurrent());
        assertSame(play.unit(), play.engine.selected);
    }

    @Test
    public void theWorldAndHudAreDrawnAndTheTimerLabelBlinksOnceTheWalkTimeIsSpent() throws Exception {
        Play play = Play.playing("Level", "1");
        int width = Platform.screenWidth();
        int bottom = Platform.screenHeight() - 12;
        assertTrue(play.count(0x9FFFF1, 0, 40, width, 20) > 0);
        assertTrue(play.count(0x808080, 0, bottom - 60, width, 60) > 0);
        // No yellow yet in the 100 by 12 strip at the bottom left.
        assertEquals(0, play.count(0xFFFF00, 0, bottom, 100, 12));
        // Walking for 5200 ms spends the walk time; four samples 200 ms apart must find the label
        // twice and miss it twice.
        play.hold('6', 5200);
        int shown = 0;
        int hidden = 0;
        for (int i = 0; i < 4; i++) {
            if (play.count(0xFFFF00, 0, bottom, 100, 12) > 0) shown++;
            else hidden++;
            play.run(200);
        }
        assertEquals(2, shown);
        assertEquals(2, hidden);
    }

    @Test
    public void digitsAndArrowsWalkAndTurnTheUnitWhichFallsOffAnEdge() throws Exception {
        Play play = Play.playing();
        Actor unit = play.unit();
        int x = unit.posX;
        int y = unit.posY;
        play.hold('6', 400);
        assertEquals(1, unit.facing);
        assertTrue(unit.posX > x + TILE);
        // Walking on flat ground keeps posY within TILE / 16 = 4096.
        assertEquals(y, unit.posY, TILE / 16);
        // getKeyCode gives the code of the LEFT game action, so the test does not rely on a fixed
        // key code; 1200 ms left is enough to walk off an edge and drop more than half a tile.
        play.hold(play.game.canvas.getKeyCode(Canvas.LEFT), 1200);
        assertEquals(0, unit.facing);
        assertTrue(unit.posX < x - TILE);
        assertTrue(unit.posY < y - TILE / 2);
    }

    @Test
    public void upAndDownAimOnTheSideTheUnitFacesAndTheFreeCameraMovesTheView() throws Exception {
        Play play = Play.playing("Level", "1");
        int angle = play.engine.slotAngle[0];
        // '2' and DOWN move the angle in opposite directions while the unit faces right.
        play.hold('2', 200);
        assertTrue(play.engine.slotAngle[0] > angle);
        play.hold(play.game.canvas.getKeyCode(Canvas.DOWN), 400);
        assertTrue(play.engine.slotAngle[0] < angle);
        // '1' gives state 17, in which RIGHT moves the view so world x 0 lands further left on
        // screen; '5' returns to state 13.
        play.hold('1', 20);
        assertEquals(17, play.engine.state);
        int left = play.engine.toScreenX(0);
        play.hold(play.game.canvas.getKeyCode(Canvas.RIGHT), 200);
        assertTrue(play.engine.toScreenX(0) < left);
        play.hold('5', 20);
        assertEquals(13, play.engine.state);
        angle = play.engine.slotAngle[0];
        play.hold('4', 20);
        // Turning with '4' mirrors the aim about straight up, so an angle of 200 becomes 312;
        // afterwards '2' lowers the angle.
        assertEquals(512 - angle, play.engine.slotAngle[0]);
        play.hold('2', 200);
        assertTrue(play.engine.slotAngle[0] < 512 - angle);
        play.hold('6', 5200);
        // After walking right the angle is below 256 again, on the right; turning left brings it
        // above 256, and the thrown shot, kind 101, flies left.
        assertTrue(play.engine.slotAngle[0] < 256);
        play.hold('4', 20);
        assertTrue(play.engine.slotAngle[0] > 256);
        play.hold('5', 100);
        play.until(14, 1000);
        assertTrue(play.find(101).velocityX < 0);
    }

    @Test
    public void levelZeroHintsMoveOnOnceTheTaughtKeysWereUsed() throws Exception {
        Play play = Play.playing();
        assertEquals(Platform.getString(128), play.hint());
        // Hint 128 stays for 3500 ms without input; once '6' has been used it moves on to 129, and
        // after '2' to 130.
        play.run(3500);
        assertEquals(Platform.getString(128), play.hint());
        play.hold('6', 100);
        play.run(3000);
        assertEquals(Platform.getString(129), play.hint());
        play.hold('2', 100);
        play.run(3000);
        assertEquals(Platform.getString(130), play.hint());
    }
}
