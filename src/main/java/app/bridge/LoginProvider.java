/*
 * Login provider: init with an activity, then login with a progress id; onReset does nothing
 * unless overridden.
 */
package app.bridge;

import android.app.Activity;

public interface LoginProvider extends Provider {
    default void onReset() {}
    void init(Activity activity);
    void login(String progressId);
}
