/*
 * Runs every actor of a level one tick at a time, with the kind fixed at creation choosing its
 * behaviour: the player reads keys, walks, jumps, shoots and collects; monsters patrol; generators
 * spawn monsters; shots fly and freeze; and the ghost homes in. Sheets for all kinds come from one
 * pack into the static sheets array, and create returns an entity only once its sheet is filled.
 * An entity is in play while it sits in its owner level's sprites vector, and setOwner moves it
 * between levels or, given null, out of play. Freezing the last active sprite ends the level
 * through PlayScreen flags that depend on whether a next level file exists.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An actor of a level: the player, monsters, generators, ice cubes, pickups, freeze shots and the
 * time-up ghost. Positions and speeds are fixed point with 9 fraction bits; rectangles are
 * {left, top, right, bottom}.
 */
public final class Entity
extends Sprite {
    private static final String PACK = "/Entity.pak";
    // Sheets by kind. Kinds 0 to 15 share the pickup sheet, whose animation k shows pickup k.
    public static final Sprites[] sheets = new Sprites[35];
    /**
     * Set only by load; isLoaded returns it whatever bank is asked.
     */
    private static boolean allLoaded = false;
    // Stats by index: 0 walking speed, 1 damage dealt on touch, 2 score when beaten, 8 health.
    public static final int[] baseStats = new int[]{400, 10, 50, 0, 0, 0, 0, 0, 100};
    /**
     * Added to speedY on each move while off a platform, up to MAX_FALL; 4000 is about 7.8 whole
     * units per tick.
     */
    private static final int GRAVITY = 200;
    private static final int MAX_FALL = 4000;
    private static final int WALK = 1000;
    /**
     * move adds gravity before moving, so a jump's steps run 3200, 3000 and down to 200, a rise of
     * 27200, about 53 whole units, over 16 ticks.
     */
    private static final int JUMP = 3400;
    /**
     * state is 1 on a shot's first update and the shot is dropped once it passes 25, so it moves
     * at most 26 times, 78000 or about 152 whole units, unless it hits first.
     */
    private static final int SHOT_SPEED = 3000;
    private static final int SHOT_RANGE = 25;
    private static final int SHOT_DAMAGE = 25;
    private static final int GHOST_SPEED = 700;
    /**
     * Ticks between a generator's spawn attempts; the count restarts even when the monster cap
     * blocks the spawn.
     */
    private static final int SPAWN_TICKS = 150;
    private static final int DEAD = 32768;
    private static final int NO_DAMAGE = 0x20000000;
    /**
     * Bits 1 to 15: every pickup kind except 0.
     */
    private static final long PICKUPS = 0xFFFEL;
    /**
     * Touching the ghost (17) or a monster (20) hurts the player.
     */
    private static final long HURTS = 1L << 17 | 1L << 20;
    /**
     * Shots also hit generators (33), which is why the masks are longs.
     */
    private static final long TARGETS = 1L << 17 | 1L << 20 | 1L << 33;

    public int kind;
    public int score = 0;
    public short health = 0;
    public int lives = 0;
    public int[] stats;
    /**
     * hurt sets it, updatePlayer clears it each tick, and a shot stores its target on the player.
     */
    public Entity attacker = null;
    public Level owner = null;
    /**
     * Ticks since reset or since death; update raises it once per tick.
     */
    public int state = 0;
    /**
     * The platform stood on, read as left at 0, top at 1 and right at 2; while it is set, move
     * applies neither gravity nor speedY.
     */
    public int[] platform = null;
    public int speedX = 0;
    public int speedY = 0;
    /**
     * Counts of collected pickups, in slot kind % 4.
     */
    private byte[] inventory = new byte[4];
    /**
     * Reused by every getRect call, so a returned rect changes on the next call.
     */
    private final int[] rect = new int[4];
    private boolean grounded = false;
    /**
     * Set only on debris copies, which move by their speed and skip the rest of update.
     */
    private boolean flying = false;
    /**
     * Player: invulnerable ticks after a hurt (20) or a respawn (40). Generator: ticks toward the
     * next spawn.
     */
    private int timer = 0;
    private int cooldown = 0;
    /**
     * Respawn point, recorded by attachTo.
     */
    private int startX;
    private int startY;

    private Entity(int kind) {
        super(sheets[kind]);
        this.kind = kind;
        this.stats = new int[baseStats.length];
        // The entity gets its own copy, so the changes below leave baseStats untouched.
        System.arraycopy(baseStats, 0, this.stats, 0, baseStats.length);
        PlayScreen game = PlayScreen.getInstance();
        // Health grows by half per difficulty step, like the HUD's reference value.
        for (int i = 0; game != null && i < game.difficulty; ++i) {
            // Integer halves: at difficulty 2, 100 becomes 150 and then 225.
            this.stats[8] += this.stats[8] / 2;
        }
        // A generator gets triple health and four times the score, 200 at base.
        if (kind == 33) {
            this.stats[8] *= 3;
            this.stats[2] *= 4;
        } else if (kind == 32) {
            // The player's health is set to 90 whatever the difficulty, with 2 spare lives.
            this.stats[8] = 90;
            this.lives = 2;
        }
        this.health = (short)this.stats[8];
    }

    public static final Entity create(int kind) {
        if (findIndex(kind) < 0 || sheets[kind] == null) {
            return null;
        }
        return new Entity(kind);
    }

    public static final byte findIndex(int kind) {
        // Kinds accepted: pickups 0 to 15, ghost 17, monster 20, cube 24, player 32, generator 33
        // and shot 34.
        if (kind >= 0 && kind < 16 || kind == 17 || kind == 20 || kind == 24 || kind >= 32 && kind <= 34) {
            return (byte)kind;
        }
        return -1;
    }

    public static final boolean isUsed(byte id) {
        return sheets[id] != null;
    }

    public static final void loadEntry(byte id, GameResources res, boolean progress) throws IOException {
        res.load(PACK, progress);
        // Every kind below 16 gets sprite 0, the shared pickup sheet.
        sheets[id] = res.getSprite(id < 16 ? 0 : id);
    }

    public static final boolean isLoaded(byte bank) {
        return allLoaded;
    }

    /**
     * The pack holds every sheet, so any bank loads them all.
     */
    public static final void load(byte bank, GameResources res, boolean progress) throws IOException {
        res.load(PACK, progress);
        for (int i = 0; i < sheets.length; ++i) {
            // Sheet 19 is loaded as well, although findIndex rejects it.
            if (findIndex(i) >= 0 || i == 19) {
                sheets[i] = res.getSprite(i < 16 ? 0 : i);
            }
        }
        allLoaded = true;
    }

    public static final int kindOf(byte code) {
        // Only the player, monster and generator come from tiles; any other code gives -1, for
        // which create returns null.
        return code == 20 || code == 32 || code == 33 ? code : -1;
    }

    public static final Entity fromTile(byte code) {
        return create(kindOf(code));
    }

    public static final int getCost(int item) {
        // Pickup k, for k from 1 to 15, is worth 10k, so pickup 7 gives 70.
        return item > 0 && item < 16 ? item * 10 : 0;
    }

    public final byte[] getInventory() {
        return this.inventory;
    }

    /**
     * Keeps score, health, lives and inventory.
     */
    public final void reset() {
        super.reset();
        this.setFlag(1, true);
        // 0x100000 marks monsters and 0x200000 with 0x2000000 the generator; the tests find both
        // with the mask 0x300000.
        this.setFlag(0x100000, this.kind == 20);
        this.setFlag(0x200000 | 0x2000000, this.kind == 33);
        this.speedX = 0;
        this.speedY = 0;
        this.platform = null;
        this.state = 0;
        this.attacker = null;
        this.timer = 0;
        if (this.kind < 16) {
            // A pickup shows animation k of the shared sheet.
            this.placeFrame(this.kind, true, false);
        } else if (this.kind == 24) {
            // A cube shows the pickup it holds as its frame.
            this.frameDelay = 0;
        }
    }

    public final void activate() {
        this.setOwner(GameScreen.getInstance().focusTarget);
    }

    public final void setOwner(Level level) {
        // It leaves the old level's vector first, so it is never in two sprites vectors.
        if (this.owner != null) {
            this.owner.sprites.removeElement(this);
        }
        this.owner = level;
        if (level != null) {
            level.sprites.addElement(this);
        }
    }

    /**
     * Unlike setOwner, this does not add the entity to sprites, and it takes the current position
     * as the respawn point.
     */
    public final void attachTo(Level level) {
        this.owner = level;
        this.startX = this.x;
        this.startY = this.y;
    }

    public final void attachPlatform(int[] p) {
        this.platform = p;
        // Lifts or lowers y so the rect's bottom meets the platform top p[1]: a bottom at 5120 on
        // a top at 4608 lowers y by 512.
        this.y += p[1] - this.getRect()[3];
        this.speedY = 0;
    }

    public final int[] getRect() {
        this.getBounds(this.rect);
        return this.rect;
    }

    public final void moveBy(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final int getDepth() {
        // Ranks kinds from 0 for the generator to 5 for the ghost and the shot; pickups and any
        // other kind get 2.
        switch (this.kind) {
            case 33: return 0;
            case 24: return 1;
            case 20: return 3;
            case 32: return 4;
            case 17:
            case 34: return 5;
        }
        return 2;
    }

    public final void update() {
        super.update();
        if (this.flying) {
            this.moveBy(this.speedX, this.speedY);
            return;
        }
        // An entity put into the sprites without an owner joins the level in view.
        if (this.owner == null) {
            this.owner = GameScreen.getInstance().focusTarget;
        }
        ++this.state;
        switch (this.kind) {
            case 32:
                this.updatePlayer();
                break;
            case 20:
                this.updateMonster();
                break;
            case 33:
                // The generator spawns when its count reaches 150, then falls and collides like
                // any body.
                if (++this.timer >= SPAWN_TICKS) {
                    this.spawnMonster();
                }
                this.move();
                break;
            case 34:
                this.updateShot();
                break;
            case 17: {
                Entity player = PlayScreen.getInstance().player;
                // The step is the vector to the player after GameScreen.normalize with
                // GHOST_SPEED; only moveBy is called, so walls and platforms never stop the ghost.
                int[] v = new int[]{player.getCenterX() - this.getCenterX(), player.getCenterY() - this.getCenterY()};
                GameScreen.normalize(v, GHOST_SPEED);
                this.moveBy(v[0], v[1]);
                break;
            }
            default:
                this.move();
        }
    }

    /**
     * One step with gravity: walls and level edges push back, platforms and solids catch a fall.
     * Returns true when a wall or edge stopped the sideways move.
     */
    private boolean move() {
        Level level = this.owner;
        int oldBottom = this.getRect()[3];
        if (this.platform == null) {
            this.speedY = Math.min(this.speedY + GRAVITY, MAX_FALL);
        }
        // On a platform only the sideways move is made.
        this.moveBy(this.speedX, this.platform == null ? this.speedY : 0);
        int movedX = this.x;
        int movedY = this.y;
        level.moveWithCollision(this, 0, 0, level.getScaledWidth(), level.getScaledHeight());
        // Grounded only when collision pushed the entity up; a push down from a ceiling still
        // zeroes speedY but leaves grounded false.
        this.grounded = this.y < movedY;
        if (this.y != movedY) {
            this.speedY = 0;
        }
        if (level.findPlatform(this, oldBottom) != null) {
            // Snaps onto this.platform, not onto the returned value.
            this.attachPlatform(this.platform);
            this.grounded = true;
        }
        // True when collision changed x; monsters turn on it.
        return this.x != movedX;
    }

    private void updatePlayer() {
        GameScreen dash = GameScreen.getInstance();
        PlayScreen game = PlayScreen.getInstance();
        Level level = this.owner;
        this.attacker = null;
        // Drops debris copies that have risen above the top of the screen; walking backwards keeps
        // indexes valid after a removal.
        for (int i = level.debris.size() - 1; i >= 0; --i) {
            Entity copy = (Entity)level.debris.elementAt(i);
            if (copy.y + copy.getScaledHeight() < 0) {
                level.debris.removeElementAt(i);
            }
        }
        this.setFlag(1, !this.hasFlags(DEAD));
        if (this.hasFlags(DEAD)) {
            // hurt resets state to 0, so respawn comes on the 41st update: deaths that leave lives
            // at 1 or 0 respawn, and the one that takes lives to -1 sets FLAG_PLAYER_DIED.
            if (this.state > 40) {
                if (this.lives >= 0) {
                    this.x = this.startX;
                    this.y = this.startY;
                    this.speedY = 0;
                    this.platform = null;
                    this.health = (short)this.stats[8];
                    this.timer = 40;
                    this.setFlag(DEAD, false);
                } else {
                    game.setFlag(PlayScreen.FLAG_PLAYER_DIED, true);
                }
            }
            return;
        }
        int held = dash.keysDownSnapshot;
        int pressed = dash.keysPressedSnapshot;
        this.speedX = 0;
        // Bit 4 is left and 32 right; left wins when both are held, and flag 4 records facing
        // left.
        if ((held & 4) != 0) {
            this.speedX = -WALK;
            this.setFlag(4, true);
        } else if ((held & 32) != 0) {
            this.speedX = WALK;
            this.setFlag(4, false);
        }
        // Jumping needs up pressed this tick and ground contact from the previous move.
        if ((pressed & 2) != 0 && this.grounded) {
            this.speedY = -JUMP;
            this.platform = null;
            game.playSound(0);
        } else if ((pressed & 64) != 0 && this.platform != null) {
            int[] b = this.getRect();
            if (level.findPlatformBelow(this.platform, b[0], b[2]) != null) {
                // One unit below the platform, so the next landing search starts under it.
                this.platform = null;
                ++this.y;
            }
        }
        this.move();
        if (this.timer > 0) {
            --this.timer;
        }
        // Fire is read from held keys, so holding it repeats: cooldown counts 6 down to 0, and the
        // next shot comes 7 ticks after the last.
        if (this.cooldown > 0) {
            --this.cooldown;
        } else if ((held & 256) != 0) {
            this.cooldown = 6;
            // Next to an ice cube, fire breaks the cube instead of shooting.
            Entity cube = this.touching(1L << 24);
            if (cube != null) {
                cube.shatter();
            } else {
                this.shoot();
            }
        }
        Entity other = this.touching(PICKUPS);
        if (other != null) {
            this.collect(other);
        }
        // Last, since a hurt can take the player out of play.
        other = this.touching(HURTS);
        if (other != null) {
            this.hurt(other);
        }
    }

    private void updateMonster() {
        // A stopped monster starts at stats[0], 400 at base, in the direction flag 4 shows.
        int speed = this.stats[0];
        if (this.speedX == 0) {
            this.speedX = this.hasFlags(4) ? -speed : speed;
        }
        boolean turn = this.move();
        if (this.platform != null) {
            int[] b = this.getRect();
            // It also turns before passing either platform edge: with the right edge at 5000, a
            // rect right of 4800 and speed 400, 5200 > 5000 turns it.
            turn |= b[0] + this.speedX < this.platform[0] || b[2] + this.speedX > this.platform[2];
        }
        if (turn) {
            this.speedX = -this.speedX;
            this.setFlag(4, this.speedX < 0);
        }
    }

    private void updateShot() {
        this.moveBy(this.speedX, 0);
        Level level = this.owner;
        Entity target = this.touching(TARGETS);
        if (target != null) {
            PlayScreen.getInstance().player.attacker = target;
            // The ghost absorbs the shot without taking damage.
            if (target.kind != 17) {
                target.damage(SHOT_DAMAGE);
            }
            this.setOwner(null);
        } else if (this.state > SHOT_RANGE || level.moveWithCollision(this, 0, 0, level.getScaledWidth(), level.getScaledHeight())) {
            this.setOwner(null);
        }
    }

    private void spawnMonster() {
        this.timer = 0;
        int count = 0;
        // Counts every monster in the level, however it got there, and spawns only while there are
        // fewer than 3.
        for (Entity e = this.owner.findSprite(20, null); e != null; e = this.owner.findSprite(20, e)) {
            ++count;
        }
        if (count < 3) {
            Entity monster = create(20);
            monster.reset();
            // Bottom centre on the generator's bottom centre.
            monster.alignToSprite(this, Graphics.HCENTER | Graphics.BOTTOM, Graphics.HCENTER | Graphics.BOTTOM, true, true);
            monster.setOwner(this.owner);
        }
    }

    /**
     * The first entity whose kind is in the mask (bit k for kind k) and whose bounds touch this
     * one's, or null.
     */
    private Entity touching(long kinds) {
        int[] me = this.getRect();
        // Scans from the end of sprites, so the match added last is returned.
        for (int i = this.owner.sprites.size() - 1; i >= 0; --i) {
            Entity e = (Entity)this.owner.sprites.elementAt(i);
            // Bit k of the mask selects kind k, e.g. 1L << 24 for cubes.
            if (e != this && (kinds >> e.kind & 1L) != 0 && GameScreen.rectsOverlap(me, e.getRect())) {
                return e;
            }
        }
        return null;
    }

    private void shoot() {
        Entity shot = create(34);
        shot.reset();
        boolean left = this.hasFlags(4);
        shot.setFlag(4, left);
        shot.speedX = left ? -SHOT_SPEED : SHOT_SPEED;
        shot.alignToSprite(this, (left ? Graphics.RIGHT : Graphics.LEFT) | Graphics.VCENTER, (left ? Graphics.LEFT : Graphics.RIGHT) | Graphics.VCENTER, true, true);
        shot.setOwner(this.owner);
        PlayScreen.getInstance().playSound(1);
    }

    private void hurt(Entity by) {
        // Set even during invulnerability.
        this.attacker = by;
        if (this.timer > 0 || this.hasFlags(NO_DAMAGE)) {
            return;
        }
        this.timer = 20;
        // Loses the toucher's stats[1]: 10 per touch at base, so 90 health lasts 9 touches.
        this.health = (short)(this.health - by.stats[1]);
        PlayScreen.getInstance().playSound(6);
        if (this.health <= 0) {
            this.health = 0;
            this.setFlag(DEAD, true);
            // Without an owner until update gives it the focused level again; state restarts for
            // the respawn count.
            this.owner = null;
            this.state = 0;
            --this.lives;
        }
    }

    private void collect(Entity item) {
        GameScreen dash = GameScreen.getInstance();
        Level level = this.owner;
        int value = getCost(item.kind);
        this.score += value;
        level.addFlash(item.x, item.y, value);
        Entity copy = create(item.kind);
        copy.reset();
        copy.flying = true;
        // The copy is kept in screen coordinates, which updatePlayer checks against the top of the
        // screen.
        copy.x = dash.toScreenX(item.x);
        copy.y = dash.toScreenY(item.y);
        level.debris.addElement(copy);
        ++this.inventory[item.kind % 4];
        item.setOwner(null);
        PlayScreen.getInstance().playSound(4);
    }

    /**
     * A freeze shot's hit on a monster or generator; at no health a monster turns into an ice
     * cube and a generator is destroyed.
     */
    private void damage(int amount) {
        this.health = (short)(this.health - amount);
        if (this.health > 0) {
            return;
        }
        PlayScreen game = PlayScreen.getInstance();
        Level level = this.owner;
        // The player scores the victim's stats[2]: 50 for a monster, 200 for a generator at base.
        game.player.score += this.stats[2];
        if (this.kind == 20) {
            Entity cube = create(24);
            cube.reset();
            // The cube's frame is the kind of the pickup that shatter releases.
            cube.frame = (byte)GameScreen.randomInt(1, 15);
            cube.x = this.x;
            cube.y = this.y;
            cube.setOwner(level);
            // Kept as a solid until shatter removes it.
            level.addSolid(cube);
            game.playSound(2);
        } else {
            this.burst(12);
            game.setFlag(PlayScreen.FLAG_POPUP_ANIMATION, true);
        }
        this.setOwner(null);
        if (game.noActiveSprites()) {
            // After the last level there is no next one to load: the game is over.
            String path = "/" + (game.level + 1) + ".lvl";
            // path.getClass() is String.class, so the absolute path resolves from the class path;
            // after level n it looks for (n+1).lvl, and the stream only tests that the file
            // exists.
            InputStream in = path.getClass().getResourceAsStream(path);
            if (in == null) {
                game.setFlag(PlayScreen.FLAG_GAME_OVER | PlayScreen.FLAG_LEVEL_COMPLETE, true);
            } else {
                game.setFlag(PlayScreen.FLAG_AUTOSAVE_PENDING, true);
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void shatter() {
        Level level = this.owner;
        this.burst(6);
        PlayScreen.getInstance().playSound(3);
        Entity item = create(this.frame);
        item.reset();
        item.x = this.x;
        item.y = this.y;
        item.setOwner(level);
        // Leaves the solids before leaving play.
        level.removeSolid(this);
        this.setOwner(null);
    }

    private void burst(int particles) {
        for (int i = 0; i < particles; ++i) {
            this.owner.spawnParticle(this.getCenterX(), this.getCenterY(), 2, 1);
        }
        // The shake is half the particle count: 3 for a cube, 6 for a generator.
        GameScreen.getInstance().shake(particles / 2);
    }
}
