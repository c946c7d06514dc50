// Stand-in for the GroMore/Pangle ad SDK entry point (the SDK is not served): b() keeps the config,
// b_2.a.yb() starts the SDK and reports to its listener on the main looper, and
// a().createAdNative() loads rewarded ads. The ad units this app has registered are the ones its
// resources declare (string gromore_rewarded_ad_unit_id); an empty or other code id fails to load.
// No network, no ad service.
package k3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ads.AdSdk;

public final class v_2 {
    public static o_2 a;
    static final Handler main = new Handler(Looper.getMainLooper());

    public static void b(Context context, o_2 config) {
        w_2.context = context;
        a = config;
    }

    public static v_2 a() {
        return new v_2();
    }

    public AdNative createAdNative(Activity activity) {
        return new AdNative(activity);
    }

    public static final class b_2 {
        public static final b_2 a = new b_2();

        public void yb(Object context, o_2 config, AdSdk.Listener listener) {
            boolean ok = context != null && config.appId != null && !config.appId.isEmpty();
            main.post(() -> {
                if (ok) listener.success();
                else listener.fail(1, "app id or context missing");
            });
        }
    }

    public static final class AdNative {
        private final Activity activity;

        AdNative(Activity activity) {
            this.activity = activity;
        }

        public void loadRewardVideoAd(k3.b_2 slot, u_2.g_2 listener) {
            int id = activity.getResources().getIdentifier("gromore_rewarded_ad_unit_id", "string", activity.getPackageName());
            String registered = id == 0 ? "" : activity.getString(id).trim();
            String codeId = slot.a == null ? "" : slot.a;
            main.post(() -> {
                if (codeId.isEmpty()) listener.onError(2, "code id empty");
                else if (!codeId.equals(registered)) listener.onError(3, "unknown code id " + codeId);
                else listener.onRewardVideoAdLoad(new s0_2());
            });
        }
    }
}
