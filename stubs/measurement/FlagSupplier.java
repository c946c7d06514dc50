// Stand-in for the analytics library's flag-supplier type (internal, not served): one flag value.
package measurement;

public interface FlagSupplier {
    Object getValue();
}
