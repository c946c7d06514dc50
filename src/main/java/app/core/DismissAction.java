/* What a screen runs when it is left. */
package app.core;

public interface DismissAction extends Runnable {
}
