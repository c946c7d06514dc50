/*
 * Callback that receives a single string result.
 */
package app.bridge;

public interface ResultCallback {
    void onResult(String message);
}
