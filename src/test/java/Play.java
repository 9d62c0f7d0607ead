import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/**
 * Starts the game as MicroEmulator does, on its default device with the settings of Game.jad,
 * and plays it frame by frame.
 */
class Play {

    private static Common emulator;
    final Game game;
    final GameEngine engine;

    /** Settings come in pairs, name then value, over those of Game.jad. */
    Play(String... settings) throws Exception {
        // One emulator is made per JVM and shared by every Play. Only its jad is replaced each
        // time.
        if (emulator == null) {
            // Headless keeps its Common in a private field, so it is read by reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            emulator.initParams(new ArrayList(), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        JadProperties jad = new JadProperties();
        jad.read(new FileInputStream("Game.jad"));
        // A later value replaces the one from Game.jad. An odd number of settings throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) jad.getMainAttributes().putValue(settings[i], settings[i + 1]);
        Field field = Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        // Set before the Game is created and begun.
        field.set(emulator, jad);
        game = new Game();
        game.begin();
        engine = game.engine;
        game.load();
    }

    /** The game in the player's first turn, the intro dismissed. */
    static Play playing(String... settings) throws Exception {
        Play play = new Play(settings);
        // One frame leaves state 0 and brings up the intro Alert, which ok() then dismisses.
        play.game.frame(20);
        play.ok();
        // The result is not checked, so callers must test the state themselves.
        play.until(13, 10000);
        return play;
    }

    /** Presses OK on the Alert shown, as the phone window does, and waits for the canvas's showNotify. */
    void ok() throws InterruptedException {
        Display display = Display.getDisplay(game);
        MIDletBridge.getMIDletAccess(game).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, display.getCurrent());
        CountDownLatch shown = new CountDownLatch(1);
        // callSerially runs after the pending display events, so await returns once the canvas is
        // shown again.
        display.callSerially(shown::countDown);
        shown.await();
    }

    /** Plays the given milliseconds in frames of 20. */
    Play run(int ms) {
        // Rounds up to whole frames: run(30) plays two frames, 40 ms in all.
        for (int t = 0; t < ms; t += 20) game.frame(20);
        return this;
    }

    /** Plays until the engine reaches the state, at most ms milliseconds. */
    boolean until(int state, int ms) {
        // Returns false on timeout rather than failing the test.
        for (int t = 0; t < ms && engine.state != state; t += 20) game.frame(20);
        return engine.state == state;
    }

    void press(int key) {
        game.canvas.keyPressed(key);
    }

    void release(int key) {
        game.canvas.keyReleased(key);
    }

    void hold(int key, int ms) {
        press(key);
        run(ms);
        release(key);
    }

    Actor unit() {
        return engine.findPlayerUnit(1);
    }

    Actor find(int kind) {
        for (int i = 0; i < engine.objects.size(); i++) {
            Actor actor = (Actor) engine.objects.elementAt(i);
            // Null slots in objects are skipped, and the first actor of the kind wins.
            if (actor != null && actor.kind == kind) return actor;
        }
        return null;
    }

    /** How many pixels of the colour a fresh paint of the canvas has in the box. */
    int count(int colour, int x, int y, int width, int height) {
        Image image = Image.createImage(Platform.screenWidth(), Platform.screenHeight());
        // Paints into an offscreen image, so the count reflects a fresh paint and not the display.
        game.paint(image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        int count = 0;
        // Alpha is masked off, so colour is given as 0xRRGGBB.
        for (int pixel : rgb) if ((pixel & 0xFFFFFF) == colour) count++;
        return count;
    }

    String hint() {
        // The lines are joined with spaces, so the result compares with the string table text.
        return engine.hintLines == null ? null : String.join(" ", engine.hintLines);
    }
}
