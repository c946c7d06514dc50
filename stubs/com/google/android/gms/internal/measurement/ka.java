// Stand-in for a measurement phenotype flag object of the app's shrunk analytics build (no served
// artifact has this name): each getter answers the flag's default.
package com.google.android.gms.internal.measurement;

public class ka {
    public boolean D() { return false; }
}
