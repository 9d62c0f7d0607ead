import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The glyph art is missing, so text is drawn with the system font in the font's colour, with a
 * one pixel outline unless the outline colour is -1. The glyph image is a blank placeholder; the
 * metrics give the line spacing.
 */
public final class BitmapFont {

    private Font font;
    private int colour;
    private int outline;
    private int height;

    public BitmapFont(Image glyphs, DataInputStream metrics, Font font, int colour, int outline) throws IOException {
        this.font = font;
        this.colour = colour;
        this.outline = outline;
        // Line height is the font's own plus the first metrics byte, which is signed and may
        // shrink it.
        height = font.getHeight() + metrics.readByte();
    }

    public int getHeight() {
        return height;
    }

    /**
     * The system font's width, matching what drawString draws.
     */
    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setFont(font);
        // The outline is four copies one pixel off each way, drawn first so the text covers their
        // middle.
        if (outline != -1) {
            graphics.setColor(outline);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(colour);
        graphics.drawString(text, x, y, anchor);
    }
}
