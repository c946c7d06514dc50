/*
 * Reads the '|'-delimited argument text that Unity passes to NativeBridge. Field numbers are
 * 1-based: part(1, args) is the first part. Missing parts come back as "", never null.
 */
package util;

public final class ArgUtils {
    private ArgUtils() {}

    /** The parts of args, padded with "" to at least six entries. */
    public static String[] split(String args) {
        String[] parts = args == null ? new String[0] : args.split("\\|", -1);
        String[] out = new String[Math.max(6, parts.length)];
        for (int i = 0; i < out.length; i++) out[i] = i < parts.length ? parts[i] : "";
        return out;
    }

    public static String part(int index, String args) {
        String[] parts = split(args);
        return index >= 1 && index <= parts.length ? parts[index - 1] : "";
    }

    public static String getArg(int index, String args) { return part(index, args); }

    public static String getArgString(int index, String args) { return part(index, args); }

    public static String extract(int index, String args) { return part(index, args); }

    public static String normalize(int index, String args) { return part(index, args); }

    public static String jsonArgument(int index, String args) { return part(index, args); }

    /** Log-safe preview: one line, at most 120 characters. */
    public static String preview(String args) {
        if (args == null) return "null";
        String line = args.replace('\n', ' ').replace('\r', ' ');
        return line.length() > 120 ? line.substring(0, 120) + "...(" + line.length() + ")" : line;
    }

    public static String describe(String args) { return preview(args); }

    public static String formatArgs(String args) { return preview(args); }
}
