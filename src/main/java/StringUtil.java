import java.util.Vector;

// Small string and conversion helpers shared across the port.
public final class StringUtil {

    /**
     * Replaces positional placeholders such as {@code %0s} and {@code %1s}
     * with the supplied argument array, then turns any remaining {@code %s}
     * into {@code s}.
     */
    public static String substituteArgs(String template, String[] args) {
        for (int i = 0; i < args.length; i++) {
            // Placeholders are replaced in index order. For "%0s of %1s" with {"3","5"} the result
            // is "3 of 5".
            template = replaceAll(template, new StringBuffer().append("%").append(i).append("s").toString(), args[i]);
        }
        return replaceAll(template, "%s", "s");
    }

    /**
     * Performs a plain textual replace-all operation.
     *
     * <p>{@code target} is searched as a literal substring; no regex behavior
     * is involved.
     */
    public static String replaceAll(String source, String target, String replacement) {
        // A null replacement deletes each match.
        if (replacement == null) {
            replacement = "";
        }
        int position = 0;
        // An empty target returns the source unchanged instead of looping forever.
        while (target.length() > 0 && (position = source.indexOf(target, position)) != -1) {
            source = new StringBuffer().append(source.substring(0, position))
                .append(replacement)
                .append(source.substring(position + target.length()))
                .toString();
            // Scanning resumes after the inserted text, so a replacement containing the target is
            // not matched again.
            position += replacement.length();
        }
        return source;
    }

    /**
     * Copies the contents of a {@link Vector} into a new {@link String} array.
     */
    public static String[] toStringArray(Vector values) {
        String[] result = new String[values.size()];
        // Vector.copyInto throws if an element is not a String.
        values.copyInto(result);
        return result;
    }

    /**
     * Interprets a text flag.
     *
     * <p>{@code true} (in any case) and {@code 1} are accepted.
     */
    public static boolean parseBoolean(String value) {
        // null gives false. Only the exact string "1" counts, not other numbers.
        if (value != null && ("true".equals(value.toLowerCase()) || "1".equals(value))) {
            return true;
        }
        return false;
    }
}
