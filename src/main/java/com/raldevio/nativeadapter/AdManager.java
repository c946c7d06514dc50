/*
 * Builds an ordered fallback list of ad adapters from the channel config and runs each ad request
 * through it. A request is kept per ad type in pendingRequests and tries providers in config
 * order. An error before anything is shown moves on to the next provider, and running out of
 * providers sends one final error callback. Adapter events are checked against the request's
 * current provider index under the pendingRequests lock, so late events from an abandoned provider
 * are dropped. loadedAds and activeAdapter record which adapter holds a loaded ad or a displayed
 * banner.
 */
package com.raldevio.nativeadapter;

import app.ui.ImageUtils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import support.PayLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import tasks.TimeoutTask;

public final class AdManager {
  public static final class AdRequestState {
    public final String adId;
    public final String action;
    public final String adType;
    public final List<ProviderEntry> providers;
    /**
     * providerIndex starts at -1 so that the first loadNext moves it to 0. errorMessage keeps the
     * most recent provider error for the final report.
     */
    public int providerIndex = -1;
    public String providerName = "";
    public String errorMessage = "all_providers_failed";
    /**
     * Once opened is set, the request no longer falls back to other providers. closed marks the
     * request finished, and later events for it are ignored.
     */
    public boolean opened;
    public boolean rewarded;
    public boolean closed;

    public AdRequestState(String adId, String action, String adType, ArrayList<ProviderEntry> providers) {
      this.adId = adId;
      this.action = action;
      this.adType = adType;
      this.providers = providers;
    }
  }

  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final ArrayList<ProviderEntry> providers = new ArrayList<>();
  public final HashMap<String, AdRequestState> pendingRequests = new HashMap<>();
  public final HashMap<String, AdAdapter> loadedAds = new HashMap<>();
  public AdAdapter activeAdapter;
  public TimeoutTask pendingTimeout;

  /**
   * Each adapter is checked against every configured format before init and before it is added. An
   * unknown id or an unsupported format throws, and the list order follows the config order.
   */
  public AdManager(Activity activity, ChannelConfig config) {
    for (ChannelConfig.AdProvider providerConfig : config.adProviders) {
      AdAdapter adapter = "tapsell_plus".equals(providerConfig.id)
          ? (AdAdapter) PayLog.instantiate(AdAdapter.class, "com.raldevio.nativeadapter.TapsellAdAdapter")
          : "admob".equals(providerConfig.id)
          ? (AdAdapter) PayLog.instantiate(AdAdapter.class, "com.raldevio.nativeadapter.AdMobAdAdapter")
          : "max".equals(providerConfig.id)
          ? (AdAdapter) PayLog.instantiate(AdAdapter.class, "com.raldevio.nativeadapter.MaxAdAdapter")
          : "gromore".equals(providerConfig.id)
          ? (AdAdapter) PayLog.instantiate(AdAdapter.class, "com.raldevio.nativeadapter.GroMoreAdAdapter")
          : null;

      if (adapter == null) {
        throw new IllegalArgumentException("Unknown ad provider: " + providerConfig.id);
      }
      for (String placement : providerConfig.formats) {
        if (!adapter.supportsPlacement(placement)) {
          throw new IllegalArgumentException(ImageUtils.concat3(
              providerConfig.id, " does not support ", placement));
        }
      }
      adapter.init(activity);
      providers.add(new ProviderEntry(providerConfig, adapter));
    }
  }

  /**
   * Encodes an ad event as JSON and sends it as a showAd callback.
   */
  public static void sendCallback(String provider, String action, String event,
                                  String responseId, String message) {
    try {
      JSONObject result = new JSONObject();
      result.put("provider", provider);
      result.put("action", action);
      result.put("status", event);
      // An empty responseId or message is left out of the JSON rather than sent as an empty
      // string.
      if (!TextUtils.isEmpty(responseId)) result.put("responseId", responseId);
      if (!TextUtils.isEmpty(message)) result.put("message", message);
      UnityMessenger.send("showAd", result.toString());
    } catch (Exception error) {
      UnityMessenger.send("showAd",
          "{\"status\":\"error\",\"message\":\"callback_encoding_failed\"}");
    }
  }

  /**
   * Tries the next provider in the stack. Fallback starts only when no creative has been shown.
   */
  public void loadNext(AdRequestState state) {
    if (state.closed || state.opened) return;
    ++state.providerIndex;
    // Example: with two providers the index goes 0, then 1, then 2 >= 2. The error callback then
    // names the last provider tried and carries its error.
    if (state.providerIndex >= state.providers.size()) {
      sendCallback(state.providerName, state.action, "error", "", state.errorMessage);
      finishRequest(state);
      return;
    }

    final int currentIndex = state.providerIndex;
    final ProviderEntry entry = state.providers.get(currentIndex);
    final AdAdapter adapter = entry.adapter;
    state.providerName = adapter.getName();
    try {
      adapter.loadAd(state.adId, (action, eventName, responseId, message) -> {
        synchronized (pendingRequests) {
          // The index check drops events from a provider that has already been replaced by a later
          // one.
          if (state.closed || state.providerIndex != currentIndex) return;
          // An error after the ad has opened does not fall back; it reaches the finish check below
          // and is forwarded.
          if ("error".equals(eventName) && !state.opened) {
            state.errorMessage = TextUtils.isEmpty(message) ? "ad_failed" : message;
            loadNext(state);
            return;
          }
          if ("opened".equals(eventName) || "rewarded".equals(eventName)) {
            state.opened = true;
          }
          if ("rewarded".equals(eventName)) state.rewarded = true;
          if ("banner".equals(state.adType)
              && ("loaded".equals(eventName) || "opened".equals(eventName))) {
            activeAdapter = adapter;
          }
          // Load requests finish on 'loaded' and record the adapter under the ad type. Show
          // requests stay open until 'closed' or 'error', and banners also finish on 'opened'.
          boolean loadAction = state.action.startsWith("load") || state.action.startsWith("load_");
          if (loadAction && "loaded".equals(eventName)) {
            loadedAds.put(state.adType, adapter);
          }
          if ((loadAction && "loaded".equals(eventName)) || "closed".equals(eventName)
              || "error".equals(eventName)
              || ("banner".equals(state.adType) && "opened".equals(eventName))) {
            // The request is finished before the callback is sent, so it is already out of
            // pendingRequests when the final event goes out.
            finishRequest(state);
          }
          sendCallback(adapter.getName(), action, eventName, responseId, message);
        }
      });
    } catch (Throwable error) {
      if (state.closed || state.providerIndex != currentIndex) return;
      state.errorMessage = error.getMessage();
      if (state.opened) {
        sendCallback(adapter.getName(), state.action, "error", "", state.errorMessage);
        finishRequest(state);
      } else {
        loadNext(state);
      }
    }
  }

  /**
   * Removes the entry by adType, so pendingRequests holds at most one request per ad type. Calls
   * from the listener already hold the pendingRequests lock.
   */
  public void finishRequest(AdRequestState state) {
    state.closed = true;
    pendingRequests.remove(state.adType);
  }

  /**
   * Pairs a provider's config entry with its initialized adapter, in config order.
   */
  public static final class ProviderEntry {
    public final ChannelConfig.AdProvider config;
    public final AdAdapter adapter;

    public ProviderEntry(ChannelConfig.AdProvider config, AdAdapter adapter) {
      this.config = config;
      this.adapter = adapter;
    }
  }
}
