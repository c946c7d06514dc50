/*
 * Login provider contract: set up with a Context and build auth URLs, with optional hooks for an
 * activity and error-code mapping.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;

public interface LoginPlugin extends Provider {
    default int mapErrorCode(String message) {
        return -1;
    }

    void initProvider(Context context);

    String buildAuthUrl(RevenueEvent args);

    default void attachActivity(Activity activity) {
    }
}
