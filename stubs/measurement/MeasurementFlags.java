// Stand-in for the analytics library's flag registry (internal, not served): the list of all flags,
// which a flag supplier reads so that the registry is initialized first.
package measurement;

import java.util.ArrayList;
import java.util.List;

public final class MeasurementFlags {
    public static final List ALL = new ArrayList();
}
