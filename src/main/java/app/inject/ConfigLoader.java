/*
 * Multipurpose holder whose single delegate field gets a different type from each constructor: a
 * set of listeners, a list of initialized utility adapters, or any supplied object. Each method
 * casts delegate to the type it needs. A method therefore works only on an instance built with the
 * matching constructor, and other pairings throw ClassCastException. get hands the delegate out as
 * a provider value.
 */
package app.inject;

import ui.StringUtils;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.internal.measurement.e5_2;
import com.raldevio.nativeadapter.ChannelConfig;

import measurement.MeasurementService;
import measurement.ResponseCallback;

import device.DeviceIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import arraymap.CompactMap;

import arrayset.CompactSet;

import events.Listener;

import app.bridge.LoginPlugin;

import pay.PayLog;

public final class ConfigLoader implements ProviderSource, ResponseCallback {
    public static ConfigLoader instance;
    public Object delegate;

    public ConfigLoader() {
    }

    public ConfigLoader(int kind) {
        // Kind 7 selects an insertion-ordered LinkedHashSet; every other value selects a
        // CompactSet.
        if (kind != 7) {
            this.delegate = new CompactSet<>();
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
                loginPlugin.init(context);
                ((List) this.delegate).add(loginPlugin);
            } else {
                throw new IllegalArgumentException(StringUtils.concat("Unknown utility provider: ", providerName));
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
    public void dispatchEvent(String name, int status, Throwable throwable, byte[] body, Map headers) {
        ((MeasurementService) this.delegate).handleResponse(name, status, throwable, body, headers);
    }

    @Override
    public Object get() {
        return this.delegate;
    }

    /**
     * Expects the delegate to be a Context. The second argument is always null here.
     */
    public String getCachedId() {
        return DeviceIds.get((Context) this.delegate, null);
    }

    // Reads key/value pairs from the configuration content provider; any failure yields an empty map.
    public Object loadConfigMap() {
        e5_2 loader = (e5_2) this.delegate;
        // Uses an unstable client, so the provider process dying shows up as a RemoteException or
        // a short cursor instead of ending this process.
        ContentProviderClient client = loader.a.acquireUnstableContentProviderClient(loader.b);
        if (client == null) {
            Log.w("ConfigurationContentLdr", "Unable to acquire ContentProviderClient, using default values");
            return Collections.emptyMap();
        }
        // The projection is e5_2.i; column 0 is read as the key and column 1 as the value.
        try (Cursor cursor = client.query(loader.b, e5_2.i, null, null, null)) {
            if (cursor == null) {
                Log.w("ConfigurationContentLdr", "ContentProvider query returned null cursor, using default values");
                return Collections.emptyMap();
            }
            int count = cursor.getCount();
            if (count == 0) {
                return Collections.emptyMap();
            }
            Map<String, String> map;
            // Up to 256 rows go into an exactly sized CompactMap. Larger results use a HashMap
            // with load factor 1.0, so 300 rows fit without resizing.
            if (count <= 256) {
                map = new CompactMap<>(count);
            } else {
                map = new HashMap<>(count, 1.0F);
            }
            while (cursor.moveToNext()) {
                // A repeated key keeps the value from the later row.
                map.put(cursor.getString(0), cursor.getString(1));
            }
            // moveToNext can stop early if the provider dies mid-read. The partial map is then
            // discarded, so callers never receive half a configuration.
            if (!cursor.isAfterLast()) {
                Log.w("ConfigurationContentLdr", "Cursor read incomplete (ContentProvider dead?), using default values");
                return Collections.emptyMap();
            }
            return map;
        } catch (RemoteException e) {
            Log.w("ConfigurationContentLdr", "ContentProvider query failed, using default values", e);
            return Collections.emptyMap();
        } finally {
            // Runs after try-with-resources has closed the cursor, on every path, including the
            // early returns.
            client.release();
        }
    }

    /**
     * Locks on this loader and expects the set built by the int constructor. Removing an absent
     * listener changes nothing.
     */
    public synchronized void removeListener(Listener listener) {
        ((Set) this.delegate).remove(listener);
    }
}
