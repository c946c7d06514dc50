/*
 * Listener that passes one adapter's lifecycle events to AdManager.sendCallback, tagged with that
 * adapter's provider name.
 */
package com.raldevio.nativeadapter;

public final class AdEventForwarder implements AdAdapter.AdEventListener {
  public final AdAdapter adapter;

  public AdEventForwarder(AdAdapter adapter) {
    this.adapter = adapter;
  }

  /**
   * Adapter reports a normalized lifecycle event.
   */
  @Override
  public void onEvent(String action, String event, String responseId, String message) {
    AdManager.sendCallback(adapter.getName(), action, event, responseId, message);
  }
}
