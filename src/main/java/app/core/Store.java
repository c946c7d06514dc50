/*
 * The store an AppState holds; it keeps nothing yet.
 */
package app.core;

public final class Store {
}
