/*
 * Returns one of several values picked by a mode number, and separately reads a device identifier
 * from a content provider. getValue checks the mode on every call. Each mode from 8 to 28 has its
 * own branch, which fetches the current instance held in a static b field, casts it and calls one
 * getter. Any other mode uses the default branch. readOaid takes a Context and uses no state of
 * this object, so the two methods are independent.
 */
package app.oaid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.internal.measurement.ad;
import com.google.android.gms.internal.measurement.ba;
import com.google.android.gms.internal.measurement.bd;
import com.google.android.gms.internal.measurement.cc;
import com.google.android.gms.internal.measurement.dc;
import com.google.android.gms.internal.measurement.ea;
import com.google.android.gms.internal.measurement.ec;
import com.google.android.gms.internal.measurement.ha;
import com.google.android.gms.internal.measurement.hc;
import com.google.android.gms.internal.measurement.ic;
import com.google.android.gms.internal.measurement.jc;
import com.google.android.gms.internal.measurement.ka;
import com.google.android.gms.internal.measurement.lb;
import com.google.android.gms.internal.measurement.ob;
import com.google.android.gms.internal.measurement.pb;
import com.google.android.gms.internal.measurement.qb;
import com.google.android.gms.internal.measurement.ra;
import com.google.android.gms.internal.measurement.sa;
import com.google.android.gms.internal.measurement.ta;
import com.google.android.gms.internal.measurement.wa;
import com.google.android.gms.internal.measurement.wc;
import com.google.android.gms.internal.measurement.zc;

import identifier.OaidReader;

import measurement.FlagSupplier;
import measurement.MeasurementFlags;

import java.util.List;

public class OaidProvider implements OaidReader, FlagSupplier {
    /**
     * Public and non-final, so a change takes effect on the next getValue call. Values outside 8
     * to 28 select the default branch.
     */
    public int mode;

    public OaidProvider() {
        // Mode 6 matches no case, so an instance built this way always takes getValue's default
        // branch.
        this(6);
    }

    public OaidProvider(int mode) {
        this.mode = mode;
    }

    // Each branch reads the shared flag list first so its class is initialized.
    @Override
    public final Object getValue() {
        // Every branch casts the fetched instance to a fixed type, so an instance of another type
        // makes that branch throw ClassCastException.
        switch (this.mode) {
            case 8: {
                List flags = MeasurementFlags.ALL;
                return ((ic) jc.b.get()).f();
            }
            case 9: {
                List flags = MeasurementFlags.ALL;
                return ((ic) jc.b.get()).G();
            }
            case 10: {
                List flags = MeasurementFlags.ALL;
                return ((ra) sa.b.get()).B();
            }
            case 11: {
                List flags = MeasurementFlags.ALL;
                return ((pb) qb.b.get()).C();
            }
            case 12: {
                List flags = MeasurementFlags.ALL;
                // Modes 12, 20, 21, 22 and 25 narrow the getter's result with an int cast before
                // boxing, so the caller receives an Integer. If the getter returns a long, bits
                // above 32 are dropped: 4294967297 becomes 1.
                return (int) ((ea) ba.b.get()).a0();
            }
            case 13: {
                List flags = MeasurementFlags.ALL;
                return ((ob) lb.b.get()).A();
            }
            case 14: {
                List flags = MeasurementFlags.ALL;
                return ((ad) bd.b.get()).A();
            }
            case 15: {
                List flags = MeasurementFlags.ALL;
                return ((ea) ba.b.get()).U();
            }
            case 16: {
                List flags = MeasurementFlags.ALL;
                return ((ea) ba.b.get()).E();
            }
            case 17: {
                List flags = MeasurementFlags.ALL;
                return ((ka) ha.b.get()).D();
            }
            case 18: {
                List flags = MeasurementFlags.ALL;
                return ((ea) ba.b.get()).M();
            }
            case 19: {
                List flags = MeasurementFlags.ALL;
                return ((cc) dc.b.get()).D();
            }
            case 20: {
                List flags = MeasurementFlags.ALL;
                return (int) ((cc) dc.b.get()).C();
            }
            case 21: {
                List flags = MeasurementFlags.ALL;
                return (int) ((ea) ba.b.get()).u();
            }
            case 22: {
                List flags = MeasurementFlags.ALL;
                return (int) ((ea) ba.b.get()).b();
            }
            case 23: {
                List flags = MeasurementFlags.ALL;
                return ((ea) ba.b.get()).l();
            }
            case 24: {
                List flags = MeasurementFlags.ALL;
                return ((ea) ba.b.get()).m();
            }
            case 25: {
                List flags = MeasurementFlags.ALL;
                return (int) ((ea) ba.b.get()).z();
            }
            case 26: {
                List flags = MeasurementFlags.ALL;
                return ((hc) ec.b.get()).A();
            }
            case 27: {
                List flags = MeasurementFlags.ALL;
                return ((zc) wc.b.get()).A();
            }
            case 28: {
                List flags = MeasurementFlags.ALL;
                return ((wa) ta.b.get()).B();
            }
            // Reached for the no-arg default 6, for any mode below 8 and for any mode above 28.
            default: {
                List flags = MeasurementFlags.ALL;
                return ((ea) ba.b.get()).L();
            }
        }
    }

    @Override
    public final String readOaid(Context context) {
        Uri uri = Uri.parse("content://cn.nubia.provider.deviceid.dataid/oaid");
        String oaid = null;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        // A null cursor, which ContentResolver.query returns when no provider matches, or an empty
        // cursor leaves oaid null, so callers must handle a null result. Only the first row is
        // read.
        if (cursor != null) {
            if (cursor.moveToNext()) {
                oaid = cursor.getString(cursor.getColumnIndex("device_ids_grndid"));
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        return oaid;
    }
}
