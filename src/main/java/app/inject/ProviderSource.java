/*
 * Member-less subtype of Provider that ScopedProvider takes as its delegate.
 */
package app.inject;

import com.google.firebase.inject.Provider;

public interface ProviderSource<T> extends Provider<T> {
}
