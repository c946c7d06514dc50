package identifier;

import android.content.Context;

/** Reads the device's OAID, or null where the device has none. */
public interface OaidReader {
    String readOaid(Context context);
}
