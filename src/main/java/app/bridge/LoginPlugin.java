/*
 * Utility (analytics) adapter contract: primed with a Context, reports revenue events, with
 * optional hooks for the activity and for actions that Unity invokes by args.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;

public interface LoginPlugin extends Provider {
    default int invokeProvider(String args) {
        return -1;
    }

    void primeProvider(Context context);

    String reportRevenue(RevenueEvent event);

    default void onActivityReady(Activity activity) {
    }
}
