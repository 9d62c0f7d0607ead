/*
 * Runs one level of a turn-based tile game. onLoadStep builds the level from a resource stream in
 * numbered steps. advance steps a state machine in fixed 20 ms ticks over the shared Vector of
 * Actor objects, and paint draws parallax layers, visible tiles, actors and the HUD. handleKey
 * only sets or clears bits in actionFlags, and advance reads and clears them, so input takes
 * effect on the next tick. Actor positions are 16.16 fixed point in tile units with y growing
 * upward; toScreenX and toScreenY turn them into pixels against the camera.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

    /**
     * Replaced by the level header (object record type 0) in load step 1; 100 stays only if the
     * level has no header record.
     */
    public int limit = 100;
    /**
     * Bit mask of held keys filled by handleKey: 1 for '4', 2 for '6', 4 for '2', 8 for '8', 16
     * for '1' and 256 for '5'. Many states and setState clear it to use up a press, so a key held
     * across a state change has to be pressed again.
     */
    private int actionFlags;
    /**
     * Wrapped text lines for drawHints; null hides the band. While the tutorial runs, a null value
     * makes advance load the hint of the current phase.
     */
    public String[] hintLines;
    public boolean showOverlay;
    public boolean dirty;
    public boolean dirtyFull;
    private boolean debugEnabled;
    /**
     * Total score. The HUD shows score minus bonusPending, so a new bonus counts up on screen
     * while advance drains bonusPending.
     */
    public int score;
    private int bonusPending;
    /**
     * Number of consumeAmmo calls this level; updatePanel divides score by it for the first bonus.
     */
    private int actionCount;
    public BitmapFont hudText;
    private BitmapFont menuText;
    Indicator indicator;
    /**
     * World size in pixels, static and shared by all instances. Load step 1 sets it to the map's
     * columns and rows times the tile size, and moveCamera clamps against it.
     */
    private static int worldWidth = 500;
    private static int worldHeight = 300;
    public static int tileWidth = 12;
    public static int tileHeight = 12;
    /**
     * State code for the machine in advance: 0 is level setup, 10 to 15 the turn loop, 16 the
     * intro camera pass, 17 free camera and 100 the tick after an intro text; 3, 4 and 7 are set
     * when the level ends.
     */
    public int state;
    /**
     * Actor whose turn runs in state 13; chosen in state 12 and used for the HUD bars.
     */
    Actor selected;
    /**
     * Actor that state 12 must try before scanning the vector; set to the first living kind-1
     * actor at each round start outside game mode 2.
     */
    Actor nextSelected;
    /**
     * Actor the camera follows. Hits, blasts, turn selection and the intro pass change it, and
     * centerCameraOn resets it to selected when it is null or in animState 7.
     */
    Actor currentActor;
    /**
     * Index 0 to 3 into the per-slot arrays, taken from the slotIndex of the kind-1 actor whose
     * turn starts in state 12.
     */
    int slot;
    private boolean hasAttackers;
    public int turns;
    /**
     * Turn number of each slot's last shot. paint draws only the indicator markers whose turn
     * field equals this value for the current slot.
     */
    private int[] slotLastTurn = new int[4];
    /**
     * Aim angle per slot, with 1024 steps to a full turn. The modulo in state 13 keeps it in
     * 0..1023, and load resets it to 128.
     */
    int[] slotAngle = new int[4];
    public String[] slotLabels = { "", "", "", "" };
    private int spawnedCount;
    /**
     * Upper limit on type-1 records kept in game mode 2. Load step 0 sets it to 10 only for the
     * other modes.
     */
    int maxUnits;
    /**
     * Fuse time handed to fire. While charging it is 2000 + chargeAccum * 22000 / 1024; it is
     * reset after each shot and at level setup.
     */
    private int fuseTime = 0;
    /**
     * Up to six wrapped text blocks of the end-of-level panel. updatePanel fills them one per
     * second and paint draws them in states 7 and 3.
     */
    private String[][] panelLines;
    /**
     * Milliseconds into the panel sequence. checkLevelEnd sets it to -1 so that the next
     * updatePanel rebuilds the arrays.
     */
    private int panelTimer;
    /**
     * Index of the newest panel block. paint shows lower blocks at once, and this one only after
     * panelHeight has caught up.
     */
    private int panelStep;
    /**
     * Drawn panel height in pixels, growing toward panelTargetHeight by elapsed / 20 per update.
     */
    private int panelHeight;
    private int panelTargetHeight;
    /**
     * True on the listed tutorial levels for team 0. advance then shows hint phases and ends them
     * by time or by state.
     */
    private boolean tutorialActive;
    /**
     * Set in state 13 when the player uses the control the current tutorial phase teaches. Phase 0
     * or 1 advances after 3000 ms only once this is true.
     */
    private boolean phaseAdvanced;
    /**
     * Milliseconds left to show a hint outside the tutorial; restoreActor sets 3000 and advance
     * counts it down.
     */
    public int hintTimer;
    /**
     * Real time summed from elapsed. targetClock is simulated time, advanced 20 ms per tick and
     * kept between clock - 120 and clock + 20.
     */
    private int clock;
    private int targetClock;
    private int clockBase;
    /**
     * Tick counter. State 16 moves the camera only when its low two bits are zero, that is, every
     * fourth tick.
     */
    private int frameCounter;
    /**
     * Charge built while the fire key is held, 10 per tick. It is static, so it is shared across
     * instances, and level setup and each shot reset it.
     */
    public static int chargeAccum = 0;
    /**
     * Charge of each slot's last shot, capped at 1023. It is passed to the charge bar as a second
     * marker.
     */
    private int[] slotStoredCharge = new int[4];
    /**
     * Text blinked on the timer bar once a unit's move time is used up; read from string table
     * entry 142 at load.
     */
    private String actionLabel;
    /**
     * View size recorded at the start of paint and used for the clip and the background fill.
     */
    private static int lastScreenW;
    private static int lastScreenH;
    /**
     * Sprite cache, created once in load step 2 and kept for later levels, so tileset sprites are
     * swapped through loadTileset.
     */
    SpriteBank spriteBank;
    /**
     * Camera offset in pixels from the world's left and bottom edges. cameraY grows upward like
     * world y, which is why toScreenY subtracts from viewHeight.
     */
    private int cameraX;
    private int cameraY;
    int viewWidth;
    private int viewHeight;
    /**
     * Tile ids by [row][col], with row 0 at the bottom of the world because load step 1 fills rows
     * from the top down. Each id indexes tileTypes, so it must lie in 0..36.
     */
    public byte[][] tileMap;
    /**
     * All level objects as Actor. Their order sets the draw order and the scan order of the
     * searches in this class.
     */
    Vector objects;
    public int levelIndex;
    public int gameMode;
    /**
     * Tileset variant whose sprites are currently registered, -1 before the first load;
     * loadTileset compares it to decide whether to unload.
     */
    private int loadedTileset = -1;
    /**
     * Selects which of the three per-object team bytes counts at load. A team of 0 is also
     * required for tutorials, and intro texts need team 0 or below.
     */
    int team = 0;
    /**
     * Frame index of the HUD star sprite; updatePanel adds one at the 4000 ms mark, up to at most
     * 4.
     */
    int stars = 0;
    /**
     * Tileset chosen by the level header; loadTileset handles 0 to 3.
     */
    private int tilesetVariant;
    /**
     * Makes titleOffset return 25. startTitle sets it and load step 24 clears it.
     */
    private boolean titleScreen = true;
    /**
     * Selected weapon code per slot: 100 plus an index 0..8 into slotCounts. 101 is the default
     * and is restored after weapon 107 or 108 is used.
     */
    public int[] slotWeapon = new int[4];
    /**
     * Ammo count per slot and weapon. Row 0 is the template copied to all slots at load step 0,
     * and negative counts are not drawn.
     */
    public int[][] slotCounts = new int[4][9];
    /**
     * Per tile id, a pair {sprite id or -1, flag bits}. The flag bits drive blast clearing (0x40),
     * edge drawing (0x80) and the neighbour tests.
     */
    public int[][] tileTypes = null;
    /**
     * Sprite ids of the four parallax layers in draw order, set by loadTileset.
     */
    private int[] spriteIds = null;
    /**
     * Tutorial phase, used as the index into the 12 hint string ids in advance.
     */
    private int phase;
    private int phaseTime;
    /**
     * Static countdown in milliseconds, reduced by elapsed in each advance while it is positive.
     */
    private static int shakeTime = 0;

    /**
     * Loads the two bitmap fonts from image and data resources. Any exception is swallowed, and a
     * font not yet assigned stays null.
     */
    public GameEngine() {
        setViewSize(Platform.screenWidth(), Platform.screenHeight());
        try {
            Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Image menuImage = Platform.loadImage(65546);
            menuText = new BitmapFont(menuImage, Platform.openStream(65547), smallFont, 0, -1);
            Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            Image hudImage = Platform.loadImage(65542);
            hudText = new BitmapFont(hudImage, Platform.openStream(65543), boldFont, 0xFFFF00, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Uses one supplied font for both menu and HUD text and loads no resources.
     */
    public GameEngine(BitmapFont font) {
        setViewSize(Platform.screenWidth(), Platform.screenHeight());
        menuText = font;
        hudText = menuText;
    }

    public final int titleOffset() {
        return titleScreen ? 25 : 0;
    }

    /**
     * Returns 75 until a sprite bank exists and 50 after that.
     */
    public final int hudOffset() {
        return spriteBank == null ? 75 : 50;
    }

    /**
     * Bubble sort of objects by ascending depth: size - 1 passes of adjacent swaps. The strict >
     * keeps equal depths in their current order. paint draws in vector order, so a higher depth
     * ends up drawn on top. Entries must not be null because depth is read directly.
     */
    public final void sortObjectsByDepth() {
        for (int i = 1; i < objects.size(); i++) {
            for (int j = 1; j < objects.size(); j++) {
                Actor current = (Actor) objects.elementAt(j);
                Actor previous = (Actor) objects.elementAt(j - 1);
                if (previous.depth > current.depth) {
                    objects.setElementAt(previous, j);
                    objects.setElementAt(current, j - 1);
                }
            }
        }
    }

    /**
     * Blasts a diamond-shaped hole in the map around the fixed-point point (x, y). Every tile with
     * flag 0x40 at Manhattan distance up to radius becomes 36, and those at exactly radius + 1
     * become one of the slope ids 18 to 21 by quadrant. A second pass then removes slope pieces
     * that no longer fit a neighbour. Example: radius 2 around column 10, row 5 turns (8,5), at
     * distance 2, into 36; (7,5), at distance 3 with dy 0 and dx < 0, becomes 18.
     */
    public final void clearTilesAround(int x, int y, int radius) {
        // 16.16 fixed point: the integer part is the tile column or row.
        int centerCol = x >> 16;
        int centerRow = y >> 16;
        for (int dx = -radius - 1; dx <= radius + 1; dx++) {
            for (int dy = -radius - 1; dy <= radius + 1; dy++) {
                int distance = Math.abs(dx) + Math.abs(dy);
                // The bounds test takes row 0's length as the width, so the map must be
                // rectangular.
                if (distance <= radius && centerCol + dx >= 0 && centerCol + dx < this.tileMap[0].length && centerRow + dy >= 0 && centerRow + dy < this.tileMap.length) {
                    if ((this.tileTypes[this.tileMap[centerRow + dy][centerCol + dx]][1] & 0x40) != 0) {
                        this.tileMap[centerRow + dy][centerCol + dx] = 36;
                    }
                } else if (distance == radius + 1 && centerCol + dx >= 0 && centerCol + dx < this.tileMap[0].length && centerRow + dy >= 0 && centerRow + dy < this.tileMap.length) {
                    // On the ring, dy <= 0 counts as the lower half because rows grow upward.
                    // Tiles with dx == 0 match none of the four branches and stay as they are.
                    if (dy <= 0 && dx < 0 && (this.tileTypes[this.tileMap[centerRow + dy][centerCol + dx]][1] & 0x40) != 0) {
                        this.tileMap[centerRow + dy][centerCol + dx] = 18;
                    } else if (dy <= 0 && dx > 0 && (this.tileTypes[this.tileMap[centerRow + dy][centerCol + dx]][1] & 0x40) != 0) {
                        this.tileMap[centerRow + dy][centerCol + dx] = 19;
                    } else if (dy > 0 && dx > 0 && (this.tileTypes[this.tileMap[centerRow + dy][centerCol + dx]][1] & 0x40) != 0) {
                        this.tileMap[centerRow + dy][centerCol + dx] = 20;
                    } else if (dy > 0 && dx < 0 && (this.tileTypes[this.tileMap[centerRow + dy][centerCol + dx]][1] & 0x40) != 0) {
                        this.tileMap[centerRow + dy][centerCol + dx] = 21;
                    }
                }
            }
        }
        // Second pass over the same square, now with the slope ids in place. Column 0 and the last
        // column are skipped because left and right neighbours are read.
        for (int dx = -radius - 1; dx <= radius + 1; dx++) {
            for (int dy = -radius - 1; dy <= radius + 1; dy++) {
                int row = centerRow + dy;
                int col = centerCol + dx;
                if (col > 0 && col + 1 < this.tileMap[0].length && row >= 0 && row < this.tileMap.length) {
                    byte left = this.tileMap[row][col - 1];
                    byte middle = this.tileMap[row][col];
                    byte right = this.tileMap[row][col + 1];
                    int leftFlags = this.tileTypes[left][1];
                    int rightFlags = this.tileTypes[right][1];
                    // Slope 19 with a flag-8 tile on its right forms a pair, and both are removed;
                    // with a flag-0x20 tile only the slope goes. The continue skips the tile-18
                    // checks for this position.
                    if (middle == 19) {
                        if ((rightFlags & 8) != 0) {
                            this.tileMap[row][col] = 36;
                            this.tileMap[row][col + 1] = 36;
                            System.out.println("/\\ removed");
                            continue;
                        }
                        if ((rightFlags & 0x20) != 0) {
                            this.tileMap[row][col] = 36;
                            System.out.println("/|_ removed");
                            continue;
                        }
                    }
                    // Mirror of the tile-19 rule: flag 0x10 on the left removes both tiles, and
                    // flag 0x20 removes only this one.
                    if (middle == 18) {
                        if ((leftFlags & 0x10) != 0) {
                            this.tileMap[row][col] = 36;
                            this.tileMap[row][col - 1] = 36;
                            System.out.println("/\\ removed");
                        } else if ((leftFlags & 0x20) != 0) {
                            this.tileMap[row][col] = 36;
                            System.out.println("_|\\ removed");
                        }
                    }
                }
            }
        }
    }

    /**
     * Deals 1 damage to every living actor with flag 0x4000 whose tile lies within rangeX columns
     * and rangeY rows of tile (x, y); unlike the other area methods, x and y here are already tile
     * units. Each hit actor is pointed at the attacker and allowed to act, and the camera moves to
     * it. If anything was hit, the state goes to 12 to pick the next actor.
     */
    public final void attackTargetAt(Actor attacker, int x, int y, int rangeX, int rangeY) {
        if (attacker == null) return;
        boolean hit = false;
        for (int i = 0; i < objects.size(); i++) {
            Actor actor = (Actor) objects.elementAt(i);
            if (actor != null && (actor.flags & 0x4000) != 0 && actor.health > 0) {
                int col = actor.getX() >> 16;
                int row = actor.getY() >> 16;
                if (Math.abs(col - x) <= rangeX && Math.abs(row - y) <= rangeY) {
                    actor.target = attacker;
                    actor.canAct = true;
                    actor.damage(1);
                    currentActor = actor;
                    actionFlags = 0;
                    hit = true;
                    // A jumping attacker (animState 3) gets jumpTimer 5001, which trips the
                    // jumpTimer > 5000 test in state 13. Otherwise its move timer is pushed past
                    // the 5000 limit, so the action ends either way.
                    if (attacker.animState == 3) {
                        attacker.jumpTimer = 5001;
                    } else {
                        attacker.moveTimer = 5001;
                    }
                }
            }
        }
        if (hit) setState(12);
    }

    /**
     * Applies blast damage and knockback to actors with flag 8 or 0x10 that are not in animState 5
     * and are within radius tiles of the fixed-point point (x, y). Damage is radius * radius * 200
     * / (distX * distY), with each distance floored at 1; for example radius 3, distX 1 and distY
     * 2 give 9 * 200 / 2 = 900. source must be non-null because its flags are read first.
     */
    public final void pushActorsAway(int x, int y, int radius, Actor source) {
        // A source without flag 0x40 is replaced by its owner when the owner has that flag.
        if ((source.flags & 0x40) == 0 && source.owner != null && (source.owner.flags & 0x40) != 0) {
            source = source.owner;
        }
        int centerCol = x >> 16;
        int centerRow = y >> 16;
        for (int i = 0; i < objects.size(); i++) {
            Actor actor = (Actor) objects.elementAt(i);
            if (actor != null && actor.animState != 5 && ((actor.flags & 8) != 0 || (actor.flags & 0x10) != 0)) {
                int col = actor.posX >> 16;
                // The actor's row is taken one above posY, so an actor standing on the blast row
                // counts as one row away.
                int row = (actor.posY >> 16) + 1;
                int distX = Math.max(1, Math.abs(centerCol - col));
                int distY = Math.max(1, Math.abs(centerRow - row));
                if (distX <= radius && distY <= radius) {
                    actor.damage(radius * 200 * radius / (distX * distY));
                    // Knockback applies only to actors still alive and without flag 0x100. The
                    // horizontal push takes the sign of the side: with radius 3, a column one left
                    // of centre gives 1000 * 9 / (-1 * 1) = -9000. The vertical push is always
                    // positive, 9000 / 4 = 2250 for distY 2. An actor in the centre column gets no
                    // horizontal push, which also avoids dividing by zero.
                    if ((actor.flags & 0x100) == 0 && actor.health > 0) {
                        if (col != centerCol) actor.velocityX += 1000 * (radius * radius) / ((col - centerCol) * distX);
                        actor.velocityY += 1000 * (radius * radius) / (distY * distY);
                    }
                    currentActor = actor;
                    // Hit actors with flag 0x40 retarget the living source, unless the source owns
                    // them or is the actor itself.
                    if (source != null && source != actor && source.health > 0 && (actor.flags & 0x40) != 0 && (actor.owner == null || actor.owner != source)) {
                        actor.target = source;
                    }
                }
            }
        }
    }

    /**
     * clockBase marks when the state was entered, so getStateTime counts simulated time in the
     * current state.
     */
    private void setState(int newState) {
        state = newState;
        clockBase = targetClock;
        // Dropping held keys here keeps the press that caused the change from also acting in the
        // new state.
        actionFlags = 0;
    }

    /**
     * Returns its argument unchanged.
     */
    public static int identity(int value) {
        return value;
    }

    /**
     * Loads a level in numbered steps that must run in order. Step 0 resets per-level state, 1
     * parses the level resource into tileMap and objects, and 2 picks the tileset and registers
     * sprites. Steps 3 to 23 let the sprite bank load bit by bit, and 24 leaves the title screen.
     * levelIndex, gameMode and team must be set before step 0. Step 2 needs tilesetVariant from
     * step 1, and later steps need the sprite lists registered in step 2.
     */
    public final void onLoadStep(int step, DataInputStream input) {
        if (step == 0) {
            actionFlags = 0;
            score = 0;
            bonusPending = 0;
            actionCount = 0;
            spawnedCount = 0;
            selected = null;
            nextSelected = null;
            // Copies slot 0's counts to every slot (slot 0 onto itself). Then each slot gets 99 of
            // weapon 1, weapon 101 selected, aim angle 128 and no stored charge.
            for (int slotIndex = 0; slotIndex < 4; slotIndex++) {
                for (int weapon = 0; weapon < this.slotCounts[0].length; weapon++)
                    this.slotCounts[slotIndex][weapon] = this.slotCounts[0][weapon];
                this.slotCounts[slotIndex][1] = 99;
                this.slotWeapon[slotIndex] = 101;
                this.slotAngle[slotIndex] = 128;
                this.slotStoredCharge[slotIndex] = 0;
            }
            showOverlay = true;
            indicator = new Indicator(this);
            turns = 0;
            if (gameMode != 2) maxUnits = 10;
            hintTimer = 0;
            // Only these seven levels, and only for team 0, run the tutorial. Level 0 steps
            // through phases 0, 1 and 2; the others start at a later phase and show one hint each.
            if ((levelIndex == 0 || levelIndex == 3 || levelIndex == 6 || levelIndex == 9 || levelIndex == 10 || levelIndex == 16 || levelIndex == 31) && team == 0) {
                tutorialActive = true;
                phaseTime = 0;
                phaseAdvanced = false;
                if (levelIndex == 0) phase = 0;
                else if (levelIndex == 3) phase = 4;
                else if (levelIndex == 6) phase = 5;
                else if (levelIndex == 9) phase = 6;
                else if (levelIndex == 10) phase = 7;
                else if (levelIndex == 16) phase = 9;
                else if (levelIndex == 31) phase = 11;
            } else tutorialActive = false;
            actionLabel = Platform.getString(142);
            hintLines = null;
        } else if (step == 1) {
            try {
                // Level resource layout: one byte that is skipped, a table of 4-byte ints indexed
                // by level, then the level records. Skipping levelIndex * 4 bytes and reading the
                // next int gives this level's entry: the byte distance from the end of that entry
                // to its record. Example: level 3 skips 12 bytes and reads the fourth int.
                DataInputStream stream = Platform.openStream(65537);
                objects = new Vector();
                stream.read();
                stream.skip(levelIndex << 2);
                stream.skip(stream.readInt());
                // Width and height are single unsigned bytes, so a map is at most 255 by 255
                // tiles.
                int width = stream.read();
                int height = stream.read();
                byte[][] map = new byte[height][width];
                // File rows run top to bottom; filling from height - 1 downward puts the world's
                // bottom at row 0.
                for (int row = height - 1; row >= 0; row--) {
                    for (int col = 0; col < width; col++) {
                        map[row][col] = stream.readByte();
                    }
                }
                tileMap = map;
                // Number of object records. Each record starts with a type byte that selects one
                // of the layouts below.
                int count = stream.readShort();
                for (int n = 0; n < count; n++) {
                    int type = stream.read();
                    switch (type) {
                        case 0: {
                            // Header record: the tileset variant, then two bytes and a short that
                            // are read past, then the limit.
                            tilesetVariant = stream.readShort();
                            stream.read();
                            stream.read();
                            stream.readShort();
                            limit = stream.readShort();
                            break;
                        }
                        case 1: case 2: case 3: case 4: case 5: case 6: case 7: {
                            int tileX = stream.read();
                            int tileY = stream.read();
                            // Position in 16.16 tile units. x is the tile's centre (32768 is half
                            // a tile), and y flips the file's top-down row into the bottom-up
                            // world row. Example: tileY 0 on a 20-row map gives row 19.
                            Actor actor = new Actor(this, type, (tileX << 16) + 32768, (map.length - 1 - tileY) << 16);
                            if (type == 1) {
                                // In mode 2, type-1 records past maxUnits are dropped; the others
                                // get consecutive slot indexes. A unit is counted here before the
                                // team check, so one left out for this team still uses up an
                                // index.
                                if (spawnedCount >= maxUnits && gameMode == 2) { actor = null; }
                                else { actor.slotIndex = spawnedCount; spawnedCount++; }
                            }
                            // Three team bytes follow each of these records. They are read even
                            // when the actor was dropped, so the stream stays aligned. Only the
                            // byte for the current team counts: 0 leaves the object out. Outside
                            // mode 2, values 3 and 4 mark an objective, while 2 and 4 set flag
                            // 0x1000000, which level setup uses to start the actor against the
                            // player.
                            int[] teams = { stream.read(), stream.read(), stream.read() };
                            if (teams[team] > 0 && actor != null) {
                                if (gameMode != 2 && teams[team] >= 3) actor.objective = 1;
                                if (gameMode != 2 && (teams[team] == 2 || teams[team] == 4)) actor.flags |= 0x1000000;
                                objects.addElement(actor);
                            }
                            break;
                        }
                        case 45: {
                            int tileX = stream.read();
                            int tileY = stream.read();
                            Actor actor = new Actor(this, type, (tileX << 16) + 32768, (map.length - 1 - tileY) << 16);
                            int[] teams = { stream.read(), stream.read(), stream.read() };
                            if (teams[team] > 0) {
                                if (teams[team] > 1) actor.objective = 1;
                                objects.addElement(actor);
                            }
                            break;
                        }
                        case 44: {
                            int tileX = stream.read();
                            int tileY = stream.read();
                            Actor actor = new Actor(this, type, (tileX << 16) + 32768, (map.length - 1 - tileY) << 16);
                            // One byte read as signed: values above 128 drop by 256, so 200
                            // becomes -56, while 128 stays 128.
                            int signedValue = stream.read();
                            if (signedValue > 128) signedValue -= 256;
                            actor.offset = signedValue;
                            int[] teams = { stream.read(), stream.read(), stream.read() };
                            if (teams[team] > 0) {
                                if (teams[team] > 1) actor.objective = 1;
                                objects.addElement(actor);
                            }
                            break;
                        }
                        case 46: {
                            int tileX = stream.read();
                            int tileY = stream.read();
                            Actor actor = new Actor(this, type, (tileX << 16) + 32768, (map.length - 1 - tileY) << 16);
                            // Two range bytes, each 0..255, come before the team bytes.
                            actor.rangeMin = stream.read();
                            actor.rangeMax = stream.read();
                            int[] teams = { stream.read(), stream.read(), stream.read() };
                            if (teams[team] > 0) {
                                if (teams[team] > 1) actor.objective = 1;
                                objects.addElement(actor);
                            }
                            break;
                        }
                        // These types carry no team bytes and are added for every team, as are the
                        // later types without extra fields.
                        case 47: case 50: {
                            int tileX = stream.read();
                            int tileY = stream.read();
                            Actor actor = new Actor(this, type, (tileX << 16) + 32768, (map.length - 1 - tileY) << 16);
                            objects.addElement(actor);
                            break;
                        }
                        case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18: case 19: case 20: case 21: case 22: case 23: case 24: case 25: case 26: case 27: {
                            int tileX = stream.read();
                            int tileY = stream.read();
                            Actor actor = new Actor(this, type, (tileX << 16) + 32768, (map.length - 1 - tileY) << 16);
                            objects.addElement(actor);
                            break;
                        }
                        // Types 28 to 37 carry an objective byte instead of team bytes and are
                        // added for every team.
                        case 28: case 29: case 30: case 31: case 32: case 33: case 34: case 35: case 36: {
                            int tileX = stream.read();
                            int tileY = stream.read();
                            Actor actor = new Actor(this, type, (tileX << 16) + 32768, (map.length - 1 - tileY) << 16);
                            actor.objective = stream.read();
                            objects.addElement(actor);
                            break;
                        }
                        case 37: {
                            int tileX = stream.read();
                            int tileY = stream.read();
                            Actor actor = new Actor(this, type, (tileX << 16) + 32768, (map.length - 1 - tileY) << 16);
                            actor.objective = stream.read();
                            objects.addElement(actor);
                            break;
                        }
                        case 38: case 39: case 40: case 41: case 42: case 43: {
                            int tileX = stream.read();
                            int tileY = stream.read();
                            Actor actor = new Actor(this, type, (tileX << 16) + 32768, (map.length - 1 - tileY) << 16);
                            objects.addElement(actor);
                            break;
                        }
                        case 48: case 49: case 51: case 52: {
                            int tileX = stream.read();
                            int tileY = stream.read();
                            Actor actor = new Actor(this, type, (tileX << 16) + 32768, (map.length - 1 - tileY) << 16);
                            objects.addElement(actor);
                            break;
                        }
                        // An unknown type ends the whole load. The exception is caught below and
                        // only printed, so sorting and world size are skipped and the objects read
                        // so far stay in place.
                        default: throw new IllegalArgumentException("objectType == " + type + " not supported");
                    }
                }
                // Depth order is set once here; objects added later, such as the ones placed in
                // state 13, are appended at the end.
                sortObjectsByDepth();
                // World pixel size from the map; for example, a 40 by 20 map with 12-pixel tiles
                // gives 480 by 240.
                worldWidth = tileMap[0].length * tileWidth;
                worldHeight = tileMap.length * tileHeight;
                // finishLoading is called on both paths, so the platform is told loading finished
                // even after a failed parse.
                Platform.finishLoading();
            } catch (Exception e) {
                e.printStackTrace();
                Platform.finishLoading();
            }
        } else if (step == 2) {
            // The bank survives between levels; only tileset sprites are swapped by loadTileset.
            if (spriteBank == null) spriteBank = new SpriteBank(false);
            // Must run before the last load call below, which reads sprite ids from all 37 rows of
            // the new tileTypes and from the four spriteIds.
            loadTileset();
            // Each pair is a sprite id and a second value passed through to SpriteBank.load.
            spriteBank.load(new int[][] { { 196718, 1 }, { 196709, 1 }, { 196726, 1 }, { 196719, 1 }, { 196735, 0 }, { 196738, 0 }, { 196734, 0 }, { 196727, 0 }, { 196753, 1 }, { 196746, 1 }, { 196787, 0 }, { 196776, 0 }, { 196775, 1 }, { 196770, 1 }, { 196861, 1 }, { 196868, 1 }, { 196830, 1 }, { 196842, 1 }, { 196850, 1 }, { 196856, 1 }, { 196869, 0 }, { 196876, 0 }, { 196877, 1 }, { 196883, 1 }, { 196890, 1 }, { 196898, 1 }, { 196902, 1 }, { 196907, 1 } });
            spriteBank.load(new int[][] { { 196757, 1 }, { 196754, 1 }, { 196769, 0 }, { 196758, 0 }, { 196788, 1 }, { 196802, 1 }, { 196803, 1 }, { 196807, 1 }, { 196829, 0 }, { 196828, 0 }, { 196815, 0 }, { 196827, 0 }, { 196808, 1 }, { 196814, 1 }, { 196947, 1 }, { 196959, 1 }, { 196960, 0 }, { 196966, 0 }, { 196967, 0 }, { 196977, 0 }, { 196978, 1 }, { 196984, 1 }, { 196843, 1 }, { 196849, 1 }, { 196857, 0 }, { 196860, 0 }, { 196908, 1 }, { 196921, 1 }, { 196922, 1 }, { 196932, 1 }, { 196945, 0 }, { 196946, 0 }, { 196933, 1 }, { 196942, 1 }, { 196943, 0 }, { 196944, 0 }, { 196884, 1 }, { 196889, 1 }, { 196899, 0 }, { 196901, 0 } });
            spriteBank.load(new int[][] { { 262395, 1 }, { 262397, 1 }, { 262398, 1 }, { 262400, 1 }, { 262401, 1 }, { 262403, 1 }, { 262422, 0 }, { 262429, 0 }, { 262427, 1 } });
            spriteBank.load(new int[][] { { 196739, 1 }, { 262404, 0 }, { 262411, 0 }, { 262412, 1 }, { 262414, 1 }, { 262415, 1 }, { 262416, 1 }, { 262417, 1 }, { 262434, 0 }, { 262443, 0 }, { 262440, 1 }, { 262448, 0 } });
            spriteBank.load(new int[][] { { 262571, 1 }, { 262574, 1 }, { 262576, 1 }, { 262581, 1 }, { 262582, 1 }, { 262587, 1 }, { 262589, 1 }, { 262584, 1 }, { 262593, 1 }, { 262597, 1 }, { 262600, 1 }, { 262602, 1 }, { 262604, 1 }, { 262611, 1 }, { 262612, 1 }, { 262613, 1 }, { 262615, 1 }, { 262618, 1 }, { 262619, 1 }, { 262617, 1 }, { 262503, 1 }, { 262506, 0 }, { 262509, 1 }, { 262519, 1 }, { 262511, 0 }, { 262521, 0 } });
            spriteBank.load(new int[][] { { 262452, 1 }, { 262453, 1 }, { 262456, 1 }, { 262465, 1 }, { 262469, 0 }, { 262458, 1 } });
            spriteBank.load(new int[][] { { 262539, 1 }, { 262541, 0 }, { 262535, 1 }, { 262537, 0 }, { 262491, 1 }, { 262483, 1 }, { 262475, 1 }, { 262493, 0 }, { 262485, 0 }, { 262477, 0 }, { 262529, 1 }, { 262531, 0 }, { 262534, 0 }, { 262499, 1 }, { 262501, 1 }, { 262544, 1 }, { 262553, 1 }, { 262555, 0 }, { 262558, 1 }, { 262560, 1 }, { 262546, 1 }, { 262549, 0 }, { 262550, 1 }, { 262551, 1 }, { 262552, 1 } });
            spriteBank.load(new int[][] { { 262565, 1 }, { 262566, 0 } });
            spriteBank.load(new int[][] { { 196628, 0 }, { 196668, 1 }, { 196670, 0 }, { 131141, 0 } });
            spriteBank.load(new int[][] { { 196676, 1 }, { 196682, 1 }, { 196680, 1 }, { 196683, 1 }, { 196694, 1 }, { 196665, 0 }, { 196695, 1 }, { 196697, 1 }, { 196700, 1 }, { 196705, 0 } });
            spriteBank.load(new int[][] { { spriteIds[0], 1 }, { spriteIds[1], 1 }, { spriteIds[2], 1 }, { spriteIds[3], 1 } });
            spriteBank.load(new int[][] { { tileTypes[0][0], 0 }, { tileTypes[1][0], 0 }, { tileTypes[2][0], 0 }, { tileTypes[3][0], 0 }, { tileTypes[4][0], 0 }, { tileTypes[5][0], 0 }, { tileTypes[6][0], 0 }, { tileTypes[7][0], 0 }, { tileTypes[8][0], 0 }, { tileTypes[9][0], 0 }, { tileTypes[10][0], 0 }, { tileTypes[11][0], 0 }, { tileTypes[12][0], 0 }, { tileTypes[13][0], 0 }, { tileTypes[14][0], 0 }, { tileTypes[15][0], 0 }, { tileTypes[16][0], 0 }, { tileTypes[17][0], 0 }, { tileTypes[18][0], 0 }, { tileTypes[19][0], 0 }, { tileTypes[20][0], 0 }, { tileTypes[21][0], 0 }, { tileTypes[22][0], 0 }, { tileTypes[23][0], 0 }, { tileTypes[24][0], 0 }, { tileTypes[25][0], 0 }, { tileTypes[26][0], 0 }, { tileTypes[27][0], 0 }, { tileTypes[28][0], 0 }, { tileTypes[29][0], 0 }, { tileTypes[30][0], 0 }, { tileTypes[31][0], 0 }, { tileTypes[32][0], 0 }, { tileTypes[33][0], 0 }, { tileTypes[34][0], 0 }, { tileTypes[35][0], 0 }, { tileTypes[36][0], 0 } });
        } else if (step >= 3 && step < 23) {
            // Steps 3 to 22 report 0 to 90 percent as (step - 3) * 100 / 21; step 12 gives 42, and
            // step 23 then reports 100.
            spriteBank.loadStep((step - 3) * 100 / 21);
        } else if (step == 23) {
            spriteBank.loadStep(100);
        }
        // From here on titleOffset returns 0.
        if (step == 24) titleScreen = false;
    }

    /**
     * With recompute, records whether any actor with flag 0x4000 is in animState 1 or 2, or in
     * animState 6 while alive. Without it, returns the result of the last recompute. State 12
     * recomputes at each selection, and state 13 reads the cached value when a jump ends.
     */
    public final boolean hasAttackers(boolean recompute) {
        if (recompute) {
            hasAttackers = false;
            for (int i = 0; i < objects.size(); i++) {
                Actor actor = (Actor) objects.elementAt(i);
                if (actor != null && (actor.flags & 0x4000) != 0) {
                    if (actor.animState == 1 || actor.animState == 2 || (actor.animState == 6 && actor.health > 0)) hasAttackers = true;
                }
            }
        }
        return hasAttackers;
    }

    /**
     * Draws hintLines in a band one eighth of the way down the view. The band shows in states 5
     * and 6, during the tutorial, or while hintTimer runs, but never in states 7 and 3. Its height
     * is lines * (font height + 2) + 4, so two lines of a 10-pixel font give 28 pixels, with a
     * one-pixel rule above and below.
     */
    private void drawHints(Graphics graphics) {
        boolean visible = false;
        if (hintLines == null) return;
        if (state == 5 || state == 6) visible = true;
        if (tutorialActive) visible = true;
        if (hintTimer > 0) visible = true;
        if (state == 7 || state == 3) visible = false;
        if (visible) {
            int top = viewHeight / 8;
            graphics.setColor(0xD47239);
            graphics.fillRect(0, top - 2, viewWidth, hintLines.length * (hudText.getHeight() + 2) + 4);
            graphics.setColor(0xFFFBB4);
            graphics.fillRect(0, top - 2, viewWidth, 1);
            graphics.fillRect(0, top + hintLines.length * (hudText.getHeight() + 2) + 2, viewWidth, 1);
            for (int line = 0; line < hintLines.length; line++) {
                hudText.drawString(graphics, hintLines[line], viewWidth / 2, top + line * (hudText.getHeight() + 2), Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Plays the end-of-level panel. Each time panelTimer passes 0, 1000, 2000, 3000, 4000 and 5000
     * ms, one block of text is built, some of them adding score, and past 8000 ms the state
     * becomes 3. The test panelTimer < T && panelTimer + elapsed >= T makes each block fire once
     * whatever the step size.
     */
    private void updatePanel(int elapsed) {
        // checkLevelEnd sets panelTimer to -1, so the arrays are rebuilt only on the first call of
        // a sequence.
        if (panelTimer < 0) {
            panelLines = new String[6][];
            panelHeight = 0;
            panelStep = 0;
        }
        // Skip key: before 5000 ms the sequence is fast-forwarded in recursive 500 ms steps, so
        // every pending block is built at once. After 5000 ms the timer jumps to 7880 and the
        // height snaps to its target, leaving a few ticks before the state change.
        if ((actionFlags & 0x100) != 0) {
            actionFlags = 0;
            if (panelTimer < 5000) {
                while (panelTimer < 5000) updatePanel(500);
            } else {
                panelTimer = 7880;
                panelHeight = panelTargetHeight;
            }
            return;
        }
        if (panelTimer < 0 && panelTimer + elapsed >= 0) {
            panelLines[0] = TextWrapper.wrap(Platform.getString(170), hudText, viewWidth - 4);
            panelTargetHeight = panelLines[0].length * (hudText.getHeight() + 2);
            panelStep = 0;
        }
        if (panelTimer < 1000 && panelTimer + elapsed >= 1000) {
            // Bonus of the average score per shot, capped at 500, with at least 1 as the divisor;
            // score 1200 after 4 shots gives 300.
            int bonus = Math.min(500, score / Math.max(1, actionCount));
            addScore(bonus);
            panelLines[1] = TextWrapper.wrap(Platform.format(Platform.getString(168), new String[] { String.valueOf(bonus) }), menuText, viewWidth - 4);
            panelTargetHeight += panelLines[1].length * (menuText.getHeight() + 2);
            panelStep = 1;
        }
        if (panelTimer < 2000 && panelTimer + elapsed >= 2000) {
            Actor unit = findPlayerUnit(1);
            // Health bonus scaled to 500: 30 of 40 health gives 375.
            int healthBonus = 500 * unit.health / unit.maxHealth;
            addScore(healthBonus);
            panelLines[2] = TextWrapper.wrap(Platform.format(Platform.getString(167), new String[] { String.valueOf(healthBonus) }), menuText, viewWidth - 4);
            panelTargetHeight += panelLines[2].length * (menuText.getHeight() + 2);
            panelStep = 2;
        }
        if (panelTimer < 3000 && panelTimer + elapsed >= 3000) {
            panelLines[3] = TextWrapper.wrap(Platform.format(Platform.getString(169), new String[] { String.valueOf(score) }), menuText, viewWidth - 4);
            panelTargetHeight += panelLines[3].length * (menuText.getHeight() + 2);
            panelStep = 3;
        }
        if (panelTimer < 4000 && panelTimer + elapsed >= 4000) {
            // With fewer than three stars, block 4 is added; otherwise the timer jumps to 4880 so
            // block 5 follows shortly. Either way stars grows by one, up to 4, before block 5
            // reads it.
            if (stars < 3) {
                panelLines[4] = TextWrapper.wrap(Platform.format(Platform.getString(174), new String[] { Strings.levelName(levelIndex) }), menuText, viewWidth - 4);
                panelTargetHeight += panelLines[4].length * (menuText.getHeight() + 2);
                panelStep = 4;
            } else {
                panelStep = 4;
                panelTimer = 4880;
            }
            if (stars < 4) stars++;
        }
        if (panelTimer < 5000 && panelTimer + elapsed >= 5000) {
            // Block 5 appears only when stars has just become 2, and level 39 uses a different
            // string. Otherwise the timer jumps to 7000, about a second before the state change.
            if (levelIndex < 39 && stars == 2) {
                panelLines[5] = TextWrapper.wrap(Platform.format(Platform.getString(175), new String[] { Strings.levelName(levelIndex + 1) }), menuText, viewWidth - 4);
                panelTargetHeight += panelLines[5].length * (menuText.getHeight() + 2);
                panelStep = 5;
            } else if (levelIndex == 39 && stars == 2) {
                panelLines[5] = TextWrapper.wrap(Platform.format(Platform.getString(59), new String[] { Strings.levelName(levelIndex + 1) }), menuText, viewWidth - 4);
                panelTargetHeight += panelLines[5].length * (menuText.getHeight() + 2);
                panelStep = 5;
            } else {
                panelStep = 5;
                panelTimer = 7000;
            }
        }
        // This is checked before elapsed is added, so the switch to state 3 comes on the call
        // after the timer passes 8000.
        if (panelTimer > 8000) setState(3);
        panelTimer += elapsed;
        // The box grows by elapsed / 20 pixels per call, one pixel per 20 ms tick, and never past
        // the target.
        if (panelTargetHeight > panelHeight) panelHeight += Math.min(panelTargetHeight - panelHeight, elapsed / 20);
    }

    /**
     * Milliseconds of simulated time since the last setState. State 13 subtracts 500 from
     * clockBase to push this forward.
     */
    public final int getStateTime() {
        return targetClock - clockBase;
    }

    /**
     * Called with the real elapsed milliseconds. Time-based work (the actors' advanceTime, three
     * animated sprites, the indicator and tutorial timers) runs once per call. The state machine
     * then runs fixed 20 ms ticks until targetClock catches up with clock. Returns the state after
     * the last tick.
     */
    public final int advance(int elapsed) {
        if (bonusPending > 0) {
            // Drains the gap in the shown score by a third of elapsed, at least 1 and never below
            // zero; 300 pending with 60 ms leaves 280.
            bonusPending -= Math.max(1, Math.min(bonusPending, elapsed / 3));
        }
        if (shakeTime > 0) shakeTime -= elapsed;
        for (int i = 0; i < objects.size(); i++) {
            Actor actor = (Actor) objects.elementAt(i);
            if (actor != null) actor.advanceTime(elapsed);
        }
        spriteBank.get(196668).animate(elapsed);
        spriteBank.get(196697).animate(elapsed);
        spriteBank.get(196700).animate(elapsed);
        indicator.time += elapsed;
        clock += elapsed;
        // Keeping the simulated clock at most 120 ms behind real time caps the catch-up at 6 ticks
        // per call, so a 500 ms stall runs 6 ticks, not 25. Keeping it at most 20 ms ahead undoes
        // jumps such as the 2000 added in states 3 and 4.
        if (targetClock < clock - 120) targetClock = clock - 120;
        if (targetClock > clock + 20) targetClock = clock + 20;
        if (tutorialActive) {
            // Tutorial time does not run during setup, the intro pass, the intro-text tick or free
            // camera.
            if (state != 16 && state != 0 && state != 100 && state != 17) {
                phaseTime += elapsed;
                // Phases other than 0 and 1 end the tutorial on any of states 3 to 7 or after 6000
                // ms. Phases 0 and 1 move on 3000 ms into the phase, once the player has used the
                // taught control.
                if (phase != 0 && phase != 1) {
                    if (state == 5 || state == 4 || state == 3 || state == 6 || state == 7 || phaseTime > 6000) tutorialActive = false;
                } else if (phaseTime > 3000 && phaseAdvanced) {
                    phase++;
                    phaseTime = 0;
                    phaseAdvanced = false;
                    hintLines = null;
                }
                // A null hint is refilled from the current phase, so clearing hintLines above is
                // what brings up the next phase's text.
                if (hintLines == null && tutorialActive) {
                    int[] hintIds = { 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139 };
                    hintLines = TextWrapper.wrap(Platform.getString(hintIds[phase]), hudText, viewWidth - 4);
                }
            }
        }
        if (hintTimer > 0) hintTimer -= elapsed;
        // Each pass of this loop is one 20 ms tick; targetClock grows by 20 at its end.
        while (targetClock < clock) {
            frameCounter++;
            switch (state) {
                case 0: {
                    // Moves the camera right by the world width, which moveCamera clamps to the
                    // right edge.
                    moveCamera(worldWidth, 0);
                    // Attach carried objects to the unit standing just above them
                    for (int i = 0; i < objects.size(); i++) {
                        Actor actor = (Actor) objects.elementAt(i);
                        if (actor != null && (actor.flags & 0x200000) != 0) {
                            int col = actor.posX >> 16;
                            int row = actor.posY >> 16;
                            for (int n = 0; n < objects.size(); n++) {
                                Actor other = (Actor) objects.elementAt(n);
                                if (other != null && (other.flags & 0x40) != 0) {
                                    int otherCol = other.posX >> 16;
                                    int otherRow = other.posY >> 16;
                                    // row > otherRow means the object's row lies above the unit's,
                                    // since rows grow upward. Every matching unit is linked, so
                                    // with several the last one in vector order ends up as the
                                    // owner.
                                    if (Math.abs(col - otherCol) <= 1 && Math.abs(row - otherRow) <= 3 && row > otherRow) {
                                        other.attached = actor;
                                        actor.owner = other;
                                    }
                                }
                            }
                            // An object that found no carrier loses flag 0x200000 and flag 0x100.
                            if (actor.owner == null) {
                                actor.flags &= ~0x200000;
                                actor.flags &= ~0x100;
                            }
                        }
                    }
                    for (int i = 0; i < objects.size(); i++) {
                        Actor actor = (Actor) objects.elementAt(i);
                        if (actor != null && (actor.flags & 0x800000) != 0) {
                            int col = actor.posX >> 16;
                            int row = actor.posY >> 16;
                            for (int n = 0; n < objects.size(); n++) {
                                Actor other = (Actor) objects.elementAt(n);
                                if (other != null && (other.flags & 0x40) != 0) {
                                    int otherCol = other.posX >> 16;
                                    int otherRow = other.posY >> 16;
                                    // Every actor with flag 0x40 within one column and three rows
                                    // of an object with flag 0x800000 is anchored to it; with
                                    // several such objects the last in vector order wins.
                                    if (Math.abs(col - otherCol) <= 1 && Math.abs(row - otherRow) <= 3) other.anchor = actor;
                                }
                            }
                        }
                    }
                    if (gameMode != 2) {
                        Actor player = findPlayerUnit(1);
                        if (player != null) {
                            for (int n = 0; n < objects.size(); n++) {
                                Actor actor = (Actor) objects.elementAt(n);
                                // Actors marked with flag 0x1000000 at load start out aimed at the
                                // first living kind-1 actor: their animation is reset to 0 and
                                // then set to 1.
                                if (actor != null && (actor.flags & 0x4000) != 0 && (actor.flags & 0x1000000) != 0) {
                                    actor.setAnimState(0, true);
                                    actor.target = player;
                                    actor.canAct = true;
                                    actor.setAnimState(1, false);
                                }
                            }
                        }
                    }
                    fuseTime = 0;
                    chargeAccum = 0;
                    actionFlags = 0;
                    updateObjects(20);
                    // With an intro text, targetClock is set to clock, so this call's ticks stop
                    // here and state 100 runs on a later call with the overlay hidden.
                    if (getIntroTextId() != -1 && team <= 0) {
                        targetClock = clock;
                        showOverlay = false;
                        setState(100);
                    } else {
                        dirty = true;
                        dirtyFull = true;
                        setState(16);
                    }
                    break;
                }
                case 2: {
                    updateObjects(20);
                    centerCameraOn(currentActor);
                    break;
                }
                // On the skip key, adding 2000 to targetClock ends this call's ticks; the clamp at
                // the top of the next advance brings it back to clock + 20.
                case 3: case 4: {
                    updateObjects(20);
                    centerCameraOn(currentActor);
                    if ((actionFlags & 0x100) != 0) {
                        targetClock += 2000;
                        actionFlags = 0;
                    }
                    break;
                }
                case 5: {
                    updateObjects(20);
                    // Waits for 3000 ms of state time or the skip key, then adds the health bonus
                    // and shows it as a hint during state 6.
                    if (getStateTime() <= 3000 && (actionFlags & 0x100) == 0) break;
                    Actor unit = findPlayerUnit(1);
                    int healthBonus = 500 * unit.health / unit.maxHealth;
                    addScore(healthBonus);
                    hintLines = TextWrapper.wrap(Platform.format(Platform.getString(167), new String[] { String.valueOf(healthBonus) }), hudText, viewWidth - 4);
                    setState(6);
                    break;
                }
                case 6: {
                    updateObjects(20);
                    // Another 3000 ms or the skip key, then state 3.
                    if (getStateTime() <= 3000 && (actionFlags & 0x100) == 0) break;
                    setState(3);
                    break;
                }
                case 7: {
                    updateObjects(20);
                    updatePanel(20);
                    break;
                }
                case 10: case 11: case 12: case 13: case 14: case 15: {
                    // checkLevelEnd may move the state to 3, 4 or 7; the inner switch then matches
                    // no case and the tick ends.
                    checkLevelEnd(false);
                    switch (state) {
                        case 10: {
                            setState(11);
                            break;
                        }
                        case 11: {
                            updateObjects(20);
                            // A new round: every living actor with flag 0x40 may act once more.
                            for (int i = 0; i < objects.size(); i++) {
                                Actor actor = (Actor) objects.elementAt(i);
                                if (actor != null && (actor.flags & 0x40) != 0) {
                                    if (actor.health > 0) actor.canAct = true;
                                }
                            }
                            if (gameMode != 2) {
                                nextSelected = findPlayerUnit(1);
                            } else {
                                nextSelected = null;
                            }
                            setState(12);
                            break;
                        }
                        case 12: {
                            hasAttackers(true);
                            boolean found = false;
                            // nextSelected is tried before the scan. It replaces the first
                            // candidate and sets i to -1, so if it cannot act the scan still
                            // starts at index 0. An actor qualifies if it has flag 0x40 and
                            // canAct; if it also has flag 0x4000, its animState must not be 0 and
                            // its target must exist and not be in animState 5. If no one
                            // qualifies, state 11 starts a new round.
                            for (int i = 0; i < objects.size(); i++) {
                                Actor candidate = (Actor) objects.elementAt(i);
                                if (nextSelected != null) {
                                    candidate = nextSelected;
                                    candidate.canAct = true;
                                    if (candidate.kind == 7) candidate.setAnimState(12, false);
                                    nextSelected = null;
                                    i = -1;
                                }
                                if (candidate != null && (candidate.flags & 0x40) != 0 && candidate.canAct && ((candidate.flags & 0x4000) == 0 || (candidate.animState != 0 && candidate.target != null && candidate.target.animState != 5))) {
                                    selected = candidate;
                                    currentActor = candidate;
                                    candidate.canAct = false;
                                    candidate.beginTurn();
                                    nextSelected = null;
                                    if (candidate.kind == 1) {
                                        slot = candidate.slotIndex;
                                        // Weapon 107 never stays selected into a new turn; the
                                        // slot goes back to 101.
                                        if (slotWeapon[slot] == 107) slotWeapon[slot] = 101;
                                        actionFlags = 0;
                                    }
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                setState(13);
                            } else {
                                setState(11);
                            }
                            break;
                        }
                        case 13: {
                            // Key '1' (bit 0x10) switches to free camera; state 17 comes back here
                            // on '1' or '5'.
                            if ((actionFlags & 0x10) != 0) {
                                setState(17);
                                actionFlags = 0;
                                break;
                            }
                            updateObjects(20);
                            centerCameraOn(currentActor);
                            if (selected.kind == 1) {
                                boolean fired = false;
                                Actor unit = selected;
                                if (unit != null) {
                                    if (unit.health <= 0) {
                                        actionFlags = 0;
                                    } else {
                                        // In tutorial phases 0 and 1 the fire key is masked. Phase
                                        // 0 also masks the aim keys and is passed by walking;
                                        // phase 1 is passed by aiming.
                                        if (tutorialActive && phase <= 1) {
                                            actionFlags &= ~0x100;
                                            if (phase == 0) {
                                                actionFlags &= ~0x8;
                                                actionFlags &= ~0x4;
                                                if ((actionFlags & 0x3) != 0) phaseAdvanced = true;
                                            } else if ((actionFlags & 0xC) != 0) phaseAdvanced = true;
                                        }
                                        // Any held key brings the camera back to the active unit.
                                        if (actionFlags != 0 && currentActor != unit) currentActor = unit;
                                        if (selected.animState == 2) {
                                            // The shot leaves only once the charge animation for
                                            // the current facing is done or absent. The charge is
                                            // kept per slot for the bar marker, capped at 1023.
                                            if (selected.animations[selected.facing] == null || selected.animations[selected.facing].isDone()) {
                                                unit.fire(fuseTime, slotAngle[slot]);
                                                slotStoredCharge[slot] = chargeAccum;
                                                if (slotStoredCharge[slot] >= 1024) slotStoredCharge[slot] = 1023;
                                                chargeAccum = 0;
                                                fuseTime = 0;
                                                selected.setAnimState(0, false);
                                                fired = true;
                                            }
                                        } else {
                                            // Aim keys move the angle 4 steps per tick. Facing 1
                                            // keeps it in the arc from 768 through 0 to 256, and
                                            // facing 0 in 256 to 768. For example, facing 1 at
                                            // 1020 plus 4 wraps to 0 through the modulo.
                                            if ((actionFlags & 0x4) != 0) {
                                                if (unit.facing == 1 && (slotAngle[slot] < 256 || slotAngle[slot] >= 768)) slotAngle[slot] += 4;
                                                if (unit.facing == 0 && slotAngle[slot] > 256) slotAngle[slot] -= 4;
                                                slotAngle[slot] = (slotAngle[slot] + 1024) % 1024;
                                            } else if ((actionFlags & 0x8) != 0) {
                                                if (unit.facing == 1 && (slotAngle[slot] > 768 || slotAngle[slot] <= 256)) slotAngle[slot] -= 4;
                                                if (unit.facing == 0 && slotAngle[slot] < 768) slotAngle[slot] += 4;
                                                slotAngle[slot] = (slotAngle[slot] + 1024) % 1024;
                                            }
                                            // Walking is allowed while the move timer is below
                                            // 5000 or during a jump. After that the keys only turn
                                            // the unit, and the timer is held at 5000.
                                            if (unit.getTimer() < 5000 || unit.animState == 3) {
                                                if ((actionFlags & 0x1) != 0) unit.moveLeft();
                                                if ((actionFlags & 0x2) != 0) unit.moveRight();
                                            } else {
                                                if ((actionFlags & 0x1) != 0 && unit.facing != 0) {
                                                    unit.facing = 0;
                                                    unit.face(0);
                                                }
                                                if ((actionFlags & 0x2) != 0 && unit.facing != 1) {
                                                    unit.facing = 1;
                                                    unit.face(1);
                                                }
                                                unit.moveTimer = 5000;
                                            }
                                            if ((actionFlags & 0x3) == 0) unit.stopMoving();
                                            // Fire key: during a jump it sets jumpTimer to 5000
                                            // and drops the input. Weapon 107 starts a jump, and
                                            // weapon 108 puts a new type-42 object at the unit,
                                            // replacing any earlier one; both spend ammo. Any
                                            // other weapon charges.
                                            if ((actionFlags & 0x100) != 0) {
                                                if (unit.animState == 3) {
                                                    unit.jumpTimer = 5000;
                                                    actionFlags = 0;
                                                } else if (unit.animState == 0 || unit.animState == 1) {
                                                    if (slotWeapon[slot] == 107) {
                                                        unit.jumpTimer = 0;
                                                        unit.setAnimState(3, false);
                                                        actionFlags = 0;
                                                        consumeAmmo();
                                                    } else if (slotWeapon[slot] == 108) {
                                                        if (unit.attached != null) unit.attached.remove();
                                                        Actor placed = new Actor(this, 42, unit.getX(), unit.getY() + unit.height);
                                                        unit.attached = placed;
                                                        placed.owner = unit;
                                                        objects.addElement(placed);
                                                        actionFlags = 0;
                                                        consumeAmmo();
                                                        slotWeapon[slot] = 101;
                                                    } else {
                                                        selected.moveTimer = 5000;
                                                        // Charge grows by 10 per tick and sets the fuse; a
                                                        // charge of 512 gives 2000 + 512 * 22000 / 1024 =
                                                        // 13000 ms.
                                                        chargeAccum += 10;
                                                        fuseTime = 2000 + (chargeAccum * 22000 >> 10);
                                                    }
                                                } else {
                                                    actionFlags = 0;
                                                }
                                            }
                                            // Parsed as (fire released and charge > 0) or charge >
                                            // 1024. Releasing after charging, or holding for 103
                                            // ticks (charge 1030), enters animState 2, and the
                                            // shot leaves on a later tick.
                                            if ((actionFlags & 0x100) == 0 && chargeAccum > 0 || chargeAccum > 1024) unit.setAnimState(2, false);
                                        }
                                    }
                                }
                                // A shot ends the turn: state 14 waits for effects, and the turn
                                // number is stored for the slot's impact markers.
                                if (fired) {
                                    setState(14);
                                    turns++;
                                    slotLastTurn[slot] = turns;
                                }
                                if (selected.getTimer() >= 5000) selected.stopMoving();
                                // A jump ends once jumpTimer passes 5000. The turn then ends only
                                // if attackers are active or in mode 2; otherwise the unit keeps
                                // control.
                                if (selected.animState == 3 && selected.jumpTimer > 5000) {
                                    selected.endJump();
                                    if (hasAttackers(false) || gameMode == 2) setState(12);
                                }
                                if (selected.animState == 7) {
                                    setState(12);
                                }
                                break;
                            }
                            if ((actionFlags & 0x100) != 0) {
                                // Twenty-five camera steps are run at once to snap toward the
                                // actor. The 500 taken from clockBase makes getStateTime 500
                                // larger, which moves the 400 threshold below forward.
                                for (int i = 0; i < 25; i++) {
                                    centerCameraOn(currentActor);
                                }
                                clockBase -= 500;
                            }
                            // Computer-controlled turns. Unless the actor is idle, each waits 400
                            // ms of state time before its turn method is called. Anchored actors
                            // use anchoredTurn, kinds 4, 5 and 6 use rangedTurn with their own
                            // arguments, and kinds 2, 3 and 7 use aiTurn. A true result ends the
                            // turn and leads to state 14.
                            if (selected.anchor != null) {
                                centerCameraOn(currentActor);
                                if (selected.animState != 0 && getStateTime() < 400 || !selected.anchoredTurn()) break;
                                setState(14);
                                break;
                            }
                            if (selected.kind != 2 && selected.kind != 3 && selected.kind != 7) {
                                if (selected.kind == 4) {
                                    if (selected.animState != 0 && getStateTime() < 400 || !selected.rangedTurn(3000, 1500, true)) break;
                                    setState(14);
                                    break;
                                }
                                if (selected.kind == 5) {
                                    if (selected.animState != 0 && getStateTime() < 400 || !selected.rangedTurn(2500, 1500, true)) break;
                                    setState(14);
                                    break;
                                }
                                if (selected.kind == 6 && (selected.animState == 0 || getStateTime() >= 400) && selected.rangedTurn(4000, 2000, false)) {
                                    setState(14);
                                }
                                break;
                            }
                            centerCameraOn(currentActor);
                            if (selected.animState != 0 && getStateTime() < 400 || !selected.aiTurn()) break;
                            setState(14);
                            break;
                        }
                        case 14: {
                            updateObjects(20);
                            boolean busy = false;
                            for (int i = 0; i < objects.size(); i++) {
                                Actor actor = (Actor) objects.elementAt(i);
                                // Waits while any actor is in animState 5 or 6, or has status 100
                                // to 108, 200 or 201; then the next actor is picked.
                                if (actor != null && (actor.animState == 5 || actor.animState == 6 || (actor.getStatus() >= 100 && actor.getStatus() < 109) || actor.getStatus() == 200 || actor.getStatus() == 201)) {
                                    busy = true;
                                    break;
                                }
                            }
                            if (!busy) {
                                setState(12);
                            } else {
                                centerCameraOn(currentActor);
                            }
                            break;
                        }
                        case 15: {
                            updateObjects(20);
                            break;
                        }
                    }
                    break;
                }
                case 16: {
                    updateObjects(20);
                    // Intro camera pass outside mode 2. For the first 2000 ms the camera heads for
                    // the first objective actor, and until 4000 ms for the first kind-1 actor,
                    // moving once every fourth tick; then state 10 starts the turns. In mode 2,
                    // state 10 follows on the first tick.
                    if (gameMode != 2 && getStateTime() < 4000) {
                        if (getStateTime() >= 2000) {
                            if (getStateTime() < 4000 && (frameCounter & 3) == 0) {
                                for (int i = 0; i < objects.size(); i++) {
                                    Actor actor = (Actor) objects.elementAt(i);
                                    if (actor != null && actor.kind == 1) {
                                        currentActor = actor;
                                        centerCameraOn(actor);
                                        break;
                                    }
                                }
                            }
                        } else if ((frameCounter & 3) == 0) {
                            for (int i = 0; i < objects.size(); i++) {
                                Actor actor = (Actor) objects.elementAt(i);
                                if (actor != null && actor.objective != 0) {
                                    centerCameraOn(actor);
                                    break;
                                }
                            }
                        }
                    } else {
                        setState(10);
                    }
                    break;
                }
                case 17: {
                    // Free camera ends on '1' or '5'; setState clears both keys so they do not act
                    // again in state 13.
                    if ((actionFlags & 0x10) != 0 || (actionFlags & 0x100) != 0) {
                        setState(13);
                    } else {
                        updateObjects(20);
                        centerCameraOn(currentActor);
                    }
                    break;
                }
                // Runs one tick after an intro text: it shows the overlay and starts the intro
                // pass.
                case 100: {
                    setState(16);
                    showOverlay = true;
                    break;
                }
                default: {
                    updateObjects(20);
                    centerCameraOn(currentActor);
                    break;
                }
            }
            targetClock += 20;
        }
        return state;
    }

    /**
     * Keeps the focus point inside the central fifth of the view: the margins are 2/5 of the width
     * and height. Except during the intro pass, the point is shifted 2/3 of a margin ahead in the
     * facing direction. Outside the band the camera moves speed * offset / 2048 pixels per call,
     * about an eighth of the distance at speed 255 or a sixteenth at 128, which is used during a
     * kind-1 actor's own turn. Example: a view 240 wide with screenX 40 gives 255 * (40 - 96) >>
     * 11 = -7.
     */
    private void centerCameraOn(Actor focus) {
        int marginX = (viewWidth << 1) / 5;
        int marginY = (viewHeight << 1) / 5;
        int targetX = (viewWidth << 1) / 5;
        int targetY = (viewHeight << 1) / 5;
        int speed;
        // Free camera: held keys pan 4 pixels per tick; '2' raises the camera and '8' lowers it.
        if (state == 17) {
            if ((actionFlags & 1) != 0) moveCamera(-4, 0);
            if ((actionFlags & 2) != 0) moveCamera(4, 0);
            if ((actionFlags & 4) != 0) moveCamera(0, 4);
            if ((actionFlags & 8) != 0) moveCamera(0, -4);
            return;
        }
        if (focus == null || focus.animState == 7) {
            focus = selected;
            currentActor = selected;
        }
        if (focus != null) {
            if (state == 13 && focus.kind == 1) speed = 128;
            else speed = 255;
            int screenX = toScreenX(focus.getX());
            int screenY = toScreenY(focus.getY() + focus.height / 2);
            if (state != 16) {
                if (focus.facing == 0) screenX -= (marginX << 1) / 3;
                if (focus.facing == 1) screenX += (marginX << 1) / 3;
            }
            if (screenX < marginX) moveCamera(speed * (screenX - targetX) >> 11, 0);
            if (screenX > viewWidth - marginX) moveCamera(speed * (screenX - (viewWidth - targetX)) >> 11, 0);
            // Screen y grows downward while camera y grows upward, so the vertical steps use the
            // opposite sign.
            if (screenY < marginY) moveCamera(0, speed * (targetY - screenY) >> 11);
            if (screenY > viewHeight - marginY) moveCamera(0, speed * (viewHeight - targetY - screenY) >> 11);
        }
    }

    /**
     * Draws the sky colour, four parallax layers, the tiles in view, all actors, the impact
     * markers and the HUD. Nothing is drawn in state 0 or before tileMap and spriteBank exist.
     */
    public final void paint(Graphics graphics) {
        lastScreenW = viewWidth;
        lastScreenH = viewHeight;
        if (state == 0) return;
        setClipRegion(graphics, lastScreenW, lastScreenH);
        if (tileMap == null || spriteBank == null) return;
        graphics.setColor(0x9FFFF1);
        graphics.fillRect(0, 0, lastScreenW, lastScreenH);
        // Parallax background layers, each scrolled at its own rate
        Sprite layer;
        if ((layer = spriteBank.get(spriteIds[0])) != null) {
            // The layers scroll at 70, 110, 160 and 220 / 256 of the camera movement and repeat
            // across the width. For example, cameraX 400 with a 128-wide layer gives scrollX 109,
            // so copies start at -109, 19 and 147. The y position follows cameraY at the same rate
            // from the view's bottom edge.
            int scrollX = cameraX * 70 >> 8;
            int startX = scrollX % layer.frameData[2];
            int scrollY = cameraY * 70 >> 8;
            for (int x = -startX; x < lastScreenW + layer.frameData[2]; x += layer.frameData[2]) {
                layer.draw(graphics, x, viewHeight + scrollY);
            }
        }
        if ((layer = spriteBank.get(spriteIds[1])) != null) {
            int scrollX = cameraX * 110 >> 8;
            int startX = scrollX % layer.frameData[2];
            int scrollY = cameraY * 110 >> 8;
            for (int x = -startX; x < lastScreenW + layer.frameData[2]; x += layer.frameData[2]) {
                layer.draw(graphics, x, viewHeight + scrollY);
            }
        }
        if ((layer = spriteBank.get(spriteIds[2])) != null) {
            int scrollX = cameraX * 160 >> 8;
            int startX = scrollX % layer.frameData[2];
            int scrollY = cameraY * 160 >> 8;
            for (int x = -startX; x < lastScreenW + layer.frameData[2]; x += layer.frameData[2]) {
                layer.draw(graphics, x, viewHeight + scrollY);
            }
        }
        if ((layer = spriteBank.get(spriteIds[3])) != null) {
            int scrollX = cameraX * 220 >> 8;
            int startX = scrollX % layer.frameData[2];
            int scrollY = cameraY * 220 >> 8;
            for (int x = -startX; x < lastScreenW + layer.frameData[2]; x += layer.frameData[2]) {
                layer.draw(graphics, x, viewHeight + scrollY);
            }
        }
        // Only the rows and columns under the camera are visited, capped at the map size.
        for (int row = cameraY / tileHeight; row < Math.min(tileMap.length, 1 + (cameraY + viewHeight) / tileHeight); row++) {
            for (int col = cameraX / tileWidth; col < Math.min(tileMap[0].length, 1 + (cameraX + viewWidth) / tileWidth); col++) {
                byte tile = tileMap[row][col];
                int tileX = col * tileWidth;
                int tileY = row * tileHeight;
                if (tileTypes[tile][0] != -1) {
                    int screenX = tileX - cameraX;
                    int offsetY = tileY - cameraY;
                    // Flips world rows to screen y, so a higher row is drawn nearer the top.
                    int screenY = viewHeight - tileHeight - offsetY;
                    screenX += tileWidth / 2;
                    screenY += tileHeight / 2;
                    Sprite sprite = spriteBank.get(tileTypes[tile][0]);
                    // frameData[0] and [1] are subtracted from the centre, and [2] and [3] are
                    // added, to get the sprite box used to skip tiles that are off screen.
                    int left = screenX - sprite.frameData[0];
                    int right = left + sprite.frameData[2];
                    int top = screenY - sprite.frameData[1];
                    int bottom = top + sprite.frameData[3];
                    if (!(left > viewWidth || right < 0 || bottom < 0 || top > viewHeight) && sprite != null) {
                        if ((tileTypes[tile][1] & 0x80) != 0) {
                            // Pick the edge frame from the solid neighbours of this tile
                            boolean drawn = false;
                            // row + 1 is the tile above. Corner frames 1, 2, 5 and 7 may each be
                            // drawn when both of their neighbours pass the flag test; the
                            // single-side frames below are drawn only if no corner was.
                            if (col > 0 && row < tileMap.length - 1 && ((tileTypes[tileMap[row + 1][col]][1] & 0x01) != 0 || (tileTypes[tileMap[row + 1][col]][1] & 0x10) != 0 || (tileTypes[tileMap[row + 1][col]][1] & 0x08) != 0) && ((tileTypes[tileMap[row][col - 1]][1] & 0x01) != 0 || (tileTypes[tileMap[row][col - 1]][1] & 0x10) != 0 || (tileTypes[tileMap[row][col - 1]][1] & 0x04) != 0)) {
                                sprite.setFrame(0x01);
                                sprite.draw(graphics, screenX, screenY);
                                drawn = true;
                            }
                            if (col < tileMap[row].length - 1 && row < tileMap.length - 1 && ((tileTypes[tileMap[row + 1][col]][1] & 0x01) != 0 || (tileTypes[tileMap[row + 1][col]][1] & 0x10) != 0 || (tileTypes[tileMap[row + 1][col]][1] & 0x08) != 0) && ((tileTypes[tileMap[row][col + 1]][1] & 0x01) != 0 || (tileTypes[tileMap[row][col + 1]][1] & 0x08) != 0 || (tileTypes[tileMap[row][col + 1]][1] & 0x02) != 0)) {
                                sprite.setFrame(0x02);
                                sprite.draw(graphics, screenX, screenY);
                                drawn = true;
                            }
                            if (col > 0 && row > 0 && ((tileTypes[tileMap[row - 1][col]][1] & 0x01) != 0 || (tileTypes[tileMap[row - 1][col]][1] & 0x04) != 0 || (tileTypes[tileMap[row - 1][col]][1] & 0x02) != 0) && ((tileTypes[tileMap[row][col - 1]][1] & 0x01) != 0 || (tileTypes[tileMap[row][col - 1]][1] & 0x10) != 0 || (tileTypes[tileMap[row][col - 1]][1] & 0x04) != 0)) {
                                sprite.setFrame(0x05);
                                sprite.draw(graphics, screenX, screenY);
                                drawn = true;
                            }
                            if (col < tileMap[row].length - 1 && row > 0 && ((tileTypes[tileMap[row - 1][col]][1] & 0x01) != 0 || (tileTypes[tileMap[row - 1][col]][1] & 0x04) != 0 || (tileTypes[tileMap[row - 1][col]][1] & 0x02) != 0) && ((tileTypes[tileMap[row][col + 1]][1] & 0x01) != 0 || (tileTypes[tileMap[row][col + 1]][1] & 0x08) != 0 || (tileTypes[tileMap[row][col + 1]][1] & 0x02) != 0)) {
                                sprite.setFrame(0x07);
                                sprite.draw(graphics, screenX, screenY);
                                drawn = true;
                            }
                            if (row > 0 && !drawn && ((tileTypes[tileMap[row - 1][col]][1] & 0x01) != 0 || (tileTypes[tileMap[row - 1][col]][1] & 0x04) != 0 || (tileTypes[tileMap[row - 1][col]][1] & 0x02) != 0)) {
                                sprite.setFrame(0x06);
                                sprite.draw(graphics, screenX, screenY);
                            }
                            if (row < tileMap.length - 1 && !drawn && ((tileTypes[tileMap[row + 1][col]][1] & 0x01) != 0 || (tileTypes[tileMap[row + 1][col]][1] & 0x10) != 0 || (tileTypes[tileMap[row + 1][col]][1] & 0x08) != 0)) {
                                sprite.setFrame(0x01);
                                sprite.draw(graphics, screenX, screenY);
                            }
                            // The right-neighbour frame 4 takes precedence over the left-neighbour
                            // frame 3.
                            if (col < tileMap[row].length - 1 && !drawn && ((tileTypes[tileMap[row][col + 1]][1] & 0x01) != 0 || (tileTypes[tileMap[row][col + 1]][1] & 0x08) != 0 || (tileTypes[tileMap[row][col + 1]][1] & 0x02) != 0)) {
                                sprite.setFrame(0x04);
                                sprite.draw(graphics, screenX, screenY);
                            } else if (col > 0 && !drawn && ((tileTypes[tileMap[row][col - 1]][1] & 0x01) != 0 || (tileTypes[tileMap[row][col - 1]][1] & 0x10) != 0 || (tileTypes[tileMap[row][col - 1]][1] & 0x04) != 0)) {
                                sprite.setFrame(0x03);
                                sprite.draw(graphics, screenX, screenY);
                            }
                        } else if (tile != 0) {
                            sprite.draw(graphics, screenX, screenY);
                        }
                    }
                }
            }
        }
        graphics.setClip(0, 0, Platform.screenWidth(), Platform.screenHeight());
        setClipRegion(graphics, lastScreenW, lastScreenH);
        for (int i = 0; i < objects.size(); i++) {
            Actor actor = (Actor) objects.elementAt(i);
            // Passes whether this actor is the selected one, and whether the selection is empty or
            // of kind 1.
            if (actor != null) actor.draw(graphics, selected == actor, selected == null || selected.kind == 1);
        }
        if (indicator != null) {
            // Markers are rows {x, y, turn, sprite id, start time}; only those from the current
            // slot's last shot are shown. The frame is age / 256 ms, held at the last frame: with
            // 4 frames, an age of 1200 ms gives frame 4, clamped to 3.
            int turn = slotLastTurn[slot];
            for (int i = 0; i < indicator.markers.length; i++) {
                if (turn == indicator.markers[i][2]) {
                    int age = indicator.time - indicator.markers[i][4];
                    Sprite sprite;
                    if ((sprite = spriteBank.get(indicator.markers[i][3])) != null) {
                        int frame;
                        if ((frame = age >> 8) >= sprite.frameData[4]) {
                            frame = sprite.frameData[4] - 1;
                        }
                        sprite.setFrame(frame);
                        sprite.draw(graphics, toScreenX(indicator.markers[i][0]), toScreenY(indicator.markers[i][1]));
                    }
                }
            }
        }
        // The HUD is drawn with the full-screen clip; state 17 shows only one sprite at the top
        // centre.
        if (showOverlay) {
            graphics.setClip(0, 0, Platform.screenWidth(), Platform.screenHeight());
            if (state == 17) {
                Sprite closeup = spriteBank.get(196695);
                closeup.draw(graphics, viewWidth / 2, 0);
            } else {
                if (gameMode != 2) {
                    Sprite starSprite = spriteBank.get(131141);
                    starSprite.setFrame(stars);
                    starSprite.draw(graphics, 2 + starSprite.frameData[2] / 2, 2 + starSprite.frameData[3] / 2);
                    // Shows the score minus the part still counting up.
                    hudText.drawString(graphics, String.valueOf(Math.max(0, score - bonusPending)), viewWidth - 2, 2, Graphics.RIGHT | Graphics.TOP);
                }
                // In states 11, 12 and 14, or with no selection, only the hint band is drawn.
                if (state == 14 || state == 12 || state == 11 || selected == null) {
                    drawHints(graphics);
                } else {
                    if (gameMode == 2 && selected != null && selected.kind == 1) {
                        hudText.drawString(graphics, slotLabels[slot], 2, 2, Graphics.LEFT | Graphics.TOP);
                    }
                    Actor unit;
                    if ((unit = selected) != null && unit.kind == 1 && state == 13 && (unit.animState == 2 || unit.animState == 1 || unit.animState == 0)) {
                        int screenX = toScreenX(unit.getX());
                        int screenY = toScreenY(unit.getY() + unit.height / 2);
                        // Aim dots lie on the aim vector at 2/4, 3/4, 4/4 and 6/4 of its length,
                        // the last one with frame 0. y is subtracted because screen y grows
                        // downward. Through reach, the length also grows slightly with the angle
                        // value.
                        int reach = slotAngle[slot] + 10000;
                        int aimX = (reach * SpriteOps.cos(slotAngle[slot]) >> 10) * tileWidth * 15 >> 16;
                        int aimY = (reach * SpriteOps.sin(slotAngle[slot]) >> 10) * tileWidth * 15 >> 16;
                        Sprite aimDot = spriteBank.get(196665);
                        aimDot.setFrame(1);
                        aimDot.draw(graphics, screenX + (aimX << 1) / 4, screenY - (aimY << 1) / 4);
                        aimDot.draw(graphics, screenX + aimX * 3 / 4, screenY - aimY * 3 / 4);
                        aimDot.draw(graphics, screenX + (aimX << 2) / 4, screenY - (aimY << 2) / 4);
                        aimDot.setFrame(0);
                        aimDot.draw(graphics, screenX + aimX * 6 / 4, screenY - aimY * 6 / 4);
                    }
                    if (state != 7 && state != 3 && state != 4 && state != 5 && state != 6) {
                        int fill = 0;
                        String label = null;
                        // Bar fill runs 0..1024 over the active timer: a jump uses jumpTimer /
                        // 5000, kind 1 its timer / 5000, kinds 4 and 5 / 1500, kind 6 / 2000, and
                        // kind 7 its animState. A timer of 2500 for kind 1 gives 512, and the bar
                        // is drawn with 1024 - fill.
                        if (selected != null && selected.animState == 3) fill = (selected.jumpTimer << 10) / 5000;
                        else if (selected != null) {
                            if (selected.kind == 1) {
                                fill = (selected.getTimer() << 10) / 5000;
                                // The label blinks, 200 ms of every 400, once the move time is
                                // spent and no fuse is set.
                                if (fuseTime <= 0 && selected.getTimer() >= 5000 && selected.getAge() % 400 < 200) label = actionLabel;
                            } else if (selected.kind == 4) fill = (selected.getTimer() << 10) / 1500;
                            else if (selected.kind == 5) fill = (selected.getTimer() << 10) / 1500;
                            else if (selected.kind == 6) fill = (selected.getTimer() << 10) / 2000;
                            else if (selected.kind == 7) {
                                if (selected.animState != 10 && selected.animState != 12) {
                                    if (selected.animState == 11) fill = 1024;
                                } else fill = 512;
                            } else if (selected.animState != 1) fill = 1024;
                        }
                        SpriteOps.drawBar(graphics, spriteBank.get(196683), spriteBank.get(196694), null, 0, viewHeight, 1024 - fill, 0, selected.kind - 1, label, hudText);
                        if (selected.kind == 1) {
                            // Charge bar: the current charge, plus the slot's last charge as a
                            // marker.
                            SpriteOps.drawBar(graphics, spriteBank.get(196676), spriteBank.get(196682), spriteBank.get(196680), 0, viewHeight, chargeAccum, slotStoredCharge[slot], 0, null, null);
                        }
                        if (selected.kind == 1 && Strings.showAmmo) {
                            Sprite weaponIcon = spriteBank.get(196628);
                            weaponIcon.setFrame(slotWeapon[slot] - 100);
                            Sprite chargeBar = spriteBank.get(196676);
                            short[] data = chargeBar.frameData;
                            // The charge bar's frame data holds, from dataOffset + 1, records of
                            // five shorts: a tag, then four values. The icon is centred in the box
                            // that follows tag 1, offset from the view's bottom edge.
                            int pos = chargeBar.dataOffset + 1;
                            // Skip five-value records until the one tagged 1, which holds the icon slot
                            for (short tag = data[pos]; tag != 1; tag = data[pos]) {
                                pos += 5;
                            }
                            pos++;
                            int iconX = data[pos] + data[pos + 2] / 2;
                            int iconY = viewHeight + data[pos + 1] + data[pos + 3] / 2;
                            weaponIcon.draw(graphics, iconX, iconY);
                            // Counts below zero are not printed.
                            if (slotCounts[slot][slotWeapon[slot] - 100] >= 0) {
                                menuText.drawString(graphics, String.valueOf(slotCounts[slot][slotWeapon[slot] - 100]), iconX + weaponIcon.frameData[2] / 2 + 2, iconY - menuText.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                    drawHints(graphics);
                    if (state == 7 || state == 3) {
                        int width = viewWidth;
                        int height = viewHeight;
                        // Returns before the panel exists or while panelTimer is still -1.
                        if (panelLines == null || panelTimer < 0) return;
                        int top = height / 8;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, top - 2, width, panelHeight + 4);
                        graphics.setColor(0);
                        graphics.fillRect(0, top - 2, width, 2);
                        graphics.fillRect(0, top + panelHeight, width, 2);
                        int lineY = top + 1;
                        // Block k shows once panelStep is past k, or at k once the box has grown
                        // to its target height.
                        if ((panelStep > 0 || (panelStep == 0 && panelTargetHeight <= panelHeight)) && panelLines[0] != null) {
                            for (int line = 0; line < panelLines[0].length; line++) {
                                hudText.drawString(graphics, panelLines[0][line], width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
                                lineY += hudText.getHeight();
                            }
                        }
                        if ((panelStep > 1 || (panelStep == 1 && panelTargetHeight <= panelHeight)) && panelLines[1] != null) {
                            for (int line = 0; line < panelLines[1].length; line++) {
                                menuText.drawString(graphics, panelLines[1][line], width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
                                lineY += menuText.getHeight();
                            }
                        }
                        if ((panelStep > 2 || (panelStep == 2 && panelTargetHeight <= panelHeight)) && panelLines[2] != null) {
                            for (int line = 0; line < panelLines[2].length; line++) {
                                menuText.drawString(graphics, panelLines[2][line], width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
                                lineY += menuText.getHeight();
                            }
                        }
                        if ((panelStep > 3 || (panelStep == 3 && panelTargetHeight <= panelHeight)) && panelLines[3] != null) {
                            for (int line = 0; line < panelLines[3].length; line++) {
                                menuText.drawString(graphics, panelLines[3][line], width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
                                lineY += menuText.getHeight();
                            }
                        }
                        if ((panelStep > 4 || (panelStep == 4 && panelTargetHeight <= panelHeight)) && panelLines[4] != null) {
                            for (int line = 0; line < panelLines[4].length; line++) {
                                menuText.drawString(graphics, panelLines[4][line], width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
                                lineY += menuText.getHeight();
                            }
                        }
                        if ((panelStep > 5 || (panelStep == 5 && panelTargetHeight <= panelHeight)) && panelLines[5] != null) {
                            for (int line = 0; line < panelLines[5].length; line++) {
                                menuText.drawString(graphics, panelLines[5][line], width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
                                lineY += menuText.getHeight();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * eventType 0 is a press and sets the key's bit; 1 is a release and clears it; other types are
     * ignored. A key matches either through Platform.mapKey or by its raw code. With debug on,
     * '3', '7' and '9' act on both press and release: '3' sets all of the slot's ammo to 99, '7'
     * forces the level end and '9' heals every living kind-1 actor.
     */
    public final void handleKey(int keyCode, int eventType) {
        if (eventType == 0 || eventType == 1) {
            int mapped = Platform.mapKey(keyCode);
            int keyMask = 0;
            if (mapped == '4' || keyCode == '4') keyMask = 1;
            else if (mapped == '6' || keyCode == '6') keyMask = 2;
            else if (mapped == '2' || keyCode == '2') keyMask = 4;
            else if (mapped == '8' || keyCode == '8') keyMask = 8;
            else if (mapped == '5' || keyCode == '5') keyMask = 256;
            else if (mapped == '1' || keyCode == '1') {
                // '1' gives bit 16 only when no other key is held, and only in state 13 with a
                // kind-1 actor not in animState 3 or 9, or in free camera.
                if (actionFlags == 0 && ((state == 13 && selected != null && selected.kind == 1 && (selected.animState != 3 && selected.animState != 9)) || state == 17)) {
                    keyMask = 16;
                }
            } else if (debugEnabled && (mapped == '3' || keyCode == '3')) {
                for (int n = 0; n < 9; n++) {
                    slotCounts[slot][n] = 99;
                }
            } else if (debugEnabled && (mapped == '7' || keyCode == '7')) {
                checkLevelEnd(true);
            } else if (debugEnabled && (mapped == '9' || keyCode == '9')) {
                for (int n = 0; n < objects.size(); n++) {
                    Actor actor = (Actor) objects.elementAt(n);
                    if (actor != null && actor.health > 0 && actor.kind == 1) {
                        actor.health = actor.maxHealth;
                    }
                }
            } else if (mapped == '0' || keyCode == '0') {
                // '0' cycles weapons on press only, during a kind-1 actor's turn and before
                // charging starts.
                if (chargeAccum <= 0 && eventType == 0 && state == 13 && selected != null && selected.kind == 1) {
                    nextWeapon();
                }
            }
            if (eventType == 0) actionFlags |= keyMask;
            else actionFlags &= ~keyMask;
        }
    }

    public final void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public final void reset() {
        actionFlags = 0;
        // Clears input, hands off to the Game instance's reset, then sets both dirty flags.
        Game.instance.reset();
        dirty = true;
        dirtyFull = true;
    }

    /**
     * Restores half of max health, capped at max: 10 of 40 becomes 30 and 35 of 40 becomes 40.
     * Then string 140 is shown as a hint for 3000 ms.
     */
    public final void restoreActor(Actor actor) {
        actor.health = Math.min(actor.maxHealth, actor.health + actor.maxHealth / 2);
        hintTimer = 3000;
        hintLines = TextWrapper.wrap(Platform.getString(140), hudText, viewWidth - 4);
    }

    /**
     * Returns the first living kind-1 actor in vector order, or null if there is none.
     */
    public final Actor findPlayerUnit(int index) {
        for (int i = 0; i < objects.size(); i++) {
            Actor actor = (Actor) objects.elementAt(i);
            if (actor != null && actor.health > 0 && actor.kind == 1) {
                return actor;
            }
        }
        return null;
    }

    private void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Moves the camera and clamps it. The right and top limits are applied before the zero limits,
     * so a view larger than the world ends at 0. Above the world the camera may go three quarters
     * of a view, or up to twice the world height in free camera. Example: a world 500 wide with a
     * 240-wide view gives cameraX at most 260.
     */
    private void moveCamera(int dx, int dy) {
        cameraX += dx;
        cameraY += dy;
        if (cameraX + viewWidth > worldWidth) cameraX -= cameraX + viewWidth - worldWidth;
        int maxY = state == 17 ? worldHeight << 1 : worldHeight + (viewHeight * 3 >> 2);
        if (cameraY + viewHeight > maxY) cameraY -= cameraY + viewHeight - maxY;
        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;
    }

    /**
     * Clips to the given size, cut down to the view size.
     */
    private void setClipRegion(Graphics graphics, int width, int height) {
        int clipW = width;
        int clipH = height;
        if (clipW > viewWidth) clipW -= clipW - viewWidth;
        if (clipH > viewHeight) clipH -= clipH - viewHeight;
        if (clipW >= 0 && clipH >= 0) graphics.setClip(0, 0, clipW, clipH);
        else graphics.setClip(0, 0, 0, 0);
    }

    /**
     * Fixed-point tile x to screen pixels: 10.5 tiles is 688128, and 688128 * 12 >> 16 = 126,
     * minus cameraX.
     */
    public final int toScreenX(int x) {
        return (x * tileWidth >> 16) - cameraX;
    }

    /**
     * Same conversion for y, flipped so that world up is screen up.
     */
    public final int toScreenY(int y) {
        return viewHeight - ((y * tileHeight >> 16) - cameraY);
    }

    /**
     * Steps every actor by one 20 ms tick.
     */
    private void updateObjects(int ticks) {
        for (int i = 0; i < objects.size(); i++) {
            Actor actor = (Actor) objects.elementAt(i);
            if (actor != null) {
                actor.step(20);
            }
        }
    }

    // Picks a pseudo-random anchor object other than the given one; drops it if a living unit stands on it
    public final Actor findTargetFor(Actor exclude) {
        Actor found = null;
        // skip is 0..9. The chosen object is the (skip + 1)-th object with flag 0x800000 other
        // than exclude, counting around the vector again from the start when needed. Example: with
        // two such objects A and B and skip 3, the count runs A, B, A and picks B on the fourth.
        int skip = Math.abs(Actor.random() % 10);
        int count = 0;
        boolean done = false;
        for (int i = 0; i < objects.size(); i++) {
            found = (Actor) objects.elementAt(i);
            if (found != null && (found.flags & 0x800000) != 0) {
                if (found != exclude) {
                    if (count >= skip) {
                        done = true;
                    } else {
                        count++;
                    }
                }
                if (done) i = objects.size();
            }
            if (!done && i >= objects.size() - 1) i = -1;
        }
        // The pick is dropped when a living actor with flag 0x40 stands within half its width and
        // between its y and its height plus three tiles above it (196608 is 3 << 16).
        for (int i = 0; i < objects.size(); i++) {
            Actor other = (Actor) objects.elementAt(i);
            if (found != null && other != null && (other.flags & 0x40) != 0 && other.health > 0 && (other.getX() >= found.getX() - found.width / 2 && other.getX() <= found.getX() + found.width / 2) && (other.getY() >= found.getY() && other.getY() <= found.getY() + found.height + 196608)) {
                found = null;
            }
        }
        return found;
    }

    /**
     * Counts living actors of the given kind.
     */
    public final int countUnitsOfType(int kind) {
        int count = 0;
        for (int i = 0; i < objects.size(); i++) {
            Actor actor = (Actor) objects.elementAt(i);
            if (actor != null && actor.health > 0 && actor.kind == kind) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns to state 0, so the next advance runs level setup again.
     */
    public final void startTitle() {
        dirty = true;
        dirtyFull = false;
        titleScreen = true;
        setViewSize(Platform.screenWidth(), Platform.screenHeight());
        setState(0);
    }

    /**
     * Sets tileTypes and spriteIds for tilesetVariant 0 to 3. The old tables' sprites are unloaded
     * only when a different variant was loaded before, and the tables are rebuilt on each call for
     * load step 2 to register. Each table has 37 rows; the last is tile id 36, which
     * clearTilesAround writes, and rows with -1 draw nothing.
     */
    private void loadTileset() {
        if (tilesetVariant == 0) {
            int i;
            if (loadedTileset != 0 && tileTypes != null) {
                for (i = 0; i < tileTypes.length; i++) {
                    spriteBank.unload(tileTypes[i][0]);
                }
                for (i = 0; i < spriteIds.length; i++) {
                    spriteBank.unload(spriteIds[i]);
                }
            }
            loadedTileset = 0;
            tileTypes = new int[][] {
                { 262175, 32 }, { 262176, 65 }, { 262178, 72 }, { 262180, 80 }, { 262182, 68 }, { 262184, 66 }, { 262186, 65 }, { 262188, 65 }, { 262190, 65 }, { 262192, 65 }, { 262194, 65 }, { 262196, 65 }, { 262198, 1 }, { 262200, 1 }, { 262202, 1 }, { 262204, 1 }, { 262206, 1 }, { 262208, 1 }, { 262210, 72 }, { 262212, 80 }, { 262213, 68 }, { 262214, 66 }, { 262215, 8 }, { 262217, 16 }, { 262218, 32 }, { 262220, 32 }, { 262222, 1 }, { 262224, 1 }, { -1, 32 }, { -1, 32 }, { -1, 32 }, { -1, 32 }, { -1, 32 }, { -1, 32 }, { -1, 32 }, { -1, 32 }, { 262225, 160 }
            };
            spriteIds = new int[] { 196985, 196987, 197000, 197005 };
        } else if (tilesetVariant == 1) {
            int i;
            if (loadedTileset != 1 && tileTypes != null) {
                for (i = 0; i < tileTypes.length; i++) {
                    spriteBank.unload(tileTypes[i][0]);
                }
                for (i = 0; i < spriteIds.length; i++) {
                    spriteBank.unload(spriteIds[i]);
                }
            }
            loadedTileset = 1;
            tileTypes = new int[][] {
                { 262228, 32 }, { 262229, 65 }, { 262231, 72 }, { 262233, 80 }, { 262235, 68 }, { 262237, 66 }, { 262239, 65 }, { 262241, 65 }, { 262243, 65 }, { 262245, 65 }, { 262247, 65 }, { 262249, 1 }, { 262251, 1 }, { 262253, 1 }, { 262255, 1 }, { 262257, 1 }, { 262259, 1 }, { 262261, 1 }, { 262263, 72 }, { 262265, 80 }, { 262266, 68 }, { 262268, 66 }, { 262269, 8 }, { 262271, 16 }, { 262272, 32 }, { 262274, 32 }, { 262276, 32 }, { 262278, 32 }, { 262280, 32 }, { 262282, 32 }, { 262284, 32 }, { 262286, 32 }, { 262288, 1 }, { 262290, 1 }, { 262291, 32 }, { 262293, 32 }, { 262347, 160 }
            };
            spriteIds = new int[] { 197008, 197009, 197021, 197028 };
        } else if (tilesetVariant == 2) {
            int i;
            if (loadedTileset != 2 && tileTypes != null) {
                for (i = 0; i < tileTypes.length; i++) {
                    spriteBank.unload(tileTypes[i][0]);
                }
                for (i = 0; i < spriteIds.length; i++) {
                    spriteBank.unload(spriteIds[i]);
                }
            }
            loadedTileset = 2;
            tileTypes = new int[][] {
                { 262294, 32 }, { 262295, 65 }, { 262296, 72 }, { 262297, 80 }, { 262298, 68 }, { 262299, 66 }, { 262300, 65 }, { 262301, 65 }, { 262302, 65 }, { 262303, 65 }, { 262304, 65 }, { 262305, 1 }, { 262306, 1 }, { 262308, 1 }, { 262310, 1 }, { 262312, 1 }, { 262314, 1 }, { 262316, 1 }, { 262318, 72 }, { 262319, 80 }, { 262320, 68 }, { 262321, 66 }, { 262322, 8 }, { 262324, 16 }, { 262325, 32 }, { 262327, 32 }, { 262329, 32 }, { 262331, 32 }, { 262333, 32 }, { 262335, 32 }, { 262337, 32 }, { 262339, 32 }, { 262341, 1 }, { 262343, 1 }, { 262344, 32 }, { 262346, 32 }, { 262347, 160 }
            };
            spriteIds = new int[] { 197029, 197030, 197031, 197039 };
        } else if (tilesetVariant == 3) {
            int i;
            if (loadedTileset != 3 && tileTypes != null) {
                for (i = 0; i < tileTypes.length; i++) {
                    spriteBank.unload(tileTypes[i][0]);
                }
                for (i = 0; i < spriteIds.length; i++) {
                    spriteBank.unload(spriteIds[i]);
                }
            }
            loadedTileset = 3;
            tileTypes = new int[][] {
                { 262350, 32 }, { 262351, 65 }, { 262352, 72 }, { 262353, 80 }, { 262354, 68 }, { 262355, 66 }, { 262356, 65 }, { 262357, 65 }, { 262358, 65 }, { 262359, 65 }, { 262360, 65 }, { 262361, 65 }, { 262362, 1 }, { 262364, 1 }, { 262366, 1 }, { 262368, 1 }, { 262370, 1 }, { 262372, 1 }, { 262374, 72 }, { 262375, 80 }, { 262376, 68 }, { 262377, 66 }, { 262378, 8 }, { 262380, 16 }, { 262381, 32 }, { 262383, 32 }, { 262385, 32 }, { 262387, 32 }, { 262389, 32 }, { 262391, 32 }, { 262393, 32 }, { -1, 32 }, { -1, 32 }, { -1, 32 }, { -1, 32 }, { -1, 32 }, { 262225, 160 }
            };
            spriteIds = new int[] { 262145, 262146, 262163, 262172 };
        }
    }

    /**
     * Counts the shot, then lowers the selected weapon's count if it is above zero. When it
     * reaches zero, weapon 101 is refilled to 99 and any other weapon switches to the next one
     * with ammo. Counts of zero or below are left alone.
     */
    public final void consumeAmmo() {
        actionCount++;
        int weapon = slotWeapon[slot] - 100;
        if (slotCounts[slot][weapon] > 0) {
            slotCounts[slot][weapon]--;
            if (slotCounts[slot][weapon] == 0) {
                if (slotWeapon[slot] == 101) {
                    slotCounts[slot][weapon] = 99;
                } else {
                    nextWeapon();
                }
            }
        }
    }

    /**
     * Selects the first weapon index after the current one, wrapping modulo 9, whose count is at
     * least 1. From 101, with index 2 empty and index 3 at 5, it picks 103.
     */
    public final void nextWeapon() {
        int current = slotWeapon[slot] - 100;
        int next;
        for (next = (current + 1) % 9; slotCounts[slot][next] < 1; next = (next + 1) % 9) {
        }
        slotWeapon[slot] = 100 + next;
    }

    /**
     * Adds to the score and to the amount still counting up in the HUD.
     */
    public final void addScore(int amount) {
        score += amount;
        bonusPending += amount;
    }

    /**
     * Mode 2 always uses text 215. Otherwise a text comes from the level's table entry, and only
     * in states 0 and 100; -2 entries and all other cases give -1, meaning no intro.
     */
    public final int getIntroTextId() {
        int textId = -1;
        if (gameMode == 2) {
            textId = 215;
        } else if (state == 0 || state == 100) {
            // One entry for each level 0..39.
            int[] introIds = { 180, 181, 182, 184, 185, 186, 187, 188, 189, 190, 191, 192, -2, 193, -2, 194, 195, 196, 197, 198, 199, -2, 200, 201, 202, -2, 203, -2, 204, 205, 206, 207, 208, 209, -2, 210, 211, 212, 213, 214 };
            textId = introIds[levelIndex];
        }
        if (textId == -2) {
            textId = -1;
        }
        return textId;
    }

    /**
     * Decides the end of a level. In mode 2, no kind-1 actors left gives state 4 and exactly one
     * gives state 3. Otherwise, no living kind-1 actor zeroes the score and gives state 4. No
     * living objective actor, or force, gives state 7 with the panel restarted and the hints
     * cleared.
     */
    private void checkLevelEnd(boolean force) {
        int i;
        boolean noneLeft = true;
        if (gameMode == 2) {
            if ((i = countUnitsOfType(1)) == 0) {
                setState(4);
            } else if (i == 1) {
                setState(3);
            }
            return;
        }
        for (i = 0; i < objects.size(); i++) {
            Actor actor = (Actor) objects.elementAt(i);
            if (actor != null && actor.kind == 1 && actor.health > 0) noneLeft = false;
        }
        if (noneLeft) {
            score = 0;
            setState(4);
            return;
        }
        noneLeft = true;
        for (i = 0; i < objects.size(); i++) {
            Actor actor = (Actor) objects.elementAt(i);
            if (actor != null && actor.objective > 0 && actor.health > 0) noneLeft = false;
        }
        if (noneLeft || force) {
            setState(7);
            panelTimer = -1;
            hintLines = null;
        }
    }

    /**
     * Drops the map and the sprite bank; paint then returns before drawing tiles.
     */
    public final void release() {
        tileMap = null;
        spriteBank = null;
    }
}
