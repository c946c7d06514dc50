/*
 * Plugin lifecycle contract: order, enabled flag, destroy and resume hooks.
 */
package app.bridge;

public interface PluginLifecycle {
    int getOrder();

    boolean isEnabled();

    void destroy();

    void onResume();
}
