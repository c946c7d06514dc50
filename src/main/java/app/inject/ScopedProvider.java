/*
 * Wraps a delegate provider and memoizes its first result, so later get calls return the same
 * object. A lock-free read of the volatile instance covers the common case. Only first callers
 * enter the lock, check again, and ask the delegate once.
 */
package app.inject;

import com.google.firebase.inject.Provider;

public final class ScopedProvider<T> implements Provider<T> {
    /**
     * A private sentinel instead of null, so a delegate that returns null still has its result
     * cached.
     */
    public static final Object UNINITIALIZED = new Object();
    public volatile Object instance = UNINITIALIZED;
    public volatile Provider<T> provider;

    public ScopedProvider(ProviderSource<T> delegateProvider) {
        this.provider = delegateProvider;
    }

    public static <T> Provider<T> of(ProviderSource<T> delegate) {
        // An already-scoped delegate is returned as it is, so wrapping twice adds no second cache.
        if ((Object) delegate instanceof ScopedProvider) {
            return delegate;
        }
        return new ScopedProvider<>(delegate);
    }

    @Override
    public T get() {
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = this.instance;
                if (result == UNINITIALIZED) {
                    result = this.provider.get();
                    boolean alreadySet;
                    // The delegate can re-enter get on the same thread, because the lock is
                    // reentrant, and store a value first. A different result then throws rather
                    // than replacing the stored one.
                    if (this.instance != UNINITIALIZED) {
                        alreadySet = true;
                    } else {
                        alreadySet = false;
                    }
                    if (!(!alreadySet || this.instance == result)) {
                        StringBuilder stringBuilder = new StringBuilder("Scoped provider was invoked recursively returning different results: ");
                        stringBuilder.append(this.instance);
                        stringBuilder.append(" & ");
                        stringBuilder.append(result);
                        stringBuilder.append(". This is likely due to a circular dependency.");
                        throw new IllegalStateException(stringBuilder.toString());
                    } else {
                        this.instance = result;
                        // Released so the delegate can be collected. Once instance is set, the
                        // fast path never reads provider again.
                        this.provider = null;
                    }
                }
            }
        }
        return (T) result;
    }
}
