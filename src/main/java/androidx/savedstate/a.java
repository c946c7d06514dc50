/*
 * Holds a saved-state registry's restored Bundle, its restored flag and a string-keyed map of
 * Bundle providers.
 */
package androidx.savedstate;

import android.os.Bundle;

import androidx.arch.core.internal.SafeIterableMap;

public final class a {
    public Bundle b;
    public boolean c;
    public final SafeIterableMap<String, b_2> a = new SafeIterableMap<String, b_2>();
    public interface b_2 {
        Bundle a();
    }
    public interface a_3 {
        void a();
    }
}
