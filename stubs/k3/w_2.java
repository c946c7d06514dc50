// Stand-in for the GroMore/Pangle ad SDK's context holder (the SDK is not served): a() gives the
// context the SDK was initialised with.
package k3;

import android.content.Context;

public final class w_2 {
    static Context context;

    public static Context a() {
        return context;
    }
}
