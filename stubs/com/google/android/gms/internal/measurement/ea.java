// Stand-in for a measurement phenotype flag object of the app's shrunk analytics build (no served
// artifact has this name): each getter answers the flag's default.
package com.google.android.gms.internal.measurement;

public class ea {
    public long a0() { return 0L; }
    public boolean U() { return false; }
    public boolean E() { return false; }
    public boolean M() { return false; }
    public long u() { return 0L; }
    public long b() { return 0L; }
    public boolean l() { return false; }
    public boolean m() { return false; }
    public long z() { return 0L; }
    public boolean L() { return false; }
}
