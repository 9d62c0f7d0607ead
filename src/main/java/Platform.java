import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas, and the static calls the engine makes on the phone: screen size, keys,
 * resources and the string table. Resource id 0xPPPPEEEE is entry EEEE of pack PPPP, the file
 * /PPPP/EEEE in the jar.
 */
public final class Platform extends Canvas {

    private static Platform canvas;
    private static Hashtable strings;
    private static Vector openStreams = new Vector();

    public Platform() {
        // The static calls use the last canvas made, so one must exist before screenWidth or
        // mapKey.
        canvas = this;
        setFullScreenMode(true);
    }

    public static int screenWidth() {
        return canvas.getWidth();
    }

    public static int screenHeight() {
        return canvas.getHeight();
    }

    /**
     * The arrows and the fire key stand for the digits the engine reads: left 4, right 6, up 2,
     * down 8 and fire 5. Other keys keep their code.
     */
    public static int mapKey(int keyCode) {
        // The digits are returned as characters: '4' is 52.
        switch (canvas.getGameAction(keyCode)) {
            case LEFT: return '4';
            case RIGHT: return '6';
            case UP: return '2';
            case DOWN: return '8';
            case FIRE: return '5';
        }
        return keyCode;
    }

    public static DataInputStream openStream(int id) {
        // Id 65538 opens /1/2.
        DataInputStream stream = new DataInputStream(Platform.class.getResourceAsStream("/" + (id >> 16) + "/" + (id & 0xFFFF)));
        // Kept until finishLoading closes it.
        openStreams.addElement(stream);
        return stream;
    }

    public static Image loadImage(int id) throws IOException {
        return Image.createImage("/" + (id >> 16) + "/" + (id & 0xFFFF));
    }

    /**
     * The whole of a text resource, read as UTF-8.
     */
    public static String readText(int id) throws IOException {
        InputStream in = openStream(id);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) bytes.write(b);
        return new String(bytes.toByteArray(), "UTF-8");
    }

    /**
     * The string table, resource 65538, holds one "id text" line per string. It is read on the
     * first call. A missing id gives null.
     */
    public static String getString(int id) {
        if (strings == null) {
            strings = new Hashtable();
            try {
                String text = readText(65538);
                // A line whose first space is missing or comes first is skipped: "216 Red" maps
                // 216 to "Red".
                for (int start = 0, end; start < text.length(); start = end + 1) {
                    end = text.indexOf('\n', start);
                    if (end < 0) end = text.length();
                    int space = text.indexOf(' ', start);
                    if (space > start && space < end) strings.put(Integer.valueOf(text.substring(start, space)), text.substring(space + 1, end));
                }
            } catch (IOException e) {
                // On failure the table stays empty and is not read again, so every id then gives
                // null.
                e.printStackTrace();
            }
        }
        return (String) strings.get(new Integer(id));
    }

    /**
     * Replaces {0}, {1}, ... in the pattern with the matching argument.
     */
    public static String format(String pattern, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int at = pattern.indexOf(key);
            // Only the first occurrence of each key is replaced, in index order, so an argument
            // holding "{1}" is filled by the next one. format("{0} of {1}", {"3", "5"}) gives "3
            // of 5".
            if (at >= 0) pattern = pattern.substring(0, at) + args[i] + pattern.substring(at + key.length());
        }
        return pattern;
    }

    /**
     * Closes every stream opened since the last call: the level file and the font metrics.
     */
    public static void finishLoading() {
        // A close that fails is ignored; the list is cleared all the same.
        for (int i = 0; i < openStreams.size(); i++) {
            try {
                ((InputStream) openStreams.elementAt(i)).close();
            } catch (IOException e) {
            }
        }
        openStreams.removeAllElements();
    }

    protected void paint(Graphics graphics) {
        Game.instance.paint(graphics);
    }

    protected void keyPressed(int keyCode) {
        // Raw key codes go to the engine, with 0 on press and 1 on release.
        Game.instance.engine.handleKey(keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        Game.instance.engine.handleKey(keyCode, 1);
    }

    protected void showNotify() {
        // Coming back to the canvas restarts the engine's clock.
        Game.instance.engine.reset();
    }
}
