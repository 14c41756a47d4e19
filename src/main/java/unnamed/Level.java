/*
 * Loads a level from a stream of tile, entity, ladder and solid-rectangle records, then runs it
 * each frame: it steps and depth-sorts its entity list, moves short-lived particles, floating
 * numbers and a field of swaying falling sprites, and paints them over a slower background layer.
 * Entities query it through findPlatform, findLadder, findPlatformBelow and moveWithCollision,
 * which check against the ladder rows, the loaded solid rectangles and the solids registered with
 * addSolid. The shared sheets and tile size are static and filled by loadLevelData, which has to
 * run before any Level is built. Entity, ladder and solid positions are kept in GameScreen.toPixel
 * units, and drawing converts them back with toTile.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Its inherited sheet is the tile sheet in levelData[0], and that sheet's frameCount decides which
 * cell codes are tiles.
 */
public final class Level
extends Sprite {
    /**
     * Parallel arrays with one entry per tile cell: the type, and the position in screen units
     * relative to the level, with yOffset already added.
     */
    private byte[] tileTypes = null;
    private int[] tileX = null;
    private int[] tileY = null;
    private int width = 0;
    private int height = 0;
    /**
     * Both are counted down by one per update and stop at zero.
     */
    public int shakeTimer = 0;
    public int flashTimer = 0;
    /**
     * Entities in the level, re-sorted by ascending getDepth on each update and painted in that
     * order.
     */
    public Vector sprites = null;
    public Vector spawnQueue = new Vector();
    public Vector debris = new Vector();
    /**
     * Snapshot buffer reused by update, replaced only when the list outgrows it.
     */
    private Entity[] activeSprites = null;
    /**
     * Number of loaded entities carrying flag 0x2000000, counted once in the constructor.
     */
    public int solidCount = 0;
    public int pendingIndex = 0;
    /**
     * Each row is {left, y, right} in toPixel units, with y at the middle of the tile row;
     * findLadder gives correct results only when rows are ordered by y.
     */
    private int[][] ladders = null;
    /**
     * Solids added with addSolid, whose getRect serves findPlatform as extra platforms.
     */
    private Vector extraSprites = new Vector();
    /**
     * Each row is {left, top, right, bottom} in toPixel units, with the top raised by half a tile.
     */
    private int[][] solidRects = null;
    private Sprite background = null;
    private static boolean loaded;
    /**
     * Slot 0 holds the tile sheet and slot 1 the background; slot 2 is only ever cleared.
     */
    private static final Sprites[] levelData = new Sprites[3];
    /**
     * Size of one tile, taken from frameSize[2] and [3] of the tile sheet, and zero until
     * loadLevelData runs, which would collapse every loaded position to zero.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Pool of 30 particles: particleAlive marks the used slots, and the other arrays hold
     * position, velocity and remaining life.
     */
    private boolean[] particleAlive = new boolean[30];
    private int[] particleX = new int[30];
    private int[] particleY = new int[30];
    private int[] particleVX = new int[30];
    private int[] particleVY = new int[30];
    private int[] particleLife = new int[30];
    /**
     * Ring of 5 floating numbers, where flashIndex is the next slot to overwrite.
     */
    private int[] flashTimers = new int[5];
    private int[] flashX = new int[5];
    private int[] flashY = new int[5];
    private int[] flashKind = new int[5];
    private int flashIndex = 0;
    /**
     * Indexed by falling kind 0 or 1: sway period in ticks, sideways acceleration per tick, and
     * fall speed per tick.
     */
    private static final int[] SWAY_PERIODS = new int[]{30, 40};
    private static final int[] SWAY_ACCEL = new int[]{60, 60};
    private static final int[] FALL_SPEEDS = new int[]{400, 800};
    /**
     * Thirty falling sprites, each with a kind, a position, a sideways speed and a tick counter
     * for its sway phase.
     */
    private int[] fallingKind = new int[30];
    private int[] fallingX = new int[30];
    private int[] fallingY = new int[30];
    private int[] fallingVX = new int[30];
    private int[] fallingTick = new int[30];

    /**
     * Reads in order the width and height in tiles, the cell count, the three-byte cells, the
     * ladders and then the solid rectangles.
     */
    public Level(InputStream inputStream, byte entityBank) throws IOException {
        super(levelData[0]);
        int tileCount = 0;
        int entityCount = 0;
        int yOffset = 0;
        GameScreen gameScreen = GameScreen.getInstance();
        // Example: 20 columns with 16-pixel tiles give a width of 320.
        this.width = (short)(GameResources.readUnsignedByte(inputStream) * tileWidth);
        this.height = (short)(GameResources.readUnsignedByte(inputStream) * tileHeight);
        // A level shorter than the view is padded at the top. With height 160 and viewHeight 208,
        // yOffset is 48, so everything shifts down by 48 and the height becomes 208.
        if (this.height < gameScreen.viewHeight) {
            yOffset = gameScreen.viewHeight - this.height;
            this.height = gameScreen.viewHeight;
        }
        int cellCount = GameResources.readUnsignedShort(inputStream);
        // Loads the entity bank on demand, showing a message during loading and clearing it
        // afterwards.
        if (!Entity.isLoaded(entityBank)) {
            gameScreen.showMessage(-1, 0, 1, GameResources.strings[18], true);
            Entity.load(entityBank, new GameResources(), true);
            gameScreen.showMessage(-1, 0, 1, null, true);
        }
        // each cell is three bytes: type, column, row
        byte[] cells = new byte[cellCount * 3];
        GameResources.readFully(inputStream, cells, 0, cells.length);
        // The first pass only counts, so the arrays can be sized exactly; the type byte is
        // compared, signed, against the tile sheet's frameCount.
        for (int i = 0; i < cells.length; i += 3) {
            if (cells[i] < this.sheet.frameCount) {
                ++tileCount;
                continue;
            }
            // Codes that are neither tiles nor known entity kinds are skipped in both passes.
            if (cells[i] == 32 || Entity.kindOf(cells[i]) < 0) continue;
            ++entityCount;
        }
        this.tileTypes = new byte[tileCount];
        this.tileX = new int[tileCount];
        this.tileY = new int[tileCount];
        this.sprites = new Vector(entityCount);
        // Reused as the write index for the second pass.
        tileCount = 0;
        for (int i = 0; i < cells.length; i += 3) {
            if (cells[i] < this.sheet.frameCount) {
                this.tileTypes[tileCount] = cells[i];
                this.tileX[tileCount] = GameResources.toUnsigned(cells[i + 1]) * tileWidth;
                this.tileY[tileCount] = GameResources.toUnsigned(cells[i + 2]) * tileHeight + yOffset;
                ++tileCount;
                continue;
            }
            if (Entity.kindOf(cells[i]) < 0) continue;
            // Code 32 places the existing player from PlayScreen rather than a new entity. It is
            // left out of the count above, which only sets the Vector's initial capacity.
            Entity entity = cells[i] == 32 ? PlayScreen.getInstance().player : Entity.fromTile(cells[i]);
            // Every placed entity, the reused player included, is reset before it is positioned.
            entity.reset();
            entity.x = GameScreen.toPixel(GameResources.toUnsigned(cells[i + 1]) * tileWidth);
            entity.y = GameScreen.toPixel(GameResources.toUnsigned(cells[i + 2]) * tileHeight + yOffset);
            this.sprites.addElement(entity);
            if (entity.hasFlags(0x2000000)) {
                ++this.solidCount;
            }
            if (entity.kind != 32) continue;
            // For kind 32, flag 4 is set when the entity's centre lies right of the level's
            // centre, and cleared otherwise.
            entity.setFlag(4, entity.getCenterX() > this.getCenterX());
        }
        // Up to 255 ladder rows follow, each three bytes: column, row and length in tiles.
        short count = GameResources.readUnsignedByte(inputStream);
        this.ladders = new int[count][3];
        for (int i = 0; i < count; ++i) {
            this.ladders[i][0] = GameScreen.toPixel(GameResources.readUnsignedByte(inputStream) * tileWidth);
            this.ladders[i][1] = GameScreen.toPixel(GameResources.readUnsignedByte(inputStream) * tileHeight + yOffset + tileHeight / 2);
            this.ladders[i][2] = this.ladders[i][0] + GameScreen.toPixel(GameResources.readUnsignedByte(inputStream) * tileWidth);
        }
        // Then up to 255 solid rectangles follow, each four bytes: column, row, width and height
        // in tiles.
        count = GameResources.readUnsignedByte(inputStream);
        this.solidRects = new int[count][4];
        for (int i = 0; i < count; ++i) {
            this.solidRects[i][0] = GameScreen.toPixel(GameResources.readUnsignedByte(inputStream) * tileWidth);
            this.solidRects[i][1] = GameScreen.toPixel(GameResources.readUnsignedByte(inputStream) * tileHeight + yOffset);
            this.solidRects[i][2] = this.solidRects[i][0] + GameScreen.toPixel(GameResources.readUnsignedByte(inputStream) * tileWidth);
            this.solidRects[i][3] = this.solidRects[i][1] + GameScreen.toPixel(GameResources.readUnsignedByte(inputStream) * tileHeight);
            // The top is lifted by half a tile after the bottom was computed, so the rectangle
            // grows upward by that amount.
            this.solidRects[i][1] -= GameScreen.toPixel(tileHeight >> 1);
        }
        // The background bottom is the view height when the level fits, otherwise the rounded-up
        // midpoint; viewHeight 208 and height 400 give (208+400+1)/2 = 304.
        int backgroundBottom = gameScreen.viewHeight >= this.height ? gameScreen.viewHeight : (gameScreen.viewHeight + this.height + 1) / 2;
        this.background = new Sprite(levelData[1]);
        this.background.setFlag(1, true);
        int backgroundY = backgroundBottom - this.background.getHeight();
        this.background.scaleX = 0;
        this.background.y = GameScreen.toPixel(backgroundY);
        // Slots 0 to 10 get kind 1 and slots 11 to 29 get kind 0, each placed at a random spot in
        // the level.
        for (int i = 0; i < this.fallingKind.length; ++i) {
            int kind = i > 10 ? 0 : 1;
            this.fallingKind[i] = kind;
            this.fallingX[i] = GameScreen.randomInt(0, this.getScaledWidth());
            this.fallingY[i] = GameScreen.randomInt(0, this.getScaledHeight());
            this.fallingVX[i] = 0;
            this.fallingTick[i] = 0;
            // Advances each sprite by a random number of ticks, up to two sway periods, so their
            // phases already differ at the start.
            int steps = GameScreen.randomInt(0, SWAY_PERIODS[this.fallingKind[i]] << 1);
            for (int step = 0; step < steps; ++step) {
                this.updateFalling(i);
            }
        }
        // Entities are attached only after the whole list is built.
        int spriteCount = this.sprites.size();
        for (int i = 0; i < spriteCount; ++i) {
            ((Entity)this.sprites.elementAt(i)).attachTo(this);
        }
    }

    /**
     * Returns the first entity of the given kind. With after set, the search starts just past that
     * entity, so repeated calls walk through every match; if after is not in the list, the result
     * is null.
     */
    public final Entity findSprite(int kind, Entity after) {
        int count = this.sprites.size();
        for (int i = 0; i < count; ++i) {
            Entity entity = (Entity)this.sprites.elementAt(i);
            if (after != null) {
                if (entity != after) continue;
                after = null;
                continue;
            }
            if (entity.kind != kind) continue;
            return entity;
        }
        return null;
    }

    /**
     * Fills slots 0 and 1 from /Level.pak, takes the tile size from the tile sheet's frame size,
     * then unloads the pack.
     */
    public static final void loadLevelData() throws IOException {
        if (!Level.loaded) {
            GameResources gameResources = new GameResources();
            gameResources.load("/Level.pak", true);
            Level.levelData[0] = gameResources.getSprite(0);
            tileWidth = Level.levelData[0].frameSize[2];
            tileHeight = Level.levelData[0].frameSize[3];
            Level.levelData[1] = gameResources.getSprite(1);
            gameResources.unload();
            Level.loaded = false;
        }
    }

    public static final void clearLevelData() {
        for (int i = 0; i < levelData.length; ++i) {
            Level.levelData[i] = null;
        }
        Level.loaded = false;
    }

    /**
     * Draws each tile whose bounds at the offset position pass GameScreen.hitBox; the frame drawn
     * is the stored type plus one.
     */
    public final void drawFrame(Graphics graphics, int x, int y, int frame, boolean mirrored) {
        GameScreen gameScreen = GameScreen.getInstance();
        for (int i = 0; i < this.tileTypes.length; ++i) {
            int tile = this.tileTypes[i] + 1;
            short[] bounds = this.sheet.getBounds(tile);
            int tileScreenX = x + this.tileX[i];
            int tileScreenY = y + this.tileY[i];
            if (!gameScreen.hitBox(tileScreenX, tileScreenY, bounds)) continue;
            this.sheet.drawFrame(graphics, tileScreenX, tileScreenY, tile, false);
        }
    }

    /**
     * Per-frame step in this order: timers, particles, entities, debris, floating numbers, depth
     * sort, then falling sprites.
     */
    public final void update() {
        super.update();
        if (this.shakeTimer > 0) {
            --this.shakeTimer;
        }
        if (this.flashTimer > 0) {
            --this.flashTimer;
        }
        this.updateParticles();
        int count = this.sprites.size();
        if (this.activeSprites == null || this.activeSprites.length < count) {
            this.activeSprites = new Entity[count];
        }
        // Entities are updated from a snapshot, so changes to sprites during an update do not
        // shift the loop; every entity in the list at this point gets exactly one update.
        this.sprites.copyInto(this.activeSprites);
        for (int i = 0; i < count; ++i) {
            this.activeSprites[i].update();
        }
        // Slots past the current count are cleared so the buffer keeps no stale references.
        for (int i = count; i < this.activeSprites.length; ++i) {
            this.activeSprites[i] = null;
        }
        count = this.debris.size();
        for (int i = 0; i < count; ++i) {
            Entity entity = (Entity)this.debris.elementAt(i);
            // Each debris entity gains 200 in speedX and loses 800 in speedY before its own
            // update.
            entity.speedX = entity.speedX + 200;
            entity.speedY = entity.speedY - 800;
            entity.update();
        }
        for (int i = 0; i < 5; ++i) {
            if (this.flashTimers[i] <= 0) continue;
            --this.flashTimers[i];
            // Floating numbers rise by one unit per frame while their timer runs.
            --this.flashY[i];
        }
        // keep sprites ordered by depth (insertion sort)
        count = this.sprites.size();
        // Equal depths keep their order, because an entity moves only past neighbours with
        // strictly greater depth. Example: depths 3,1,2 become 1,3,2 and then 1,2,3.
        for (int i = 1; i < count; ++i) {
            Entity entity = (Entity)this.sprites.elementAt(i);
            int depth = entity.getDepth();
            int target = i - 1;
            while (target >= 0 && depth < ((Entity)this.sprites.elementAt(target)).getDepth()) {
                --target;
            }
            if (++target >= i) continue;
            this.sprites.removeElementAt(i);
            this.sprites.insertElementAt(entity, target);
        }
        for (int i = 0; i < this.fallingX.length; ++i) {
            this.updateFalling(i);
        }
    }

    /**
     * Paints back to front: the fill colour, the background, the inherited Sprite paint, entities
     * in depth order, particles, floating numbers and falling sprites.
     */
    public final void paintBackground(Graphics graphics) {
        GameScreen gameScreen = GameScreen.getInstance();
        gameScreen.fillScreen(graphics, 9756407);
        // The background is offset by half of the screen's tileLeft and tileTop; the translation
        // is undone before anything else is drawn.
        int offsetX = (gameScreen.tileLeft + 1) / 2;
        int offsetY = (gameScreen.tileTop + 1) / 2;
        graphics.translate(offsetX, offsetY);
        this.background.paint(graphics);
        graphics.translate(-offsetX, -offsetY);
        super.paint(graphics);
        int count = this.sprites.size();
        for (int i = 0; i < count; ++i) {
            ((Entity)this.sprites.elementAt(i)).paint(graphics);
        }
        for (int i = 0; i < this.particleAlive.length; ++i) {
            if (!this.particleAlive[i]) continue;
            // The particle's grey level follows its remaining life, capped at 255: life 400 draws
            // white and life 128 draws 0x808080.
            int level = this.particleLife[i] > 255 ? 255 : this.particleLife[i];
            graphics.setColor(level | level << 8 | level << 16);
            graphics.fillRect(GameScreen.toTile(this.particleX[i]), GameScreen.toTile(this.particleY[i]), 2, 2);
        }
        PlayScreen playScreen = PlayScreen.getInstance();
        // Floating numbers are drawn only when a PlayScreen instance exists.
        if (playScreen != null) {
            for (int i = 0; i < 5; ++i) {
                if (this.flashTimers[i] <= 0) continue;
                playScreen.drawNumber(graphics, this.flashKind[i], this.flashX[i], this.flashY[i], false);
            }
        }
        for (int i = 0; i < this.fallingKind.length; ++i) {
            Entity.sheets[19].drawFrame(graphics, GameScreen.toTile(this.fallingX[i]), GameScreen.toTile(this.fallingY[i]), this.fallingKind[i] + 1, false);
        }
    }

    /**
     * Paints only the debris list, which is kept apart from the sprites drawn by paintBackground.
     */
    public final void paintContent(Graphics graphics) {
        int count = this.debris.size();
        for (int i = 0; i < count; ++i) {
            ((Entity)this.debris.elementAt(i)).paint(graphics);
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Level size converted with toPixel, the unit that entity positions use.
     */
    public final int getScaledHeight() {
        return GameScreen.toPixel(this.height);
    }

    public final int getScaledWidth() {
        return GameScreen.toPixel(this.width);
    }

    /**
     * Returns the first ladder whose y lies in [top, bottom] and whose span overlaps [left,
     * right]. The scan stops at the first ladder below bottom and returns the stored row itself.
     */
    public final int[] findLadder(int left, int top, int right, int bottom) {
        for (int i = 0; i < this.ladders.length; ++i) {
            if (this.ladders[i][1] < top) continue;
            if (this.ladders[i][1] > bottom) {
                return null;
            }
            if (this.ladders[i][0] > right || this.ladders[i][2] < left) continue;
            return this.ladders[i];
        }
        return null;
    }

    /**
     * Only an entity that is not moving upward looks for support. Ladders between minY and the
     * entity's bottom are tried first, then solids added with addSolid; the result is whatever
     * entity.platform holds afterwards, which may be null.
     */
    public final int[] findPlatform(Entity entity, int minY) {
        if (entity.speedY >= 0) {
            int[] bounds = new int[4];
            entity.getBounds(bounds);
            if (entity.platform == null) {
                int bottom = bounds[3];
                int[] platform = this.findLadder(bounds[0], minY, bounds[2], bottom);
                if (platform != null) {
                    entity.attachPlatform(platform);
                    return entity.platform;
                }
                int count = this.extraSprites.size();
                for (int i = 0; i < count; ++i) {
                    Entity solid = (Entity)this.extraSprites.elementAt(i);
                    platform = solid.getRect();
                    if (platform[1] < minY || platform[1] > bottom || platform[0] > bounds[2] || platform[2] < bounds[0]) continue;
                    entity.attachPlatform(platform);
                    return entity.platform;
                }
            } else if (entity.platform[0] > bounds[2] || entity.platform[2] < bounds[0]) {
                entity.platform = null;
                ++entity.y;
                this.findPlatform(entity, minY);
            }
        }
        return entity.platform;
    }

    /**
     * Pushes the entity's bounds back inside the limits, then out of every solid rectangle they
     * overlap, and applies the summed shift in one moveBy. Returns true only when a nonzero shift
     * was applied.
     */
    public final boolean moveWithCollision(Entity entity, int minX, int minY, int maxX, int maxY) {
        boolean hit = false;
        int dx = 0;
        int dy = 0;
        int[] bounds = new int[4];
        entity.getBounds(bounds);
        // When a box is larger than the limits, the top limit wins over the bottom and the right
        // limit wins over the left.
        if (bounds[1] < minY) {
            int shift = minY - bounds[1];
            bounds[1] += shift;
            bounds[3] += shift;
            dy += shift;
            hit = true;
        } else if (bounds[3] > maxY) {
            int shift = maxY - bounds[3];
            bounds[1] += shift;
            bounds[3] += shift;
            dy += shift;
            hit = true;
        }
        if (bounds[2] > maxX) {
            int shift = maxX - bounds[2];
            bounds[0] += shift;
            bounds[2] += shift;
            dx += shift;
            hit = true;
        } else if (bounds[0] < minX) {
            int shift = minX - bounds[0];
            bounds[0] += shift;
            bounds[2] += shift;
            dx += shift;
            hit = true;
        }
        // push out of each overlapping solid along the shortest direction that stays inside the limits
        for (int i = 0; i < this.solidRects.length; ++i) {
            if (!GameScreen.rectsOverlap(bounds, this.solidRects[i])) continue;
            hit = true;
            // Each distance is the push needed to clear the solid in that direction, and a push
            // that would cross a limit is ruled out with Integer.MAX_VALUE. Example: a bottom of
            // 105 against a solid top of 100 gives up = 5, allowed if the box top minus 5 is still
            // at least minY.
            int up = Math.abs(bounds[3] - this.solidRects[i][1]);
            if (bounds[1] < minY + up) {
                up = Integer.MAX_VALUE;
            }
            int down = Math.abs(bounds[1] - this.solidRects[i][3]);
            if (bounds[3] > maxY - down) {
                down = Integer.MAX_VALUE;
            }
            int left = Math.abs(bounds[2] - this.solidRects[i][0]);
            if (bounds[0] < minX + left) {
                left = Integer.MAX_VALUE;
            }
            int right = Math.abs(bounds[0] - this.solidRects[i][2]);
            if (bounds[2] > maxX - right) {
                right = Integer.MAX_VALUE;
            }
            // Up is chosen only when it is strictly smaller than the other three. Otherwise down
            // is tried, then right if it is smaller than left, else left, unless every direction
            // was ruled out.
            if (up < down && up < left && up < right) {
                bounds[1] -= up;
                bounds[3] -= up;
                dy -= up;
                continue;
            }
            if (down < left && down < right) {
                bounds[1] += down;
                bounds[3] += down;
                dy += down;
                continue;
            }
            if (right < left) {
                bounds[0] += right;
                bounds[2] += right;
                dx += right;
                continue;
            }
            if (left >= Integer.MAX_VALUE) continue;
            bounds[0] -= left;
            bounds[2] -= left;
            dx -= left;
        }
        // An overlap alone returns false when the pushes cancel out to zero.
        if (hit && (dx != 0 || dy != 0)) {
            entity.moveBy(dx, dy);
            return true;
        }
        return false;
    }

    /**
     * Finds the next ladder below current within [left, right], down to the level bottom, and
     * returns it only when no solid rectangle lies in the gap; a negative findHit result counts as
     * no hit.
     */
    public final int[] findPlatformBelow(int[] current, int left, int right) {
        int below = current[1] + 1;
        int[] ladder = this.findLadder(left, below, right, this.getBottom());
        if (ladder != null) {
            // The search starts one unit below current, so finding current itself throws.
            if (ladder == current) {
                throw new RuntimeException("FUCK! det m\u00e5 den ikke");
            }
            if (GameScreen.findHit(left, below, right, ladder[1] - 1, this.solidRects, 0) < 0) {
                return ladder;
            }
        }
        return null;
    }

    public final void reset() {
        // Flag 1 is set again after the base reset.
        super.reset();
        this.setFlag(1, true);
    }

    public final void addSolid(Entity entity) {
        this.extraSprites.addElement(entity);
    }

    /**
     * Removes a solid and releases every entity standing on it, matching by reference against the
     * array that getRect returns here.
     */
    public final void removeSolid(Entity entity) {
        this.extraSprites.removeElement(entity);
        int[] rect = entity.getRect();
        int count = this.sprites.size();
        for (int i = 0; i < count; ++i) {
            Entity other = (Entity)this.sprites.elementAt(i);
            if (other.platform != rect) continue;
            other.platform = null;
        }
    }

    /**
     * Takes the first free slot of 30 and returns false when all are in use. Vertical speed is
     * centred on -1000, so particles start upward: spreadY 1 gives -1500 to -500.
     */
    public final boolean spawnParticle(int x, int y, int spreadX, int spreadY) {
        for (int i = 0; i < this.particleAlive.length; ++i) {
            if (this.particleAlive[i]) continue;
            this.particleAlive[i] = true;
            this.particleX[i] = x;
            this.particleY[i] = y;
            this.particleVX[i] = GameScreen.randomInt(-500 * spreadX, 500 * spreadX);
            this.particleVY[i] = GameScreen.randomInt(-500 * spreadY - 1000, 500 * spreadY - 1000);
            this.particleLife[i] = 400;
            return true;
        }
        return false;
    }

    /**
     * Each frame, horizontal speed is scaled by 220/256 (about 0.86), vertical speed gets 200 of
     * gravity before the same damping, and life drops by 16. A particle starting at 400 lasts at
     * most 25 frames, fewer if it falls below mapBottom.
     */
    public final void updateParticles() {
        GameScreen gameScreen = GameScreen.getInstance();
        for (int i = 0; i < this.particleAlive.length; ++i) {
            if (!this.particleAlive[i]) continue;
            this.particleVX[i] = this.particleVX[i] * 220 >> 8;
            this.particleVY[i] = (this.particleVY[i] + 200) * 220 >> 8;
            this.particleX[i] = this.particleX[i] + this.particleVX[i];
            this.particleY[i] = this.particleY[i] + this.particleVY[i];
            this.particleLife[i] = this.particleLife[i] - 16;
            if (this.particleLife[i] > 0 && this.particleY[i] <= gameScreen.mapBottom) continue;
            this.particleAlive[i] = false;
        }
    }

    /**
     * Stores a number to float for 50 frames at x, y converted with toTile; once all 5 slots are
     * used, the oldest is overwritten.
     */
    public final void addFlash(int x, int y, int value) {
        if (this.flashIndex == 5) {
            this.flashIndex = 0;
        }
        this.flashTimers[this.flashIndex] = 50;
        this.flashX[this.flashIndex] = GameScreen.toTile(x);
        this.flashY[this.flashIndex] = GameScreen.toTile(y);
        this.flashKind[this.flashIndex] = value;
        ++this.flashIndex;
    }

    /**
     * One tick of a falling sprite: it respawns above the top once it is below the level, then
     * sways, then moves.
     */
    private void updateFalling(int index) {
        if (this.fallingY[index] > this.getScaledHeight()) {
            // It restarts at a random x, one frame width above the top.
            this.fallingX[index] = GameScreen.randomInt(0, this.getScaledWidth());
            this.fallingY[index] = -GameScreen.toPixel(Entity.sheets[19].frameSize[2]);
        }
        // sway left and right over one period
        switch ((this.fallingTick[index] + (SWAY_PERIODS[this.fallingKind[index]] >> 2)) % SWAY_PERIODS[this.fallingKind[index]] / (SWAY_PERIODS[this.fallingKind[index]] >> 1)) {
            // The quotient is always 0 or 1. For period 30, ticks shifted by 7 accelerate left for
            // ticks 0 to 7, right for 8 to 22 and left again from 23, so the sideways speed swings
            // around zero.
            case 0: {
                this.fallingVX[index] = this.fallingVX[index] - SWAY_ACCEL[this.fallingKind[index]];
                break;
            }
            case 1: {
                this.fallingVX[index] = this.fallingVX[index] + SWAY_ACCEL[this.fallingKind[index]];
                break;
            }
        }
        ++this.fallingTick[index];
        this.fallingX[index] = this.fallingX[index] + this.fallingVX[index];
        this.fallingY[index] = this.fallingY[index] + FALL_SPEEDS[this.fallingKind[index]];
    }

    static {
        // Class initialisation starts with all sheets cleared and a zero tile size.
        Level.clearLevelData();
        tileWidth = 0;
        tileHeight = 0;
    }
}
