// Persisted name/value table (saved after the sound flag in store 0): count byte, then (UTF name, int value) pairs.
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DataSerializer {

    public static String fileName;
    public static String[] entryNames = new String[0];
    public static int[] entryValues = new int[0];

    public static void readFrom(DataInputStream in) throws IOException {
        // The count is read unsigned (0..255). The new arrays replace the old ones only after
        // every pair is read, so a failed read leaves the previous table in place.
        int n = in.readByte() & 0xFF;
        String[] names = new String[n];
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            names[i] = in.readUTF();
            values[i] = in.readInt();
        }
        entryNames = names;
        entryValues = values;
    }

    public static void writeTo(DataOutputStream out) throws IOException {
        // writeByte keeps only the low 8 bits of the length, so a table round-trips through
        // readFrom only with at most 255 entries.
        out.writeByte(entryNames.length);
        for (int i = 0; i < entryNames.length; i++) {
            out.writeUTF(entryNames[i]);
            out.writeInt(entryValues[i]);
        }
    }

    /**
     * Loading only empties the table; entries come back through readFrom.
     */
    public static void load() {
        reset();
    }

    public static void reset() {
        entryNames = new String[0];
        entryValues = new int[0];
    }
}
