/*
 * Contract that AdManager relies on for every ad provider: a placement check at construction, init
 * with the activity, then loadAd reporting lifecycle events through AdEventListener.
 */
package com.raldevio.nativeadapter;

import android.app.Activity;

import app.bridge.Provider;

public interface AdAdapter extends Provider {
  /** Returns whether the adapter supports the given ad format. */
  boolean supportsPlacement(String placement);

  interface AdEventListener {
    /** Provider lifecycle status: loaded, opened, closed, rewarded, or error. */
    void onEvent(String action, String event, String responseId, String message);
  }
  /** Binds the host Activity needed by provider SDKs and presentations. */
  void init(Activity activity);
  /** Cancels pending work; does nothing by default. */
  default void cancel() {}
  /**
   * dismiss defaults to cancel, so an adapter that overrides only cancel gets the same behavior
   * for both.
   */
  default void dismiss() { cancel(); }

  /** Loads the given ad and reports lifecycle events to the listener. */
  void loadAd(String placementId, AdEventListener listener);
  /** Hides a shown banner; does nothing by default. */
  default void hide(String args, AdEventListener listener) {}
  void destroy();
}
