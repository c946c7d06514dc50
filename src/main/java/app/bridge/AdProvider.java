/*
 * Ad provider: init with an activity, check and load an ad type through a result forwarder, then
 * show or hide it; pause and destroy do nothing by default.
 */
package app.bridge;

import android.app.Activity;

import com.raldevio.nativeadapter.ProviderShell;

public interface AdProvider extends Provider {
    void init(Activity activity);
    boolean isAvailable(String type);
    void load(ProviderShell.ResultForwarder callback, String type);
    void show();
    void hide();
    default void pause() {}
    default void destroy() {}
}
