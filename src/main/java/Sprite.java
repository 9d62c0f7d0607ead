import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture. frameData holds [0] anchor x, [1] anchor y, [2] width, [3] height,
 * [4] frame count, then at dataOffset a record count and records of five: tag, x, y, width,
 * height. The art is missing, so every frame is a blank placeholder: an outlined box of the
 * sprite's size.
 */
public final class Sprite {

    /** Each frame is shown for this many milliseconds. */
    private static final int FRAME_TIME = 100;

    public short[] frameData;
    /**
     * Records begin at index 5, the record count.
     */
    public final int dataOffset = 5;
    private Image[] frames;
    private boolean loops;
    private int frame;
    private int time;

    public Sprite(short[] frameData, boolean loops) {
        this.frameData = frameData;
        this.loops = loops;
        int width = frameData[2];
        int height = frameData[3];
        frames = new Image[frameData[4]];
        for (int n = 0; n < frames.length; n++) {
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                // The box's edge is opaque grey; the inside stays 0, fully transparent.
                if (i < width || i >= pixels.length - width || i % width == 0 || i % width == width - 1) pixels[i] = 0xFF808080;
            }
            frames[n] = Image.createRGBImage(pixels, width, height, true);
        }
    }

    /**
     * A copy that shares the frames and keeps its own frame and time.
     */
    public Sprite(Sprite sprite) {
        frameData = sprite.frameData;
        frames = sprite.frames;
        // A copy starts at frame 0 with no time elapsed.
        loops = sprite.loops;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void draw(Graphics graphics, int x, int y) {
        // x and y give the anchor point, not the corner.
        graphics.drawImage(frames[frame], x - frameData[0], y - frameData[1], Graphics.LEFT | Graphics.TOP);
    }

    /**
     * A looping animation starts again after its last frame; a one-shot one holds it.
     */
    public void animate(int elapsed) {
        time += elapsed;
        // At 100 ms a frame, 250 ms in shows frame 2.
        frame = time / FRAME_TIME;
        if (frame >= frames.length) frame = loops ? frame % frames.length : frames.length - 1;
    }

    public boolean isDone() {
        // Four frames are done at 400 ms; a looping sprite is never done.
        return !loops && time >= frames.length * FRAME_TIME;
    }
}
