package app.chat;

public final class PageRange {
  public int agentsOnline;
  public int position;
}
