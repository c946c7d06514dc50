package app.chat;

public final class PageRange {
  public int end;
  public int start;
}
