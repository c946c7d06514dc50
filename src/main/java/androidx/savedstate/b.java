/*
 * Restores and saves the state of an a_2 registry for an owner whose lifecycle this code reads.
 * Restoring must happen once, while that lifecycle is still INITIALIZED: it adds a Recreator observer
 * and stores the saved sub-bundle in the registry. Saving merges that stored bundle with a fresh
 * bundle from each registered provider, all under one fixed key.
 */
package androidx.savedstate;

import android.os.Bundle;

import androidx.arch.core.internal.SafeIterableMap;
import androidx.lifecycle.Lifecycle;

import java.util.Iterator;
import java.util.Map;

public final class b {
    public final SavedStateRegistryOwner a;
    public final a b;
    public b(SavedStateRegistryOwner owner) {
        this.a = owner;
        this.b = new a();
    }
    public final void a(Bundle savedState) {
        SavedStateRegistryOwner owner = a;
        Lifecycle lifecycle = owner.getLifecycle();
        // Restoring after the owner has left INITIALIZED throws at once, before any observer is
        // added.
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        lifecycle.addObserver(new Recreator(owner));
        a registry = this.b;
        // A second restore throws here, but only after another Recreator observer has been added
        // above.
        if (registry.c) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        // A null saved state leaves registry.b as it was, so nothing is merged back on save.
        if (savedState != null) {
            registry.b = savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
        }
        registry.c = true;
    }
    public final void b(Bundle outBundle) {
        a registry = this.b;
        Bundle components = new Bundle();
        Bundle savedState = registry.b;
        // The providers are written after the stored entries, so a provider with the same key
        // replaces the stale bundle from the last restore.
        if (savedState != null) {
            components.putAll(savedState);
        }
        SafeIterableMap providers = registry.a;
        Iterator iterator = providers.iteratorWithAdditions();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            a.b_2 provider = (a.b_2) entry.getValue();
            components.putBundle(key, provider.a());
        }
        outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", components);
    }
}
