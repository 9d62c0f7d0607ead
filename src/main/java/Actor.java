import javax.microedition.lcdui.Graphics;

/**
 * Everything a level holds, and the shots thrown in it. Positions are 16.16 fixed point in tile
 * units, y up, at the point the actor stands on; velocities are in the same units per 20 ms tick.
 * kind is the level's object type 1..52, or the weapon 100..106 for a shot.
 */
public final class Actor {

    /** Per tick, per tick: a fiftieth of a tile. */
    private static final int GRAVITY = 1311;
    /**
     * About 0.06 tile per tick: 3932 × 50 ticks is close to 3 tiles a second.
     */
    private static final int WALK_SPEED = 3932;
    /**
     * Against GRAVITY a jump rises for about 17 ticks (22938 / 1311), close to three tiles high.
     */
    private static final int JUMP_SPEED = 22938;
    /**
     * Half a tile per tick.
     */
    private static final int THROW_SPEED = 32768;
    /** The sprites and burst radii of the shots of weapons 100..106. */
    private static final int[] SHOT_SPRITES = { 262395, 262397, 262398, 262400, 262401, 262403, 262422 };
    private static final int[] SHOT_RADII = { 3, 2, 3, 4, 2, 5, 3 };
    /**
     * Seeded from the clock, so random() differs from run to run.
     */
    private static int seed = (int) System.currentTimeMillis();

    GameEngine engine;
    public int kind;
    public int flags;
    public int health;
    public int maxHealth;
    public int depth;
    public int objective;
    public int offset;
    public int rangeMin;
    public int rangeMax;
    public int slotIndex;
    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    public int width;
    public int height;
    public int facing = 1;
    public int animState;
    public int moveTimer;
    public int jumpTimer;
    public boolean canAct;
    public Actor target;
    public Actor owner;
    public Actor attached;
    public Actor anchor;
    public Sprite[] animations = new Sprite[2];
    private int[] role;
    private int walking;
    private int age;
    private int fuse;
    private int status;

    public Actor(GameEngine engine, int kind, int x, int y) {
        this.engine = engine;
        this.kind = kind;
        posX = x;
        posY = y;
        // One row a type: flags, health, width and height in 16ths of a tile, depth, then sprite
        // pairs (left, right) for idle, moving, acting and dying.
        int[][] roles = {
            { 0x48, 2000, 12, 20, 5, 196718, 196709, 196726, 196719, 196735, 196738, 196734, 196727 }, // the player's unit
            { 0x4048, 800, 12, 20, 4, 196753, 196746, 196775, 196770, 196787, 196776, 196869, 196876 }, // enemies 2..7
            { 0x4048, 1200, 12, 20, 4, 196861, 196868, 196830, 196842, 196769, 196758, 196829, 196828 },
            { 0x4048, 800, 12, 20, 4, 196850, 196856, 196877, 196883, 196815, 196827, 196960, 196966 },
            { 0x4048, 1000, 12, 20, 4, 196890, 196898, 196902, 196907, 196967, 196977, 196857, 196860 },
            { 0x4048, 1200, 12, 24, 4, 196757, 196754, 196788, 196802, 196945, 196946, 196943, 196944 },
            { 0x4048, 1600, 16, 24, 4, 196803, 196807, 196808, 196814, 196899, 196901, 262404, 262411 },
            { 0, 1, 10, 10, 3, 196947, 196959 }, // the health pack
            { 0, 1, 16, 16, 1, 196978, 196984 }, // props 9..27
            { 0, 1, 16, 16, 1, 196843, 196849 },
            { 0, 1, 16, 16, 1, 196908, 196921 },
            { 0, 1, 16, 16, 1, 196922, 196932 },
            { 0, 1, 16, 16, 1, 196933, 196942 },
            { 0, 1, 16, 16, 1, 196884, 196889 },
            { 0, 1, 16, 16, 1, 262429, 262427 },
            { 0, 1, 16, 16, 1, 196739, 262412 },
            { 0, 1, 16, 16, 1, 262414, 262415 },
            { 0, 1, 16, 16, 1, 262416, 262417 },
            { 0, 1, 16, 16, 1, 262434, 262443 },
            { 0, 1, 16, 16, 1, 262440, 262448 },
            { 0, 1, 16, 16, 1, 262571, 262574 },
            { 0, 1, 16, 16, 1, 262576, 262581 },
            { 0, 1, 16, 16, 1, 262582, 262587 },
            { 0, 1, 16, 16, 1, 262589, 262584 },
            { 0, 1, 16, 16, 1, 262593, 262597 },
            { 0, 1, 16, 16, 1, 262600, 262602 },
            { 0, 1, 16, 16, 1, 262604, 262611 },
            { 0x110, 1500, 32, 32, 2, 262612, 262613 }, // structures 28..37
            { 0x110, 1500, 32, 32, 2, 262615, 262618 },
            { 0x110, 1500, 32, 32, 2, 262619, 262617 },
            { 0x110, 1500, 32, 32, 2, 262503, 262506 },
            { 0x110, 1500, 32, 32, 2, 262509, 262519 },
            { 0x110, 1500, 32, 32, 2, 262511, 262521 },
            { 0x110, 1500, 32, 32, 2, 262452, 262453 },
            { 0x110, 1500, 32, 32, 2, 262456, 262465 },
            { 0x110, 1500, 32, 32, 2, 262469, 262458 },
            { 0x110, 1500, 32, 32, 2, 262539, 262541 },
            { 0, 1, 16, 16, 1, 262535, 262537 }, // props 38..43, 42 carried
            { 0, 1, 16, 16, 1, 262491, 262483 },
            { 0, 1, 16, 16, 1, 262475, 262493 },
            { 0, 1, 16, 16, 1, 262485, 262477 },
            { 0x200100, 1, 8, 8, 6, 262529, 262531 },
            { 0, 1, 16, 16, 1, 262534, 262499 },
            { 0x110, 1500, 32, 32, 2, 262501, 262544 }, // structures 44..46
            { 0x110, 1500, 32, 32, 2, 262553, 262555 },
            { 0x110, 1500, 32, 32, 2, 262558, 262560 },
            { 0x800000, 1, 16, 8, 0, 262546, 262549 }, // anchor
            { 0x200100, 1, 8, 8, 6, 262550, 262551 }, // carried
            { 0x200100, 1, 8, 8, 6, 262552, 262565 },
            { 0x800000, 1, 16, 8, 0, 262566, 262566 }, // anchor
            { 0x200100, 1, 8, 8, 6, 196978, 196978 }, // carried
            { 0x200100, 1, 8, 8, 6, 196984, 196984 }
        };
        // Only kinds 1..52 and 100..106 have a row; any other kind throws when its row or shot
        // sprite is looked up.
        int shot = kind >= 100 ? SHOT_SPRITES[kind - 100] : 0;
        // A shot's row is built here: a 4 by 4 sixteenths box at depth 7, with its sprite as the
        // idle and moving pairs and one shared dying pair for the burst.
        role = kind >= 100 ? new int[] { 0, 1, 4, 4, 7, shot, shot, shot, shot, 0, 0, 196670, 196670 } : roles[kind - 1];
        flags = role[0];
        health = role[1];
        maxHealth = health;
        // Sixteenths of a tile shifted left by 12 give 16.16 tile units: 12 becomes 49152, three
        // quarters of a tile.
        width = role[2] << 12;
        height = role[3] << 12;
        depth = role[4];
        // animState already starts at 0, so the restart flag is what loads the idle pair.
        setAnimState(0, true);
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public int getAge() {
        return age;
    }

    public int getTimer() {
        return moveTimer;
    }

    /**
     * A shot reports its weapon while it flies and 200 while it bursts; others report 0.
     */
    public int getStatus() {
        return kind < 100 ? 0 : status != 0 ? status : kind;
    }

    public static int random() {
        // A linear congruential step; int overflow wraps, and the formula relies on that.
        seed = seed * 1103515245 + 12345;
        // The low bits of such a generator repeat quickly, so they are dropped; the result is
        // 0..16777215 and never negative.
        return seed >>> 8;
    }

    /**
     * Moving and jumping show the moving pair, acting the acting pair and dying the dying pair;
     * other states the idle pair. Without a moving pair the idle pair is shown; without an acting
     * or dying pair, none.
     */
    public void setAnimState(int state, boolean restart) {
        if (state == animState && !restart) return;
        animState = state;
        int at = state == 1 || state == 3 || state == 11 ? 7 : state == 2 ? 9 : state == 5 ? 11 : 5;
        // Rows with only an idle pair are seven long, so moving falls back to idle.
        if (at == 7 && role.length <= at) at = 5;
        // A fresh pair each time, so a side with no sprite draws nothing rather than the previous
        // state's.
        animations = new Sprite[2];
        // State 7 means removed and gets no sprites. Before the bank exists both sides stay empty
        // until advanceTime retries.
        for (int i = 0; i < 2 && at < role.length && state != 7 && engine.spriteBank != null; i++) {
            Sprite sprite = engine.spriteBank.get(role[at + i]);
            // Each actor gets its own copy, so its frame and timing run apart from other actors
            // using the same sprite.
            if (sprite != null) animations[i] = new Sprite(sprite);
        }
    }

    public void advanceTime(int elapsed) {
        age += elapsed;
        // Actors made before the sprites were loaded pick theirs up here.
        if (animations[facing] == null) setAnimState(animState, true);
        for (int i = 0; i < 2; i++) {
            if (animations[i] != null) animations[i].animate(elapsed);
        }
    }

    public void beginTurn() {
        moveTimer = 0;
        jumpTimer = 0;
        walking = 0;
    }

    public void moveLeft() {
        walk(0);
    }

    public void moveRight() {
        walk(1);
    }

    private void walk(int direction) {
        face(direction);
        // Direction 0 gives -1 (left), 1 gives +1.
        walking = direction * 2 - 1;
        if (animState == 0) setAnimState(1, false);
    }

    /**
     * Enemies stay awake (1) when they stop.
     */
    public void stopMoving() {
        walking = 0;
        if (animState == 1 && kind == 1) setAnimState(0, false);
    }

    /**
     * The unit in play turns its aim with it: the current slot's angle is mirrored into the half
     * it now faces.
     */
    public void face(int direction) {
        facing = direction;
        int[] angles = engine.slotAngle;
        // Angles run 0..1023 for a full turn, and over 256 and under 768 counts as the left half.
        // When the aim points away from the new facing it is mirrored: 700 becomes 836 and 200
        // becomes 312. This happens only for kind 1 while it is selected.
        if (engine.selected == this && kind == 1 && (angles[engine.slot] > 256 && angles[engine.slot] < 768) == (direction == 1)) angles[engine.slot] = (1536 - angles[engine.slot]) % 1024;
    }

    public void endJump() {
        walking = 0;
        setAnimState(0, true);
    }

    /**
     * Throws the current weapon at the angle; delay is the fuse in milliseconds.
     */
    public void fire(int delay, int angle) {
        throwShot(engine.slotWeapon[engine.slot], delay, angle);
        engine.consumeAmmo();
    }

    private void throwShot(int weapon, int delay, int angle) {
        // The path starts at the first aim dot, half the aim vector from the actor's middle.
        int reach = angle + 10000;
        Actor shot = new Actor(engine, weapon, posX + (reach * SpriteOps.cos(angle) >> 10) * 15 / 2, posY + height / 2 + (reach * SpriteOps.sin(angle) >> 10) * 15 / 2);
        shot.owner = this;
        shot.fuse = delay;
        // Both parts come from the one speed, so every shot leaves at THROW_SPEED whatever the
        // angle.
        shot.velocityX = THROW_SPEED * SpriteOps.cos(angle) >> 10;
        shot.velocityY = THROW_SPEED * SpriteOps.sin(angle) >> 10;
        // Shots join the level's object list and move along with the other actors.
        engine.objects.addElement(shot);
    }

    /**
     * Health drops; at 0 the actor dies, otherwise it is hurt and flies until it settles. The
     * player's damage to enemies and objectives scores. A hurt kind 7 takes the next turn.
     */
    public void damage(int amount) {
        health -= amount;
        // Scores only while the player's unit is in play, and the whole amount counts even past
        // the remaining health.
        if (engine.selected != null && engine.selected.kind == 1 && ((flags & 0x4000) != 0 || objective > 0)) engine.addScore(amount);
        if (health <= 0) {
            // Health may end below 0. The dying animation plays out, and step then removes the
            // actor.
            setAnimState(5, true);
        } else {
            setAnimState(6, true);
            if (kind == 7) engine.nextSelected = this;
        }
    }

    public void remove() {
        // State 7 is set first, so anything carried by this actor drops, and step ignores it even
        // when it is not in the list.
        animState = 7;
        int index = engine.objects.indexOf(this);
        // The slot is set to null rather than removed, so indices held by loops over the list stay
        // valid; readers must skip nulls.
        if (index >= 0) engine.objects.setElementAt(null, index);
    }

    /**
     * Points inside a tile are solid by its flags: 0x01 whole, 0x08 and 0x10 the lower left and
     * lower right halves, 0x04 and 0x02 the upper right and upper left ones. Outside the map is
     * open.
     */
    private boolean solid(int x, int y) {
        // Rows count up from y = 0, because y points up.
        int col = x >> 16;
        int row = y >> 16;
        // Negative coordinates are tested here, before the shift would floor them into row or
        // column -1.
        if (x < 0 || y < 0 || col >= engine.tileMap[0].length || row >= engine.tileMap.length) return false;
        int tileFlags = engine.tileTypes[engine.tileMap[row][col]][1];
        int inX = x & 0xFFFF;
        int inY = y & 0xFFFF;
        // Diagonals are compared inside the tile: at inX 0x4000 and inY 0x2000 the sum 0x6000 is
        // below 0x10000, so a 0x08 tile is solid there.
        return (tileFlags & 0x01) != 0 || (tileFlags & 0x08) != 0 && inX + inY < 0x10000 || (tileFlags & 0x10) != 0 && inY < inX || (tileFlags & 0x04) != 0 && inX + inY > 0x10000 || (tileFlags & 0x02) != 0 && inY > inX;
    }

    public void step(int elapsed) {
        if (animState == 5) {
            // Without a dying sprite the actor goes at once.
            if (animations[facing] == null || animations[facing].isDone()) remove();
            return;
        }
        if (animState == 7) return;
        // Flag 0x200000 marks a carried object.
        if ((flags & 0x200000) != 0 && owner != null) {
            // Carried objects ride on their carrier, and fall once it is gone.
            if (owner.animState != 7) {
                posX = owner.posX;
                // It rides at the top of its carrier, since posY is the carrier's feet.
                posY = owner.posY + owner.height;
                return;
            }
            // Clearing the flag lets it fall and act as a loose object from now on.
            flags &= ~0x200000;
        }
        // A fuse of 0 or less bursts on the shot's first step.
        if (kind >= 100 && (fuse -= elapsed) <= 0) {
            burst();
            return;
        }
        boolean inTurn = engine.selected == this;
        if (animState == 3) {
            // jumpTimer 0 is the first tick of the jump: the launch speed is set once, then
            // gravity takes over.
            if (jumpTimer == 0) {
                velocityY = JUMP_SPEED;
                velocityX = (facing * 2 - 1) * WALK_SPEED;
            }
            jumpTimer += elapsed;
        } else if (inTurn && walking != 0 && kind == 1) moveTimer += elapsed;
        // Steps of up to half a tile are climbed.
        int x = posX + velocityX + (inTurn ? walking * WALK_SPEED : 0);
        // Only the actor in play walks; velocityX adds knockback and jump drift.
        if (x != posX) {
            // Tests the point just above the feet, rising in sixteenth-tile steps. For a 0x2800
            // step the point at 0x3001 is free, so the actor rises 0x3000. When 0x9000 is reached
            // the rise is too high and the move is refused.
            int climb = 0;
            while (climb <= 0x8000 && solid(x, posY + climb + 1)) climb += 0x1000;
            // A blocked move also loses its horizontal speed.
            if (climb <= 0x8000) {
                posX = x;
                posY += climb;
            } else velocityX = 0;
        }
        velocityY -= GRAVITY;
        int y = posY + velocityY;
        boolean landed = false;
        // On landing the actor is lifted in sixty-fourths of a tile until it is clear, and
        // friction halves its horizontal speed.
        if (velocityY < 0 && solid(posX, y)) {
            while (solid(posX, y)) y += 0x400;
            velocityY = 0;
            velocityX /= 2;
            landed = true;
        } else if (velocityY > 0 && solid(posX, y + height)) {
            // Rising into a ceiling at head height: the actor stays where it was and stops rising.
            y = posY;
            velocityY = 0;
        }
        posY = y;
        // Only the bottom and the sides of the map are edges; above the map is open. Damage equal
        // to the full health brings it to 0 and starts dying.
        if (posY < 0 || posX < 0 || posX >= engine.tileMap[0].length << 16) {
            // Out of the world is death.
            if (kind >= 100) remove();
            else damage(health);
            return;
        }
        // A hurt actor recovers once it lands with under 1/32 tile a tick of drift; enemies
        // (0x4000) come back awake.
        if (landed && animState == 6 && Math.abs(velocityX) < 0x800) setAnimState((flags & 0x4000) != 0 ? 1 : 0, true);
        if (landed && animState == 3) jumpTimer = 5001;
        if (inTurn && engine.state == 13 && kind == 1 && (walking != 0 || animState == 3)) {
            // In state 13 the moving unit strikes the tile column at its front edge, half its
            // width ahead.
            engine.attackTargetAt(this, (posX + (facing * 2 - 1) * (width / 2)) >> 16, posY >> 16, 0, 1);
        }
        // The health pack is used up by the first living kind 1 unit that overlaps it:
        // horizontally within half their two widths, vertically within the unit's height.
        if (kind == 8) {
            for (int i = 0; i < engine.objects.size(); i++) {
                Actor unit = (Actor) engine.objects.elementAt(i);
                if (unit != null && unit.kind == 1 && unit.health > 0 && Math.abs(unit.posX - posX) < (unit.width + width) / 2 && Math.abs(unit.posY - posY) < unit.height) {
                    engine.restoreActor(unit);
                    remove();
                    // Returning after remove uses the pack only once.
                    return;
                }
            }
        }
    }

    private void burst() {
        // SHOT_RADII covers weapons 100..106 only.
        int radius = SHOT_RADII[kind - 100];
        // From now on getStatus reports 200.
        status = 200;
        engine.clearTilesAround(posX, posY, radius);
        engine.pushActorsAway(posX, posY, radius, this);
        // throwShot always sets owner.
        if (owner.kind == 1) engine.indicator.add(posX, posY, 196705);
        // The shot is removed once the burst animation ends.
        setAnimState(5, true);
    }

    /**
     * Kinds 2, 3 and 7 walk to their target and strike it; kind 7 first winds up (10) for a
     * second, then charges (11). True when the turn is over.
     */
    public boolean aiTurn() {
        // Each call stands for one 20 ms tick.
        moveTimer += 20;
        int distance = target.posX - posX;
        // moveTimer counts from beginTurn, so the wind-up lasts until a second into the turn. The
        // charge then walks like kinds 2 and 3.
        if (kind == 7 && animState != 11) {
            stopMoving();
            if (animState != 10) setAnimState(10, true);
            else if (moveTimer > 1000) setAnimState(11, true);
            return false;
        }
        // 0x18000 is a tile and a half; walking gives up 3 seconds into the turn.
        if (Math.abs(distance) > 0x18000 && moveTimer < 3000) {
            walk(distance < 0 ? 0 : 1);
            return false;
        }
        // When time ran out out of reach, the turn ends without a blow.
        stopMoving();
        // The blow bursts in the column beyond the target, out of the striker's own reach.
        if (Math.abs(distance) <= 0x18000) engine.pushActorsAway(target.posX + (distance < 0 ? -0x10000 : 0x10000), target.posY, 1, this);
        setAnimState(1, true);
        return true;
    }

    /**
     * Kinds 4, 5 and 6 turn to their target, walk toward it (when they walk) until timeLimit,
     * then throw a shot with the given fuse. True once the shot is thrown.
     */
    public boolean rangedTurn(int delay, int timeLimit, boolean walks) {
        moveTimer += 20;
        face(target.posX < posX ? 0 : 1);
        if (moveTimer < timeLimit) {
            // Keeps about six tiles (0x60000) from the target.
            if (walks && Math.abs(target.posX - posX) > 0x60000) walk(facing);
            else stopMoving();
            return false;
        }
        stopMoving();
        // The acting animation plays once before the shot leaves; without an acting sprite the
        // shot leaves at once.
        if (animState != 2) {
            setAnimState(2, true);
            return false;
        }
        if (animations[facing] != null && !animations[facing].isDone()) return false;
        // Enemies always throw weapon 101.
        throwShot(101, delay, aim());
        setAnimState(1, true);
        return true;
    }

    /**
     * The angle whose path, tiles aside, passes nearest the target.
     */
    private int aim() {
        int best = 0;
        int bestMiss = Integer.MAX_VALUE;
        // 128 angles 8 apart, each flown for 150 ticks (3 seconds) from the actor's middle with
        // tiles and fuse ignored: 19200 steps a call. The miss is the x plus y distance, and ties
        // keep the lower angle.
        for (int angle = 0; angle < 1024; angle += 8) {
            int x = posX;
            int y = posY + height / 2;
            int speedY = THROW_SPEED * SpriteOps.sin(angle) >> 10;
            for (int tick = 0; tick < 150; tick++) {
                x += THROW_SPEED * SpriteOps.cos(angle) >> 10;
                speedY -= GRAVITY;
                y += speedY;
                int miss = Math.abs(x - target.posX) + Math.abs(y - target.posY);
                if (miss < bestMiss) {
                    bestMiss = miss;
                    best = angle;
                }
            }
        }
        return best;
    }

    /**
     * An enemy linked to an anchor moves to another free one, and its turn is over.
     */
    public boolean anchoredTurn() {
        // With no free anchor the enemy stays put, and the turn still ends.
        Actor next = engine.findTargetFor(anchor);
        if (next != null) {
            posX = next.posX;
            posY = next.posY;
            anchor = next;
        }
        return true;
    }

    /**
     * The health of actors hit by bursts shows over them while the player plays, and an arrow
     * over the actor in play.
     */
    public void draw(Graphics graphics, boolean selected, boolean showAll) {
        int x = engine.toScreenX(posX);
        int y = engine.toScreenY(posY);
        int top = engine.toScreenY(posY + height);
        if (animations[facing] != null) animations[facing].draw(graphics, x, y);
        // Only actors with flag 0x08 or 0x10, units and structures, have a bar.
        if ((flags & 0x18) != 0 && health > 0 && (showAll || selected)) {
            graphics.setColor(0);
            graphics.fillRect(x - 8, top - 5, 16, 3);
            graphics.setColor((flags & 0x4000) != 0 ? 0xFF0000 : 0x00FF00);
            // The width is in pixels: 800 of 2000 health fills 6 of 16.
            graphics.fillRect(x - 8, top - 5, 16 * health / maxHealth, 3);
        }
        // The arrow sits just above the bar.
        if (selected) engine.spriteBank.get(196668).draw(graphics, x, top - 6);
    }
}
