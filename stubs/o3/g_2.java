// Stand-in for the GroMore/Pangle mediation slot settings (the SDK is not served): j is the
// reward user id, h extra data; the stand-in does not use them.
package o3;

import java.util.HashMap;

public final class g_2 {
    public boolean a, b, f, g, i, k;
    public String c, j;
    public int d;
    public float e, l, m;
    public HashMap<String, Object> h;
    public Object n;
}
