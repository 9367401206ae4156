/*
 * Reads a table of ints after the Element header: a short count, then that many ints.
 */
import java.io.DataInputStream;

public final class IntTable extends Element {

    int[] values;

    public IntTable(Movie movie, DataInputStream in) {
        super(movie, in);
        try {
            final short count = in.readShort();
            values = new int[count];
            for (int i = 0; i < count; i++)
                values[i] = in.readInt();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final int getValue(final int i) {
        // An out-of-range index returns the layout's frameCount instead of failing.
        if (i < 0 || i >= values.length)
            return layout.frameCount;
        return values[i];
    }

    /**
     * Rethrows any throwable, checked ones included, without wrapping it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
