/*
 * Builds every binary file the game loads, using big-endian DataOutputStream writes. Three formats
 * come out: a UTF-16LE string list, packs that index their entries in a table placed ahead of the
 * joined bodies, and level files that list cells, platforms and a fixed trailer. main composes the
 * packs from small helpers: sprite and set turn ImageIO PNGs into sprite-set entries, midi writes
 * one-note files, and level lays out a room. The same files come out on every run, since each
 * level's Random is seeded with its number.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources: the language file, the packs with flat
 * placeholder art and one-note MIDI sounds, and the levels. Run from the project root with
 * "java tools/MakeData.java".
 */
public class MakeData {
    /**
     * Relative to the working directory, so the tool must be run from the project root.
     */
    static final String OUT = "src/main/resources/";

    /**
     * One string per line of language.txt, so each position is the index the game reads;
     * StartupTest expects index 26 to be the story's first sentence. Each "\\n" reaches the file
     * as the two characters backslash and n.
     */
    static final String[] STRINGS = {
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "About", "Version ", "Back", "No", "OK", "Play with sound?", "Exit",
        "You have lost your last life.", "Well done! Every level is cleared.", "High scores",
        "A new high score! Enter your name.", "Level", "Level complete!", "No", "-", "Options",
        "Quit the game?", "Loading...", "Continue", "Select", "Volume", "New game", "Vibration", "Yes",
        "Paused", "An old mirror hangs in the attic.", "One night a cold face looks back out of it.",
        "Creatures of frost pour from the glass.", "They spread through the house, room by room.",
        "Only a freeze gun can stop them.", "Freeze them, break the ice and gather what falls out.",
        "Good luck!", "A platform game for MIDP 2.0 phones.\\n\\nFreeze every monster to clear a level.",
        "On", "Off", "Reset", "Difficulty", "Easy", "Normal", "Hard", "Sound", "Load game", "Save",
        "Game saved", "Are you sure?", "The frost has won this time.", "Try again and clear every level.",
        "Help",
        "Left and right walk, up jumps, down drops through a platform, fire shoots. Fire beside an ice cube breaks it.\\n\\nThis pickup is worth 10 points.",
        "This one is worth nothing.", "This one is worth 30 points.", "This one is worth 20 points.",
        "This one is worth 150 points.", "This one is worth 70 points.", "This one is worth 80 points.",
        "This one is worth 50 points.", "This one is worth 60 points.", "This one is worth 110 points.",
        "This one is worth 120 points.", "This one is worth 90 points.", "This one is worth 100 points.",
        "This one is worth 130 points.", "This one is worth 140 points.", "This one is worth 40 points.",
        "Generators send out monsters. Shoot them until they break.",
        "A level is clear when every monster and generator is gone. Be quick: when the clock is full, a ghost comes for you."
    };

    public static void main(String[] args) throws IOException {
        ByteArrayOutputStream lang = new ByteArrayOutputStream();
        // FF FE is the UTF-16 little-endian byte order mark, matching the encoding used for the
        // text below.
        lang.write(0xFF);
        lang.write(0xFE);
        lang.write(String.join("\n", STRINGS).getBytes("UTF-16LE"));
        write("language.txt", lang.toByteArray());

        pack("Splash.pak", new Entry[] {sprite(1, 120, 30, 0x3050A0), sprite(1, 120, 20, 0x5070C0), sprite(1, 100, 60, 0xA03030)});
        pack("Intro.pak", new Entry[] {sprite(6, 80, 60, 0x806040), sprite(1, 16, 40, 0xE8DCC0)});
        // Menu.pak holds a 30 x 24 room with no entities (seed 0) as a type 0 data entry.
        pack("Menu.pak", new Entry[] {sprite(1, 60, 24, 0x4080C0), new Entry(0, level(0, 30, 24, 0, 0)), sprite(2, 8, 6, 0xFFFFFF), midi(60)});
        Entry health = sprite(2, 12, 12, 0x404040, 0xFF3030);
        pack("Overlay.pak", new Entry[] {sprite(10, 8, 10, 0xFFFFFF), sprite(10, 5, 7, 0xFFFF40), health, clock()});
        Entry[] sfx = new Entry[7];
        for (int i = 0; i < sfx.length; i++) {
            // Seven notes, three semitones apart: 64, 67, ... 82.
            sfx[i] = midi(64 + i * 3);
        }
        pack("Sfx.pak", sfx);
        pack("Level.pak", new Entry[] {tiles(), sprite(1, 64, 100, 0x6FA8C8)});

        // Slot indices become pack ids, so the entity kinds line up with their art; only the eight
        // filled slots are written: 0, 17, 19, 20, 24, 32, 33 and 34.
        Entry[] entities = new Entry[35];
        entities[0] = pickups();
        entities[17] = sprite(1, 16, 16, 0xD0D0E0);
        entities[19] = sprite(2, 4, 4, 0x60A040);
        entities[20] = sprite(1, 16, 16, 0xD02020);
        entities[24] = sprite(15, 16, 16, 0xA0E0FF);
        entities[32] = sprite(1, 14, 20, 0x2040FF);
        entities[33] = sprite(2, 20, 20, 0x802080);
        entities[34] = sprite(1, 8, 4, 0x40FFFF);
        pack("Entity.pak", entities);

        for (int n = 1; n <= 26; n++) {
            // Level n gets 1 + n/3 monsters, and no generators before level 5, then 1 + (n-5)/10;
            // level 5 gets 2 monsters and 1 generator, level 26 gets 9 and 3.
            write(n + ".lvl", level(n, 24, 18, 1 + n / 3, n < 5 ? 0 : 1 + (n - 5) / 10));
        }
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(OUT + name));
        out.write(data);
        out.close();
    }

    /** Null slots are left out. */
    static void pack(String name, Entry[] entries) throws IOException {
        // Table and bodies are gathered apart because the table's size must be written before
        // both.
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        int count = 0;
        for (int id = 0; id < entries.length; id++) {
            if (entries[id] != null) {
                t.writeInt(entries[id].data.length);
                t.writeByte(entries[id].type);
                // The id is the slot index, kept when earlier slots are empty, and is written as
                // one byte, so it must stay below 256.
                t.writeByte(id);
                body.write(entries[id].data);
                count++;
            }
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(OUT + name)));
        // Layout: int table size, short entry count, 6-byte rows (int length, type, id), then the
        // bodies in row order; Entity.pak gets a count of 8 and a 48-byte table.
        out.writeInt(table.size());
        out.writeShort(count);
        table.writeTo(out);
        body.writeTo(out);
        out.close();
    }

    /** A pack entry: type 5 sprite set, 3 MIDI sound, 0 data. */
    static class Entry {
        int type;
        byte[] data;

        Entry(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /** One note of the given pitch, as a format 0 MIDI file. */
    static Entry midi(int note) throws IOException {
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Note-on at velocity 100 at delta 0, note-off 48 ticks (half a quarter) later, then the
        // end-of-track meta event; 12 bytes in all.
        byte[] track = {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        return new Entry(3, b.toByteArray());
    }

    /**
     * Fills the whole image with argb, or with outline only its border, leaving the inside
     * transparent; the alpha byte is forced to opaque.
     */
    static byte[] png(int w, int h, int argb, boolean outline) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                img.setRGB(x, y, !outline || edge ? argb | 0xFF000000 : 0);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /**
     * A sprite set: header, set chunks, then per frame its offset, chunks and the PNG without its
     * signature and IEND chunk.
     */
    static Entry set(int w, int h, byte[] setChunks, int[][] frames) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The frame count is one byte, so a set holds at most 255 frames.
        out.writeByte(frames.length);
        out.writeShort(w);
        out.writeShort(h);
        out.write(setChunks);
        for (int[] f : frames) {
            // f: x offset, y offset, width, height, colour, outline
            out.writeByte(f[0]);
            out.writeByte(f[1]);
            // The frame's chunk part is a single zero byte.
            out.writeByte(0);
            byte[] png = png(f[2], f[3], f[4], f[5] != 0);
            // Skips the 8-byte PNG signature and drops the 12-byte IEND chunk that ImageIO writes
            // last, 20 bytes in all.
            out.writeInt(png.length - 20);
            out.write(png, 8, png.length - 20);
        }
        return new Entry(5, b.toByteArray());
    }

    /**
     * Each frame has the full size at offset 0; the colour is picked by frame index and the last
     * one repeats, so the two health frames are grey then red.
     */
    static Entry sprite(int frames, int w, int h, int... colours) throws IOException {
        int[][] f = new int[frames][];
        for (int i = 0; i < frames; i++) {
            f[i] = new int[] {0, 0, w, h, colours[Math.min(i, colours.length - 1)], 0};
        }
        // The set chunks are the single byte 0, where pickups writes 1 before its one chunk.
        return set(w, h, new byte[] {0}, f);
    }

    static Entry clock() throws IOException {
        // One outlined 16 x 16 frame: a dark border around a transparent inside.
        return set(16, 16, new byte[] {0}, new int[][] {{0, 0, 16, 16, 0x202020, 1}});
    }

    /** Frame 1 a full block, frame 2 its lower half (platforms and the top of the floor). */
    static Entry tiles() throws IOException {
        return set(16, 16, new byte[] {0}, new int[][] {{0, 0, 16, 16, 0x8B5A2B, 0}, {0, 8, 16, 8, 0x8B5A2B, 0}});
    }

    /** Sixteen frames, and animation k shows frame k + 1. */
    static Entry pickups() throws IOException {
        ByteArrayOutputStream anims = new ByteArrayOutputStream();
        // Animation table: a count of 16, then the three bytes 1, 1, k + 1 per animation.
        anims.write(16);
        for (int k = 0; k < 16; k++) {
            anims.write(new byte[] {1, 1, (byte) (k + 1)});
        }
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        chunks.write(1);
        // write(-1) stores 0xFF; the short after it is the table's size, 1 + 16 x 3 = 49.
        chunks.write(-1);
        new DataOutputStream(chunks).writeShort(anims.size());
        anims.writeTo(chunks);
        int[][] f = new int[16][];
        for (int i = 0; i < 16; i++) {
            f[i] = new int[] {0, 0, 12, 12, 0xFFD700, 0};
        }
        return set(12, 12, chunks.toByteArray(), f);
    }

    /**
     * A room of w x h tiles: side walls, a floor, two one-way platforms on every third row, the
     * player on the floor, a monster on the floor, the others and the generators on platforms.
     */
    static byte[] level(int seed, int w, int h, int monsters, int generators) throws IOException {
        Random random = new Random(seed);
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        int count = 0;
        for (int row = 0; row < h; row++) {
            // Each cell is three bytes (kind, column, row); this record holds a row's two wall
            // tiles at columns 0 and w - 1, hence count += 2.
            cells.write(new byte[] {0, 0, (byte) row, 0, (byte) (w - 1), (byte) row});
            count += 2;
        }
        for (int col = 1; col < w - 1; col++) {
            // Each inner column gets a kind 0 tile on the bottom row and a kind 1 tile on the row
            // above it.
            cells.write(new byte[] {0, (byte) col, (byte) (h - 1), 1, (byte) col, (byte) (h - 2)});
            count += 2;
        }
        ByteArrayOutputStream platforms = new ByteArrayOutputStream();
        int[][] spots = new int[8][];
        int n = 0;
        // With h = 18 the rows are 4, 7, 10 and 13, two platforms each, which fills the eight
        // spots exactly; the 30 x 24 menu room has twelve platforms, and the last four keep no
        // spot.
        for (int row = 4; row <= h - 5; row += 3) {
            for (int half = 0; half < 2; half++) {
                int len = 4 + random.nextInt(3);
                // Left platforms start at column 2 or later and end before w/2; right ones start
                // at w/2 and end before the wall. For w = 24 and len 6: left col 2..5 ends by 10,
                // right col 12..16 ends by 21.
                int col = half == 0 ? 2 + random.nextInt(w / 2 - len - 2) : w / 2 + random.nextInt(w / 2 - len - 1);
                platforms.write(new byte[] {(byte) col, (byte) row, (byte) len});
                for (int i = 0; i < len; i++) {
                    cells.write(new byte[] {1, (byte) (col + i), (byte) row});
                    count++;
                }
                if (n < spots.length) {
                    // A spot is one row above its platform and one column in from its left end.
                    spots[n++] = new int[] {col + 1, row - 1};
                }
            }
        }
        if (monsters > 0) {
            // The player (kind 32) at column 2 and the first monster (kind 20) at w - 4 stand on
            // row h - 3, just above the floor's top row.
            cells.write(new byte[] {32, 2, (byte) (h - 3), 20, (byte) (w - 4), (byte) (h - 3)});
            count += 2;
        }
        for (int i = 1; i < monsters; i++) {
            // Spots are taken from the last one backwards: with n = 8, monster 1 gets spot 6,
            // monster 2 spot 5, and monster 8 spot 7. The modulo needs n > 0, so h must be at
            // least 9 whenever monsters exceeds 1.
            int[] s = spots[(n - 1 - i % n + n) % n];
            cells.write(new byte[] {20, (byte) s[0], (byte) s[1]});
            count++;
        }
        for (int i = 0; i < generators; i++) {
            // Generators use spots 0, 3, 6 (i x 3 mod 8) and sit two columns right of the spot.
            int[] s = spots[i * 3 % n];
            cells.write(new byte[] {33, (byte) (s[0] + 2), (byte) s[1]});
            count++;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(w);
        out.writeByte(h);
        // The cell count is written ahead of the cells, which is why every write above adds to
        // count.
        out.writeShort(count);
        cells.writeTo(out);
        // The platforms were stored as 3-byte triples, so their number is size / 3, written as one
        // byte.
        out.writeByte(platforms.size() / 3);
        platforms.writeTo(out);
        // A fixed 13-byte trailer, built partly from w and h, closes the file.
        out.write(new byte[] {3, 0, 0, 1, (byte) h, (byte) (w - 1), 0, 1, (byte) h, 1, (byte) (h - 1), (byte) (w - 2), 1});
        return b.toByteArray();
    }
}
