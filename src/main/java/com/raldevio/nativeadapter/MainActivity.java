/*
 * Hosts the Unity player, attaches a ProviderShell to the native bridge and passes lifecycle
 * events on to the shell's update, login, pay and ad parts. The shell is built from the channel
 * config and services that ShellApplication loaded. The shell's AdManager (adManager) shares
 * its pendingTimeout field and request maps with this activity. Pause, resume and destroy each
 * cancel any posted timeout first, so a check scheduled by an earlier resume cannot fire after the
 * activity has left the foreground. Each callback guards against messageHandler still being null.
 */
package com.raldevio.nativeadapter;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.raldevio.chatsdk.ChatSdk;
import com.raldevio.nativeadapter.core.NativeBridge;

import app.bridge.PaymentProvider;
import app.bridge.LoginProvider;

import tasks.TimeoutTask;

import java.lang.ref.WeakReference;

public final class MainActivity extends UnityPlayerActivity
{
    /**
     * Null until onCreate builds it; every later callback checks for null before using it.
     */
    public ProviderShell messageHandler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        NativeBridge.init(this);
        ChatSdk.currentActivity = new WeakReference<>(this);
        // The cast only works when the manifest names ShellApplication as the application class.
        // Its onCreate has already filled adConfig and appServices, because Android creates the
        // Application before any activity.
        ShellApplication app = (ShellApplication) getApplication();
        messageHandler = new ProviderShell(this, app.adConfig, app.appServices);
        NativeBridge.setHandler(messageHandler);
    }

    @Override
    public void onDestroy()
    {
        // Teardown order: the update adapter, the queued ad timeout, every ad adapter, the request
        // maps, then the pay adapters. The maps are cleared under the same pendingRequests lock
        // that ad listeners take. The bridge handler is set to null afterwards, before Unity's own
        // destroy runs.
        if (messageHandler != null) {
            if (messageHandler.updateAdapter != null) messageHandler.updateAdapter.destroy();
            AdManager ads = messageHandler.adManager;
            TimeoutTask timeout = ads.pendingTimeout;
            if (timeout != null) {
                ads.mainHandler.removeCallbacks(timeout);
                ads.pendingTimeout = null;
            }
            for (AdManager.ProviderEntry entry : ads.providers) entry.adapter.destroy();
            synchronized (ads.pendingRequests) {
                ads.pendingRequests.clear();
                ads.loadedAds.clear();
            }
            for (PaymentProvider p : messageHandler.payAdapters) p.destroy();
        }
        NativeBridge.setHandler(null);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When an enabled update adapter exists, the result is consumed. Login and pay adapters
        // are not reset and super is skipped. Otherwise every login and pay adapter gets onReset
        // before Unity handles the result.
        boolean handledByUpdate = false;
        if (messageHandler != null) {
            handledByUpdate = messageHandler.updateAdapter != null
                    && messageHandler.updateAdapter.isEnabled();

            if (!handledByUpdate) {
                for (LoginProvider p : messageHandler.loginAdapters) {
                    p.onReset();
                }
                for (PaymentProvider p : messageHandler.payAdapters) {
                    p.onReset();
                }
            }
        }
        if (handledByUpdate) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (messageHandler != null) {
            AdManager ads = messageHandler.adManager;
            TimeoutTask timeout = ads.pendingTimeout;
            if (timeout != null) {
                ads.mainHandler.removeCallbacks(timeout);
                ads.pendingTimeout = null;
            }
            // A GroMore rewarded ad still being shown gets a delayed check after returning.
            AdManager.AdRequestState state;
            // The state is read under the pendingRequests lock, but the task is posted outside it.
            // Example: returning during a 'show_rewarded' request served by 'gromore' queues a
            // TimeoutTask for that state 2000 ms later. Any other action or provider queues
            // nothing.
            boolean scheduleCheck;
            synchronized (ads.pendingRequests) {
                state = ads.pendingRequests.get("rewarded");
                scheduleCheck = state != null && "show_rewarded".equals(state.action)
                        && "gromore".equals(state.providerName);
            }
            if (scheduleCheck) {
                // Storing the task in pendingTimeout is what lets onPause and onDestroy remove it
                // before it runs.
                TimeoutTask check = ads.pendingTimeout = new TimeoutTask(8, ads, state);
                ads.mainHandler.postDelayed(check, 2000L);
            }
            if (messageHandler.updateAdapter != null) {
                messageHandler.updateAdapter.onResume();
            }
            for (PaymentProvider p : messageHandler.payAdapters) p.onResume();
        }
    }

    @Override
    public void onPause()
    {
        // Removing the check here means it only runs if the activity stays resumed for the full
        // 2000 ms.
        if (messageHandler != null) {
            AdManager ads = messageHandler.adManager;
            TimeoutTask timeout = ads.pendingTimeout;
            if (timeout != null) {
                ads.mainHandler.removeCallbacks(timeout);
                ads.pendingTimeout = null;
            }
        }
        super.onPause();
    }
}
