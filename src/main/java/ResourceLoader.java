// Resource storage: jar entries /r/%08x (raw bytes, int arrays), string tables and locales.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * All state is static and shared by every caller; because readRaw checks cache before the jar,
 * data that loadTable puts there shadows the jar entry with the same id.
 */
public final class ResourceLoader {

    /**
     * Big-endian ints from /r/restable.bin; loadResource reads entries index and index + 2 from it
     * for patched resources.
     */
    public static int[] resourceTable = new int[0];
    /**
     * Keyed by Integer id and filled only by loadTable, for ids whose top byte is not 1.
     */
    public static Hashtable cache = new Hashtable();
    public static String[] localeNames = new String[0];
    /**
     * Entry k holds the single string-table id 0x01000000 + k for locale k.
     */
    public static int[][] fileIds = new int[0][];
    /**
     * Counts every id the last loadTable went through, whether or not its data was found.
     */
    public static int fileCount;
    /**
     * Stays -1 until a string table is loaded.
     */
    public static int localeIndex = -1;
    public static boolean testLocalisation;
    public static boolean paused;
    private static String[] localeCodes = new String[0];
    /**
     * Null until parseStrings runs, and getString returns "" until then.
     */
    private static Hashtable strings;
    /**
     * Memo for getIntArray; a missing resource is stored as an empty array, so it is not read
     * again.
     */
    private static Hashtable intArrays = new Hashtable();

    /**
     * Reads a whole classpath resource in 4096-byte chunks; a missing resource or any exception
     * gives null, and the stream is closed in every case.
     */
    static byte[] readFile(String name) {
        InputStream in = null;
        try {
            in = ResourceLoader.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Ends at end of stream (-1), and also on a read that returns 0.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception ex) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ex) { }
        }
    }

    /**
     * Looks in cache first, then in the jar under the id padded to eight lower-case hex digits,
     * e.g. 0x6000005 gives "/r/06000005"; a negative id already has eight digits.
     */
    public static byte[] readRaw(int id) {
        byte[] data = (byte[]) cache.get(new Integer(id));
        if (data != null) {
            return data;
        }
        String hex = Integer.toHexString(id);
        while (hex.length() < 8) {
            hex = "0" + hex;
        }
        return readFile("/r/" + hex);
    }

    public static DataInputStream openStream(int id) {
        byte[] data = readRaw(id);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Packs each 4 bytes big-endian into one int, e.g. 00 00 01 2C gives 300; 1 to 3 trailing
     * bytes are dropped, and null gives an empty array.
     */
    private static int[] toInts(byte[] data) {
        if (data == null) {
            return new int[0];
        }
        int[] values = new int[data.length / 4];
        for (int i = 0, j = 0; i < values.length; i++, j += 4) {
            values[i] = (data[j] << 24) | ((data[j + 1] & 0xFF) << 16) | ((data[j + 2] & 0xFF) << 8) | (data[j + 3] & 0xFF);
        }
        return values;
    }

    public static int[] getIntArray(int id) {
        Integer key = new Integer(id);
        int[] values = (int[]) intArrays.get(key);
        if (values == null) {
            values = toInts(readRaw(id));
            intArrays.put(key, values);
        }
        return values;
    }

    public static String getString(int id) {
        String s = strings == null ? null : (String) strings.get(new Integer(id));
        return s == null ? "" : s;
    }

    /**
     * Decodes as UTF-8, or in the platform charset if that fails, then splits on '\n' and drops
     * one trailing '\r' per line; "a\r\nb\n" gives ["a", "b"], as a final newline adds no empty
     * line.
     */
    private static String[] readLines(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception ex) {
            text = new String(data);
        }
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Replaces the whole string table with lines of the form hexkey=text; lines with no key before
     * '=' or with a bad hex key are skipped, a later duplicate key wins, and only the two
     * characters backslash-n become a newline.
     */
    private static void parseStrings(byte[] data) {
        Hashtable table = new Hashtable();
        String[] lines = readLines(data);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int eq = line.indexOf('=');
            if (eq < 1) {
                continue;
            }
            StringBuffer sb = new StringBuffer();
            for (int k = eq + 1; k < line.length(); k++) {
                char c = line.charAt(k);
                if (c == '\\' && k + 1 < line.length() && line.charAt(k + 1) == 'n') {
                    sb.append('\n');
                    k++;
                } else {
                    sb.append(c);
                }
            }
            try {
                // The key is parsed as a long and then cast, so keys up to FFFFFFFF fit in an int.
                table.put(new Integer((int) Long.parseLong(line.substring(0, eq).trim(), 16)), sb.toString());
            } catch (NumberFormatException ex) { }
        }
        strings = table;
    }

    /**
     * An id whose top byte is 1 is a string table, which is parsed and sets localeIndex to its low
     * 24 bits; any other id with data is cached; ids with no data are skipped.
     */
    public static void loadTable(int[] ids) {
        fileCount = 0;
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            byte[] data = readRaw(id);
            if ((id >>> 24) == 1) {
                if (data != null) {
                    parseStrings(data);
                    localeIndex = id & 0xFFFFFF;
                }
            } else if (data != null) {
                cache.put(new Integer(id), data);
            }
            fileCount++;
        }
    }

    /**
     * Two passes over /r/locales.txt with the same '=' test, so the count from the first pass
     * sizes the arrays filled in the second; with no file there are no locales.
     */
    public static void initResources() {
        byte[] data = readFile("/r/locales.txt");
        String[] lines = data == null ? new String[0] : readLines(data);
        int n = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].indexOf('=') > 0) {
                n++;
            }
        }
        localeNames = new String[n];
        localeCodes = new String[n];
        fileIds = new int[n][];
        for (int i = 0, k = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0) {
                localeCodes[k] = lines[i].substring(0, eq).trim();
                localeNames[k] = lines[i].substring(eq + 1);
                fileIds[k] = new int[] { 0x01000000 + k };
                k++;
            }
        }
        resourceTable = toInts(readFile("/r/restable.bin"));
        localeIndex = -1;
        // A single locale is loaded at once; with several, nothing is loaded until setLocale is
        // called.
        if (n == 1) {
            loadTable(fileIds[0]);
            localeIndex = 0;
        }
    }

    /**
     * A null or unknown code changes nothing; codes must match exactly.
     */
    public static void setLocale(String code) {
        if (code == null) {
            return;
        }
        for (int i = 0; i < localeCodes.length; i++) {
            if (localeCodes[i].equals(code)) {
                loadTable(fileIds[i]);
                localeIndex = i;
                return;
            }
        }
    }

    /**
     * When bits 24-28 equal 6 and bits 16-23 are zero, the low 15 bits are an index: e.g.
     * 0x06000004 takes its base id from resourceTable[4] and its patch id from resourceTable[6].
     * The base is loaded recursively and the patch merged into it if present. index + 2 must lie
     * inside resourceTable.
     */
    public static byte[] loadResource(int resourceId) {
        if ((resourceId & 0x1F000000) == 0x6000000) {
            final int index = resourceId & 0x7FFF;
            if ((resourceId & 0xFF0000) == 0x0) {
                final int baseId = resourceTable[index];
                final int patchId = resourceTable[index + 2];
                byte[] data = loadResource(baseId);
                final byte[] patch = readRaw(patchId);
                if (patch == null) {
                    return data;
                }
                return ByteMerger.merge(data, patch);
            }
        }
        return readRaw(resourceId);
    }
    
    /**
     * The parent offset is frameNo * frameWidth, e.g. frame 3 of width 16 gives 48.
     */
    public static Sprite createFrame(Sprite parentSprite, int frameNo, int frameWidth, int frameHeight) {
        return new Sprite(parentSprite, frameNo * frameWidth, frameWidth, frameHeight);
    }
}
