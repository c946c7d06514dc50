/*
 * Anything that reports an integer rank through getRank.
 */
package app.bridge;

public interface Ranked {
    int getRank();
}
