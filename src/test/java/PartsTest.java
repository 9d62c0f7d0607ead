/*
 * Tests the helpers on their own: Platform.format and the string table, TextWrapper.wrap,
 * SpriteOps.cos and sin, and SpriteBank loading with Sprite animation. A Play is built first in
 * the tests that need the game's data, such as the string table, the HUD font or sprite resources.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class PartsTest {

    @Test
    public void formatFillsNumberedPlaceholdersAndTheStringTableAnswersById() throws Exception {
        new Play();
        // Placeholders are filled by index, so "{1} and {0}" with a and b gives "b and a"; text
        // without placeholders comes back unchanged even when values are given.
        assertEquals("b and a", Platform.format("{1} and {0}", new String[] { "a", "b" }));
        assertEquals("none", Platform.format("none", new String[] { "a" }));
        assertEquals("Health bonus: 375", Platform.format(Platform.getString(167), new String[] { "375" }));
        assertEquals("Second Drill", Strings.levelName(3));
        // Id 183 has no string and gives null.
        assertNull(Platform.getString(183));
    }

    @Test
    public void wrapBreaksAtSpacesIntoLinesNoWiderThanTheWidth() throws Exception {
        BitmapFont font = new Play().engine.hudText;
        String text = "Hold 5 to set the fuse, let go to throw, then watch the shot burst";
        String[] lines = TextWrapper.wrap(text, font, 80);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; i++) assertTrue(lines[i], font.stringWidth(lines[i]) <= 80);
        // wrap splits only at single spaces and each line rejoins its words with one space, so
        // joining the lines with spaces gives back the text.
        assertEquals(text, String.join(" ", lines));
        // At width 10 the long word still goes on a line of its own because wrap always takes the
        // first word of an empty line; "x" then cannot join it and starts the next line.
        assertArrayEquals(new String[] { "unbreakable-word", "x" }, TextWrapper.wrap("unbreakable-word x", font, 10));
        // In MIDP, 32, 1 and 0 are the proportional face, bold style and medium size; the HUD font
        // is 2 pixels taller than that.
        assertEquals(Font.getFont(32, 1, 0).getHeight() + 2, font.getHeight());
    }

    @Test
    public void cosAndSinTakeTurnsIn1024ths() {
        assertEquals(1024, SpriteOps.cos(0));
        assertEquals(1024, SpriteOps.sin(256));
        assertEquals(-1024, SpriteOps.cos(512));
        assertEquals(-1024, SpriteOps.sin(768));
        // 128 is an eighth of a turn, and 1024 * cos(45 degrees) = 724.08, cut to 724 by the int
        // cast.
        assertEquals(724, SpriteOps.cos(128));
    }

    @Test
    public void theBankLoadsItsQueueByShareAndSpritesLoopOrHold() throws Exception {
        new Play();
        SpriteBank bank = new SpriteBank(false);
        bank.load(new int[][] { { 196670, 0 }, { -1, 0 }, { 196668, 1 }, { 196665, 0 } });
        // loadStep(50) loads the first queued sprite but not the third; loadStep(100) loads the
        // rest, and unload drops it again.
        bank.loadStep(50);
        assertNotNull(bank.get(196670));
        assertNull(bank.get(196668));
        bank.loadStep(100);
        assertNotNull(bank.get(196665));
        bank.unload(196665);
        assertNull(bank.get(196665));
        Sprite burst = new Sprite(bank.get(196670));
        Sprite arrow = new Sprite(bank.get(196668));
        // After 400 ms neither sprite is done; after 500 the burst is done and the arrow is not,
        // and a new Sprite on the burst's data starts not done, so being done belongs to each
        // Sprite.
        burst.animate(400);
        arrow.animate(400);
        assertFalse(burst.isDone());
        burst.animate(100);
        arrow.animate(100);
        assertTrue(burst.isDone());
        assertFalse(arrow.isDone());
        assertFalse(new Sprite(bank.get(196670)).isDone());
    }
}
