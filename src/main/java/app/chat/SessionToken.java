/*
 * Mutable holder for a single token string.
 */
package app.chat;

public final class SessionToken {
  public String token;
}
