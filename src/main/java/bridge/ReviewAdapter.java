/*
 * In-app review adapter of a channel that has one; requestReview returns a NativeBridge result code.
 */
package bridge;

public interface ReviewAdapter {
    int requestReview();
}
