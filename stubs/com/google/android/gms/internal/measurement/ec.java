// Stand-in for a measurement flag holder of the app's shrunk analytics build (no served artifact
// has this name): b hands out the current hc flag object.
package com.google.android.gms.internal.measurement;

import java.util.function.Supplier;

public final class ec {
    public static final Supplier<hc> b = hc::new;
}
