// Stand-in for the GroMore/Pangle ad SDK's config builder (the SDK is not served): app id, app
// name, three switches and extra data.
package k3;

import java.util.HashMap;

public final class d_2 {
    public static final class a_2 {
        public String a;
        public String b;
        public boolean c;
        public boolean d;
        public boolean e;
        public HashMap<String, Object> f;
    }
}
