// Stand-in for the GroMore/Pangle ad SDK's ad request slot (the SDK is not served): field a is the
// code id; the others are request settings the stand-in does not use.
package k3;

public final class b_2 {
    public String a;
    public int b, c, f, l, m, n, q, z;
    public float d, e;
    public boolean g, h, i, o;
    public String j, k, p, r, s, t, u, v, w, A;
    public s_2 x;
    public o3.g_2 y;
}
