/*
 * Mutable holder for a user's id, nickname and phone.
 */
package app.chat;

public final class UserProfile {
  public String userId;
  public String nickname;
  public String phone;
}
