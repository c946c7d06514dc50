/*
 * Lazily creates one shared AppState through double-checked locking; the volatile field lets
 * threads that skip the lock see a fully built instance.
 */
package app.core;

public final class AppState {
    public static volatile AppState instance;
    public final Store store = new Store();
    public static AppState getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AppState.class) {
            if (instance == null) {
                instance = new AppState();
            }
            return instance;
        }
    }
}
