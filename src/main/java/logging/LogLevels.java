/*
 * Maps the channel config's nativeLogLevel names onto android.util.Log priorities.
 */
package logging;

import android.util.Log;

public final class LogLevels {
    /** Above every priority, so nothing is logged; not 0, which ShellApplication reads as unset. */
    public static final int NONE = Integer.MAX_VALUE;

    private LogLevels() {}

    /** Throws IllegalArgumentException for a name other than NONE, ERROR, WARNING, INFO, DEBUG. */
    public static int parse(String name) {
        switch (name) {
            case "NONE": return NONE;
            case "ERROR": return Log.ERROR;
            case "WARNING": return Log.WARN;
            case "INFO": return Log.INFO;
            case "DEBUG": return Log.DEBUG;
            default: throw new IllegalArgumentException("Unknown log level " + name);
        }
    }
}
