/*
 * Holds a saved-state registry's restored Bundle, its restored flag and a string-keyed map of
 * Bundle providers.
 */
package androidx.savedstate;

import android.os.Bundle;

public final class a_2 {
    public Bundle b;
    public boolean c;
    public final collection.IterableMap<String, b_2> a = new collection.IterableMap<String, b_2>();
    public interface b_2 {
        Bundle a();
    }
    public interface a_3 {
        void a();
    }
}
