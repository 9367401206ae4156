// Merges a base resource with a patch (kind-6 ids; the data ships none): base followed by patch.
public final class ByteMerger {

    /**
     * The result is base bytes, then patch bytes, e.g. lengths 3 and 2 give 5.
     */
    public static byte[] merge(byte[] base, byte[] patch) {
        byte[] out = new byte[base.length + patch.length];
        System.arraycopy(base, 0, out, 0, base.length);
        System.arraycopy(patch, 0, out, base.length, patch.length);
        return out;
    }
}
