/*
 * Shell log helper: the log level read from the channel config, log lines under it, and
 * reflective creation of optional adapters that may be absent from this build.
 */
package support;

import android.util.Log;

public final class PayLog {
    /** android.util.Log priority; lines below it are dropped. */
    public static int logLevel = Log.WARN;

    private PayLog() {}

    /** A new instance of className as type, or null when the class is absent from the build. */
    public static Object instantiate(Class<?> type, String className) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot create " + className, error);
        }
    }

    public static Object newInstance(Class<?> type, String className) {
        return instantiate(type, className);
    }

    public static void log(String tag, String message) {
        if (logLevel <= Log.DEBUG) Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        if (logLevel <= Log.INFO) Log.i(tag, message);
    }
}
