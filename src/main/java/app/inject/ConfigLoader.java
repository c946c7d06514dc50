/*
 * Multipurpose holder whose single delegate field gets a different type from each constructor: a
 * set of listeners, a list of initialized utility adapters, or any supplied object. Each method
 * casts delegate to the type it needs. A method therefore works only on an instance built with the
 * matching constructor, and other pairings throw ClassCastException. get hands the delegate out as
 * a provider value.
 */
package app.inject;

import android.content.Context;

import com.raldevio.nativeadapter.ChannelConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import androidx.collection.ArraySet;

import app.bridge.LoginPlugin;

import support.PayLog;

public final class ConfigLoader implements ProviderSource {
    public static ConfigLoader instance;
    public Object delegate;

    public ConfigLoader() {
    }

    public ConfigLoader(int kind) {
        // Kind 7 selects an insertion-ordered LinkedHashSet; every other value selects a
        // ArraySet.
        if (kind != 7) {
            this.delegate = new ArraySet<>();
        } else {
            this.delegate = new LinkedHashSet<>();
        }
    }

    public ConfigLoader(Context context, ChannelConfig channelConfig) {
        this.delegate = new ArrayList<>();
        // Names are matched exactly and case-sensitively. Adapters are created, initialized and
        // appended in utilityList order, and a repeated name gets its own instance.
        for (String providerName : channelConfig.utilityList) {
            LoginPlugin loginPlugin;
            if ("metrix".equals(providerName)) {
                loginPlugin = (LoginPlugin) PayLog.newInstance(LoginPlugin.class, "com.raldevio.nativeadapter.MetrixUtilityAdapter");
            } else if ("appmetrica".equals(providerName)) {
                loginPlugin = (LoginPlugin) PayLog.newInstance(LoginPlugin.class, "com.raldevio.nativeadapter.AppMetricaUtilityAdapter");
            } else if ("firebase".equals(providerName)) {
                loginPlugin = (LoginPlugin) PayLog.newInstance(LoginPlugin.class, "com.raldevio.nativeadapter.FirebaseUtilityAdapter");
            } else if ("appsflyer".equals(providerName)) {
                loginPlugin = (LoginPlugin) PayLog.newInstance(LoginPlugin.class, "com.raldevio.nativeadapter.AppsFlyerUtilityAdapter");
            } else {
                loginPlugin = null;
            }
            // An unknown name, or a known name for which newInstance returns null, aborts the
            // constructor with IllegalArgumentException. Adapters initialized earlier in the loop
            // stay initialized.
            if (loginPlugin != null) {
                loginPlugin.primeProvider(context);
                ((List) this.delegate).add(loginPlugin);
            } else {
                throw new IllegalArgumentException("Unknown utility provider: " + providerName);
            }
        }
    }

    public ConfigLoader(Object obj) {
        this.delegate = obj;
    }

    /**
     * Built with the no-arg constructor, so the shared instance's delegate is null and get on it
     * returns null.
     */
    public static ConfigLoader getInstance() {
        if (instance == null) {
            instance = new ConfigLoader();
        }
        return instance;
    }

    @Override
    public Object get() {
        return this.delegate;
    }

    /**
     * Locks on this loader and expects the set built by the int constructor. Removing an absent
     * listener changes nothing.
     */
    public synchronized void removeListener(Object listener) {
        ((Set) this.delegate).remove(listener);
    }
}
