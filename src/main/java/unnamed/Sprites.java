/*
 * Reads a sprite set from a binary stream: a frame count and default size, header chunks, then one
 * record per frame with an optional offset, its own chunks and, where present, image data rebuilt
 * into PNG bytes for Image.createImage. Without tileSize each frame has its own image; with
 * tileSize only frame 0 carries a sheet, and frames are cut from it by grid position, either when
 * drawn or, when merge is set, once in the constructor, which then clears tileSize. Public methods
 * take 1-based frame numbers, where a negative number means mirrored and 0 means none. Each bounds
 * array holds x offset, y offset, width and height.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprites {
    
    private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
    
    private static final byte[] PNG_TRAILER;
    static {
        PNG_TRAILER = new byte[12];
        PNG_TRAILER[4] = 'I';
        PNG_TRAILER[5] = 'E';
        PNG_TRAILER[6] = 'N';
        PNG_TRAILER[7] = 'D';
        PNG_TRAILER[8] = (byte) 0xAE;
        PNG_TRAILER[9] = (byte) 0x42;
        PNG_TRAILER[10] = (byte) 0x60;
        PNG_TRAILER[11] = (byte) 0x82;
    }
    
    public Image[] frames = null;
    /**
     * Slots 0 and 1 stay 0 and slots 2 and 3 hold the default width and height; getBounds returns
     * this array for frames without their own bounds.
     */
    public short[] frameSize = null;
    public short[][] frameBounds = null;
    public short[][] frameAlternates = null;
    public byte[][] frameData = null;
    public byte[] frameTypes = null;
    public short[][] extras = null;
    
    public short[][][] frameTiles = null;
    
    public int frameCount = 0;
    public short[] tileSize = null;
    
    public Sprites(InputStream in, int length) throws IOException {
        // The length argument is not read; the stream format fixes how much is read.
        this.frameCount = GameResources.readUnsignedByte(in);
        this.frameSize = new short[4];
        this.frameSize[2] = (short) GameResources.readUnsignedShort(in);
        this.frameSize[3] = (short) GameResources.readUnsignedShort(in);
        // Read chunks.
        int ch, chunks;
        int len;
        byte type;
        short[] alternateBounds = null;
        byte[] png = null;
        boolean merge = false;
        short[][] tiles;
        short[] alternates;
        short x, y;
        chunks = GameResources.readUnsignedByte(in);
        for (ch = 0; ch < chunks; ch++) {
            // A negative chunk type carries a two-byte length, any other type a one-byte length.
            len = (type = (byte) in.read()) < 0 ? GameResources.readUnsignedShort(in) : GameResources
                    .readUnsignedByte(in);
            switch (type) {
                case -2:
                    // Extra PNG chunk data, inserted into every frame image.
                    png = new byte[len];
                    GameResources.readFully(in, png, 0, png.length);
                    break;
                case 1:
                    // Default alternate rectangle for frames that don't supply their own; like
                    // cases 2, -1 and 3, its bytes are read by the case rather than by len.
                    alternateBounds = new short[] { GameResources.readUnsignedByte(in), GameResources.readUnsignedByte(in),
                            GameResources.readUnsignedByte(in), GameResources.readUnsignedByte(in) };
                    break;
                case 2:
                    this.extras = new short[len / 2][2];
                    for (int i = 0; i < this.extras.length; i++) {
                                this.extras[i][0] = GameResources.readUnsignedByte(in);
                                this.extras[i][1] = GameResources.readUnsignedByte(in);
                            }
                    break;
                case -1:
                    // Record count comes from its own byte; a record length of 0 leaves that entry
                    // null.
                    short recs = GameResources.readUnsignedByte(in);
                    frameTypes = new byte[recs];
                    frameData = new byte[recs][];
                    for (int i = 0; i < recs; i++) {
                        frameTypes[i] = (byte) GameResources.readUnsignedByte(in);
                        short rlen;
                        if ((rlen = GameResources.readUnsignedByte(in)) > 0) {
                            frameData[i] = new byte[rlen];
                            GameResources.readFully(in, frameData[i], 0, frameData[i].length);
                        } else frameData[i] = null;
                    }
                    break;
                case 3:
                    this.tileSize = new short[2];
                    this.tileSize[0] = GameResources.readUnsignedByte(in);
                    this.tileSize[1] = GameResources.readUnsignedByte(in);
                    break;
                case 5:
                    merge = true;
                    break;
                default:
                    GameResources.skipFully(in, len);
                    break;
            }
        }
        // In tile mode without merge, only frame 0 has image data, so one slot is enough.
        this.frames = new Image[this.tileSize != null && !merge ? 1 : this.frameCount];
        Image temp = null;
        int slot;
        int cx = 0;
        int cy = 0;
        this.frameBounds = new short[this.frameCount][];
        for (int i = 0; i < this.frameBounds.length; i++) {
            this.frameBounds[i] = null;
        }
        for (int i = 0; i < this.frameCount; i++) {
            x = GameResources.readUnsignedByte(in);
            y = GameResources.readUnsignedByte(in);
            // A nonzero offset creates a bounds array now; width and height come from chunk 4 or,
            // later, from the decoded image.
            if ((x | y) != 0) {
                this.frameBounds[i] = new short[4];
                this.frameBounds[i][0] = x;
                this.frameBounds[i][1] = y;
            }
            alternates = null;
            chunks = GameResources.readUnsignedByte(in);
            for (ch = 0; ch < chunks; ch++) {
                len = (type = (byte) in.read()) < 0 ? GameResources.readUnsignedShort(in) : GameResources
                        .readUnsignedByte(in);
                switch (type) {
                    case 1:
                        alternates = new short[] { GameResources.readUnsignedByte(in), GameResources.readUnsignedByte(in),
                                GameResources.readUnsignedByte(in), GameResources.readUnsignedByte(in) };
                        break;
                    case 2:
                        tiles = new short[len / 2][2];
                        for (int j = 0; j < tiles.length; j++) {
                            tiles[j][0] = GameResources.readUnsignedByte(in);
                            tiles[j][1] = GameResources.readUnsignedByte(in);
                        }
                        if (this.frameTiles == null) {
                            this.frameTiles = new short[this.frameCount][][];
                            for (int j = 0; j < this.frameTiles.length; j++) {
                                        this.frameTiles[j] = null;
                                    }
                        }
                        this.frameTiles[i] = tiles;
                        break;
                    case 4:
                        x = GameResources.readUnsignedByte(in);
                        y = GameResources.readUnsignedByte(in);
                        if (this.frameBounds[i] == null) {
                            this.frameBounds[i] = new short[4];
                            this.frameBounds[i][2] = x;
                            this.frameBounds[i][3] = y;
                        } else {
                            this.frameBounds[i][2] = x;
                            this.frameBounds[i][3] = y;
                        }
                        break;
                    default:
                        GameResources.skipFully(in, len);
                        break;
                }
            }
            // A frame's own alternate rectangle wins over the header default; frameAlternates is
            // created only when some frame needs an entry.
            if (alternates != null || alternateBounds != null) {
                if (this.frameAlternates == null) {
                    frameAlternates = new short[this.frameCount][];
                    for (int j = 0; j < this.frameCount; j++) {
                        this.frameAlternates[j] = null;
                    }
                }
                this.frameAlternates[i] = alternates != null ? alternates : alternateBounds;
            }
            // Image data follows each frame's record without tileSize, and only frame 0's record
            // in tile mode.
            if (this.tileSize == null || i == 0) {
                // Rebuild a full PNG: signature, the 25-byte header chunk, the shared extra data, the rest, and the IEND trailer.
                int ilen;
                // ilen counts the 25 header bytes plus the rest. With ilen 100 and no extra chunk,
                // the buffer is 120 bytes: header at 8 to 32, the rest at 33 to 107, trailer at
                // 108 to 119.
                byte[] pngData = new byte[(ilen = GameResources.readInt(in)) + PNG_SIGNATURE.length + PNG_TRAILER.length
                        + (png != null ? png.length : 0)];
                System.arraycopy(PNG_SIGNATURE, slot = 0, pngData, 0, PNG_SIGNATURE.length);
                slot += PNG_SIGNATURE.length;
                GameResources.readFully(in, pngData, slot, 25);
                slot += 25;
                if (png != null) {
                    System.arraycopy(png, 0, pngData, slot, png.length);
                    slot += png.length;
                }
                GameResources.readFully(in, pngData, slot, ilen - 25);
                System.arraycopy(PNG_TRAILER, 0, pngData, slot += ilen - 25, PNG_TRAILER.length);
                this.frames[i] = Image.createImage(pngData, 0, pngData.length);
                // Without tileSize, a frame that has an offset or differs from frameSize records
                // its real image size as its bounds, replacing any chunk-4 size.
                if (this.tileSize == null && (this.frameBounds[i] != null || this.frames[i].getWidth() != this.frameSize[2]
                        || this.frames[i].getHeight() != this.frameSize[3])) {
                    if (this.frameBounds[i] == null) {
                        this.frameBounds[i] = new short[4];
                        this.frameBounds[i][2] = (short) this.frames[i].getWidth();
                        this.frameBounds[i][3] = (short) this.frames[i].getHeight();
                    } else {
                        this.frameBounds[i][2] = (short) this.frames[i].getWidth();
                        this.frameBounds[i][3] = (short) this.frames[i].getHeight();
                    }
                }
            }
        }
        if (this.tileSize != null && merge) {
            temp = this.frames[0];
            for (int i = 0; i < this.frameCount; i++) {
                // Example: a 64-pixel sheet with 16-pixel tiles has 4 columns, so frame 5 is cut
                // from (16,16); a frame without its own bounds is cut at frameSize.
                slot = temp.getWidth() / this.tileSize[0];
                cx = i % slot * this.tileSize[0];
                cy = i / slot * this.tileSize[1];
                // getBounds takes a 1-based frame, hence i + 1; clearing tileSize afterward sends
                // drawFrame down the per-frame image path.
                this.frames[i] = Image.createImage(temp, cx, cy, getBounds(i + 1)[2],
                        getBounds(i + 1)[3], 0);
            }
            this.tileSize = null;
        }
    }
    
    /**
     * Frame numbers are 1-based and may be negative for mirrored frames; 0 means no frame and
     * returns the shared emptyBounds.
     */
    public final short[] getBounds(int anim) {
        if (anim != 0) {
            // The array is returned itself, not copied, so a caller writing into it changes that
            // frame's bounds for every later draw.
            if (anim < 0) anim = -anim;
            anim -= 1;
            return this.frameBounds != null && this.frameBounds[anim] != null ? this.frameBounds[anim] : this.frameSize;
        }
        return GameScreen.emptyBounds;
    }
    
    /**
     * Frame 0 gives emptyBounds; otherwise it returns the frame's alternate rectangle, or its
     * ordinary bounds when it has none.
     */
    public final short[] getAlternateBounds(int anim) {
        short[] rect = GameScreen.emptyBounds;
        if (anim != 0) {
            int f = anim;
            if (anim < 0) f = -f;
            f -= 1;
            if (this.frameAlternates != null && this.frameAlternates[f] != null) rect = this.frameAlternates[f];
            else rect = getBounds(anim);
        }
        return rect;
    }
    
    public final short[][] getTileRects(int frame) {
        // frameTiles exists only if some frame had a chunk of type 2, and an entry is null for
        // frames without one.
        if (frame != 0) {
            if (frame < 0) frame = -frame;
            frame -= 1;
            return this.frameTiles[frame];
        }
        return null;
    }
    
    /**
     * Draws the frame repeatedly on a grid with frameSize steps, only over the cells that meet the
     * clip. With width 16, x 0 and clip x from -20 to 20, lc is -35/16 = -2 and rc is 19/16 = 1,
     * so columns -2 to 1 cover -32 to 32.
     */
    public final void drawTiled(Graphics g, int x, int y, int frame, boolean flip, int columns, int rows) {
        GameScreen.getInstance();
        int lx, rx, ty, by, lc, rc, tr, br;
        rx = (lx = g.getClipX() - x) + g.getClipWidth();
        by = (ty = g.getClipY() - y) + g.getClipHeight();
        // The left column is rounded toward minus infinity for positive lx; a positive columns
        // limits the columns to 0..columns-1, and a negative one to columns..-1.
        lc = (lx - (this.frameSize[2] - 1)) / this.frameSize[2];
        rc = (rx - 1) / this.frameSize[2];
        // A positive columns keeps only columns 0 to columns-1 to the right of x; a negative one
        // keeps columns to -1 to the left; 0 leaves the range open. Rows work the same way below.
        if (columns > 0) {
            if (lc < 0) lc = 0;
            if (rc > columns - 1) rc = columns - 1;
        } else if (columns < 0) {
            if (lc < columns) lc = columns;
            if (rc > -1) rc = -1;
        }
        tr = (ty - (this.frameSize[3] - 1)) / this.frameSize[3];
        br = (by - 1) / this.frameSize[3];
        if (rows > 0) {
            if (tr < 0) tr = 0;
            if (br > rows - 1) br = rows - 1;
        } else if (rows < 0) {
            if (tr < rows) tr = rows;
            if (br > -1) br = -1;
        }
        for (int row = tr; row <= br; row++) {
            for (int column = lc; column <= rc; column++) {
                drawFrame(g, x + column * this.frameSize[2], y + row * this.frameSize[3], frame, flip);
            }
        }
    }
    
    /**
     * A negative frame flips the flip argument, so -n with flip true draws unmirrored. Transform 2
     * is the MIDP mirror transform and anchor 0 is treated as top-left. Mirroring moves the image
     * so the offset is measured from the right edge: frame width 32, offset 4 and width 20 give x
     * + 8.
     */
    public final void drawFrame(Graphics g, int x, int y, int frame, boolean flip) {
        if (frame != 0) {
            int f;
            short[] offs = getBounds(frame);
            if (frame < 0) {
                flip = !flip;
                f = -frame - 1;
            } else f = frame - 1;
            if (this.tileSize == null) {
                if (flip) {
                    g.drawRegion(this.frames[f], 0, 0, offs[2], offs[3], 2,
                            x + (this.frameSize[2] - (offs[0] + offs[2])), y
                                    + offs[1], 0);
                } else {
                    g.drawImage(this.frames[f], x + offs[0], y + offs[1], 0);
                }
            } else {
                // Tile mode cuts the frame from the sheet by grid position: with a 64-pixel sheet
                // and 16-pixel tiles there are 4 columns, so frame 6 (f = 5) comes from (16,16).
                int tw = this.frames[0].getWidth() / this.tileSize[0];
                int rx = f % tw * this.tileSize[0];
                int ry = f / tw * this.tileSize[1];
                int trans = 0;
                int dx;
                if (flip) {
                    dx = x + (this.frameSize[2] - (offs[0] + offs[2]));
                    trans = 2;
                } else {
                    dx = x + offs[0];
                }
                g.drawRegion(this.frames[0], rx, ry, offs[2], offs[3], trans, dx, y + offs[1],
                        0);
            }
        }
    }
    
}
