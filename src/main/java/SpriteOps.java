import javax.microedition.lcdui.Graphics;

public final class SpriteOps {

    /**
     * Angles are in 1024ths of a turn (0 right, 256 up) and results are scaled by 1024.
     */
    public static int cos(int angle) {
        // Example: angle 128 is an eighth of a turn, and cos gives 0.7071 * 1024 = 724.08. The int
        // cast truncates toward zero, so this returns 724.
        return (int) (Math.cos(angle * Math.PI / 512) * 1024);
    }

    public static int sin(int angle) {
        return (int) (Math.sin(angle * Math.PI / 512) * 1024);
    }

    /**
     * Draws the bar in the given frame at x, y, then the fill over value/1024 of the fill area
     * (the bar's record tagged 0, relative to x, y), the marker at markerValue/1024 of it and the
     * label centred on it. marker and label may be null.
     */
    public static void drawBar(Graphics graphics, Sprite bar, Sprite fill, Sprite marker, int x, int y, int value, int markerValue, int frame, String label, BitmapFont font) {
        bar.setFrame(frame);
        bar.draw(graphics, x, y);
        short[] data = bar.frameData;
        int pos = bar.dataOffset + 1;
        while (data[pos] != 0) pos += 5;
        int fillX = x + data[pos + 1];
        int fillY = y + data[pos + 2];
        int fillWidth = data[pos + 3];
        int fillHeight = data[pos + 4];
        // The clip width is fillWidth * value / 1024. For example, a value of 512 on a 60-wide
        // area shows 30 pixels of the fill.
        graphics.setClip(fillX, fillY, fillWidth * value >> 10, fillHeight);
        fill.draw(graphics, fillX, fillY);
        // The clip is reset to the whole screen before the marker and label, so they are not cut
        // to the fill.
        graphics.setClip(0, 0, Platform.screenWidth(), Platform.screenHeight());
        if (marker != null) marker.draw(graphics, fillX + (fillWidth * markerValue >> 10), fillY);
        if (label != null) font.drawString(graphics, label, fillX + fillWidth / 2, fillY + (fillHeight - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
    }
}
