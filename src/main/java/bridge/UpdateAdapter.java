/*
 * In-app update adapter of a channel that has one: the plugin lifecycle that MainActivity drives,
 * and requestUpdate, which returns a NativeBridge result code.
 */
package bridge;

import app.bridge.PluginLifecycle;

public interface UpdateAdapter extends PluginLifecycle {
    int requestUpdate();
}
