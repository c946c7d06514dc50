/*
 * Orders android.util.Log priorities by how much they let through: VERBOSE ranks highest, ASSERT
 * lowest, and a priority outside that range (LogLevels.NONE) ranks 0.
 */
package app.levels;

import android.util.Log;

public final class LogLevel {
    private LogLevel() {}

    public static int levelOf(int priority) {
        return priority >= Log.VERBOSE && priority <= Log.ASSERT ? Log.ASSERT + 1 - priority : 0;
    }
}
