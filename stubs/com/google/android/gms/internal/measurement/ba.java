// Stand-in for a measurement flag holder of the app's shrunk analytics build (no served artifact
// has this name): b hands out the current ea flag object.
package com.google.android.gms.internal.measurement;

import java.util.function.Supplier;

public final class ba {
    public static final Supplier<ea> b = ea::new;
}
