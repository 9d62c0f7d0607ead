import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It reads the start settings from the JAD (Level, Mode, Team, Units, Debug), loads
 * levels, runs the frame loop and moves on from a won or lost level.
 */
public final class Game extends MIDlet implements Runnable {

    /** The starting counts of weapons 100..108; the engine sets weapon 101's itself. */
    private static final int[] WEAPONS = { 2, 0, 3, 2, 2, 1, 1, 3, 2 };

    static Game instance;
    GameEngine engine;
    Platform canvas;
    int level;
    /** Per level: 0 closed, 1 open, more once won. Kept while the game runs. */
    int[] stars = new int[40];
    private int loadStep;
    private long lastFrame;
    /** The state the last frame ended in: the intro shows once, as state 100 is entered. */
    private int lastState;

    public Game() {
        // Platform's key, paint and show calls reach the game through this.
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause; the engine exists by then, so no second thread
        // starts.
        if (engine != null) return;
        begin();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    /**
     * The canvas first, whose size the engine reads, then the engine and the settings.
     */
    void begin() {
        canvas = new Platform();
        engine = new GameEngine();
        // A missing or non-numeric JAD setting throws here.
        level = setting("Level");
        engine.gameMode = setting("Mode");
        engine.team = setting("Team");
        if (engine.gameMode == 2) {
            engine.maxUnits = setting("Units");
            // Slot labels come from strings 216..219, in mode 2 only.
            for (int i = 0; i < 4; i++) engine.slotLabels[i] = Platform.getString(216 + i);
        }
        engine.setDebugEnabled(setting("Debug") != 0);
    }

    private int setting(String name) {
        return Integer.parseInt(getAppProperty(name).trim());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        engine.release();
        engine = null;
    }

    public void run() {
        load();
        while (engine != null) {
            if (canvas.isShown()) {
                long now = System.currentTimeMillis();
                // lastFrame was set by reset at the end of load, so loading time is not played.
                frame((int) (now - lastFrame));
                lastFrame = now;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            try {
                // About 50 frames a second, the 20 ms tick the actors assume.
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Loads the current level step by step, with the loading screen between steps. The weapon
     * template and the level's stars are set first; the level loaded is open.
     */
    void load() {
        // Counts reset to the template on every load, retries included.
        System.arraycopy(WEAPONS, 0, engine.slotCounts[0], 0, WEAPONS.length);
        // Loading a level opens it.
        if (stars[level] == 0) stars[level] = 1;
        engine.stars = stars[level];
        engine.levelIndex = level;
        engine.startTitle();
        // 25 steps; the bar in paint is full at step 24.
        for (loadStep = 0; loadStep < 25; loadStep++) {
            engine.onLoadStep(loadStep, null);
            canvas.repaint();
            canvas.serviceRepaints();
        }
        reset();
    }

    /**
     * One frame of play. The intro text shows until it is dismissed; a won level goes on to the
     * next one and a lost one, or any round of mode 2, is played again.
     */
    void frame(int elapsed) {
        int state = engine.advance(elapsed);
        if (state == 100 && lastState != 100) {
            Alert intro = new Alert(null, Platform.getString(engine.getIntroTextId()), null, null);
            intro.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(intro, canvas);
        } else if ((state == 3 || state == 4) && engine.getStateTime() > 4000) {
            // Won and lost screens show for 4 seconds. Mode 2 never moves on or records stars.
            if (state == 3 && engine.gameMode != 2) {
                stars[level] = engine.stars;
                // There are 40 levels; after the last one it is played again.
                level = Math.min(39, level + 1);
            }
            load();
        }
        lastState = state;
    }

    /**
     * Restarts the frame clock, so time away from the canvas is not played.
     */
    public void reset() {
        lastFrame = System.currentTimeMillis();
    }

    void paint(Graphics graphics) {
        if (engine.state != 0) {
            engine.paint(graphics);
            return;
        }
        int width = Platform.screenWidth();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, Platform.screenHeight());
        graphics.setColor(0xFFFFFF);
        graphics.drawString(Strings.levelName(level), width / 2, engine.titleOffset(), Graphics.HCENTER | Graphics.TOP);
        // At step 12 the bar is half the screen wide.
        graphics.fillRect(0, Platform.screenHeight() - engine.hudOffset(), width * loadStep / 24, 4);
    }
}
