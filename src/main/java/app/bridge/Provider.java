/*
 * Base contract for providers, each of which reports a name.
 */
package app.bridge;

public interface Provider {
    String getName();
}
