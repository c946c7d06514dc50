/*
 * Member-less subtype of ValueProvider that ScopedProvider takes as its delegate.
 */
package app.inject;

import supply.ValueProvider;

public interface ProviderSource<T> extends ValueProvider<T> {
}
