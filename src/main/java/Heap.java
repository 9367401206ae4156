// Animation archive (/r/heap.bin): groups of frame definitions and sequences, skin remap tables, part images.
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class Heap {

    /**
     * Indexed by group, then sequence. Holds packed ints read alongside frameSprites, in the same
     * shape.
     */
    public static int[][][] sequences;
    public static short[][][] frameSprites;
    /**
     * Indexed by group, then frame definition. partCounts, partIds and partPositions are
     * index-aligned.
     */
    public static byte[][] partCounts;
    public static short[][][] partIds;
    public static int[][][] partPositions;
    /**
     * Indexed by group, then cell. Gives the remap table that applies to that cell.
     */
    public static byte[][] partTables;
    /**
     * Remap tables: partKeys[t][i] is replaced by remapIds[t][i], with offsets remapDx and remapDy
     * at the same index.
     */
    public static short[][] partKeys;
    public static short[][] remapIds;
    public static short[][] remapDx;
    public static short[][] remapDy;
    public static int[] fillColors;
    public static int[] cellCounts;
    private static byte[] kinds;
    private static int[] sizes;
    private static byte[] flags;
    private static int[] refs;
    /**
     * Sprite cache filled lazily by part index. release() nulls entries, so the next getSprite
     * reloads them.
     */
    private static Sprite[] sprites;

    /**
     * Reads the whole archive once, in this order: groups (cell table, frame definitions,
     * sequences), then remap tables, then the part directory. Any read error becomes a
     * RuntimeException naming the file. This must run before any other method here, because their
     * arrays are null until then.
     */
    public static void init() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readFile("/r/heap.bin")));
            int g = in.readShort();
            sequences = new int[g][][];
            frameSprites = new short[g][][];
            partCounts = new byte[g][];
            partIds = new short[g][][];
            partPositions = new int[g][][];
            partTables = new byte[g][];
            cellCounts = new int[g];
            for (int i = 0; i < g; i++) {
                int c = in.readUnsignedByte();
                cellCounts[i] = c;
                partTables[i] = new byte[c];
                in.readFully(partTables[i]);
                int f = in.readShort();
                partCounts[i] = new byte[f];
                partIds[i] = new short[f][];
                partPositions[i] = new int[f][];
                for (int j = 0; j < f; j++) {
                    int n = in.readUnsignedByte();
                    partCounts[i][j] = (byte) n;
                    partIds[i][j] = new short[n];
                    partPositions[i][j] = new int[n];
                    for (int k = 0; k < n; k++) {
                        partIds[i][j][k] = in.readShort();
                        partPositions[i][j][k] = in.readInt();
                    }
                }
                int s = in.readShort();
                sequences[i] = new int[s][];
                frameSprites[i] = new short[s][];
                for (int j = 0; j < s; j++) {
                    int m = in.readShort();
                    sequences[i][j] = new int[m];
                    frameSprites[i][j] = new short[m];
                    for (int k = 0; k < m; k++) {
                        frameSprites[i][j][k] = in.readShort();
                        sequences[i][j][k] = in.readInt();
                    }
                }
            }
            int t = in.readShort();
            partKeys = new short[t][];
            remapIds = new short[t][];
            remapDx = new short[t][];
            remapDy = new short[t][];
            for (int i = 0; i < t; i++) {
                int n = in.readShort();
                partKeys[i] = new short[n];
                remapIds[i] = new short[n];
                remapDx[i] = new short[n];
                remapDy[i] = new short[n];
                for (int k = 0; k < n; k++) {
                    partKeys[i][k] = in.readShort();
                    remapIds[i][k] = in.readShort();
                    remapDx[i][k] = in.readShort();
                    remapDy[i][k] = in.readShort();
                }
            }
            int p = in.readShort();
            kinds = new byte[p];
            sizes = new int[p];
            flags = new byte[p];
            refs = new int[p];
            sprites = new Sprite[p];
            // Parts from index 2672 on are not sprites (see isSprite), and their ref is kept as a
            // colour; for example, part 2675 goes to fillColors[3]. With 2672 parts or fewer the
            // array is empty.
            fillColors = new int[Math.max(0, p - 2672)];
            for (int i = 0; i < p; i++) {
                kinds[i] = in.readByte();
                // The size is two shorts, high then low. Masking the low half prevents sign
                // extension: 0x0001 and 0xFFFF give 0x0001FFFF instead of -1.
                sizes[i] = (in.readShort() << 16) | (in.readShort() & 0xFFFF);
                flags[i] = in.readByte();
                refs[i] = in.readInt();
                if (i >= 2672) {
                    fillColors[i - 2672] = refs[i];
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("heap.bin: " + ex);
        }
    }

    public static int kindOf(int p) {
        return kinds[p];
    }

    public static int packedSize(int p) {
        return sizes[p];
    }

    public static boolean isSprite(int p) {
        return p < 2672;
    }

    public static byte spriteFlags(int p) {
        return flags[p];
    }

    public static Sprite getSprite(int p, boolean b) {
        if (sprites[p] == null) {
            sprites[p] = new Sprite(ResourceLoader.loadResource(refs[p]));
        }
        return sprites[p];
    }

    /**
     * Walks every part of every frame definition in the group. A cell past the group's table uses
     * no remap; otherwise the first matching key substitutes its remapped id. Only sprite parts
     * are loaded or dropped.
     */
    private static void visit(int group, int cell, boolean load) {
        int table = cell < partTables[group].length ? partTables[group][cell] : -1;
        for (int f = 0; f < partIds[group].length; f++) {
            for (int k = 0; k < partIds[group][f].length; k++) {
                int p = partIds[group][f][k];
                if (table != -1) {
                    short[] keys = partKeys[table];
                    for (int i = 0; i < keys.length; i++) {
                        if (keys[i] == p) {
                            p = remapIds[table][i];
                            break;
                        }
                    }
                }
                if (isSprite(p)) {
                    if (load) {
                        getSprite(p, false);
                    } else {
                        // Clearing the entry lets the next getSprite reload it. Parts shared with
                        // other groups are dropped as well.
                        sprites[p] = null;
                    }
                }
            }
        }
    }

    public static void load(int group, int cell) {
        visit(group, cell, true);
    }

    public static void release(int group, int cell) {
        visit(group, cell, false);
    }
}
