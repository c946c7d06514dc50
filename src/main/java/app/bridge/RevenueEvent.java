/*
 * Parses a delimited event body into an immutable revenue event and derives a second revenue
 * figure from it. parse splits the body with ArgUtils, normalises a few known event names, checks
 * revenue and quantity, then hands the fields to the constructor. The constructor computes
 * revenueUsd and assembles a parameter map from the optional JSON payload and the event's own
 * fields. Bad input surfaces as IllegalArgumentException with a short code as its message.
 */
package app.bridge;

import android.text.TextUtils;

import util.ArgUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RevenueEvent {
    /**
     * Divisor for revenueUsd, built from a string so its scale is exact.
     */
    public static final BigDecimal thousand = new BigDecimal("1000");

    public final String name;
    public final String orderId;
    public final String productId;
    public final BigDecimal revenueToman;
    public final BigDecimal revenueUsd;
    public final double quantity;
    public final boolean hasQuantity;
    public final Map<String, Object> parameters;

    public RevenueEvent(String name, BigDecimal revenueToman, double quantity, boolean hasQuantity, String orderId, String productId, String parametersJson) {
        this.name = name;
        this.revenueToman = revenueToman;
        // Divides by 1000 at six decimal places with half-up rounding, then drops trailing zeros:
        // 25000 gives 25, 1234.5 gives 1.2345 and 1 gives 0.001.
        this.revenueUsd = revenueToman.divide(thousand, 6, RoundingMode.HALF_UP).stripTrailingZeros();
        this.quantity = quantity;
        this.hasQuantity = hasQuantity;
        this.orderId = orderId;
        this.productId = productId;
        // Collects the event parameters from the JSON payload and the event fields
        parameters = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(parametersJson)) {
            try {
                JSONObject json = new JSONObject(parametersJson);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = json.opt(key);
                    // Empty keys and null or JSON null values are skipped, and each kept value is
                    // stored as its string form, so a nested object becomes its JSON text.
                    if (!TextUtils.isEmpty(key) && value != null && value != JSONObject.NULL) {
                        parameters.put(key, value.toString());
                    }
                }
            } catch (JSONException error) {
                // Malformed JSON becomes an argument error that keeps the parse exception as its
                // cause.
                throw new IllegalArgumentException("invalid_event_parameters_json", error);
            }
        }
        // Revenue keys are added only for strictly positive revenue, and they overwrite same-named
        // payload keys, as do the order, product and quantity keys below.
        if (this.revenueToman.signum() > 0) {
            parameters.put("revenue_toman", this.revenueToman.doubleValue());
            parameters.put("revenue_usd", revenueUsd.doubleValue());
            parameters.put("currency", "USD");
        }
        if (!TextUtils.isEmpty(this.orderId)) {
            parameters.put("order_id", this.orderId);
        }
        if (!TextUtils.isEmpty(this.productId)) {
            parameters.put("product_id", this.productId);
        }
        if (this.hasQuantity) {
            parameters.put("quantity", this.quantity);
        }
    }

    public static RevenueEvent parse(String body) {
        // Fields are read by position: 0 event name, 1 revenue, 2 order id, 3 product id, 4
        // quantity, 5 parameter JSON, so the array must hold at least six entries.
        String[] fields = ArgUtils.split(body);
        String rawEvent = fields[0] == null ? "" : fields[0].trim();
        String lowerEvent = rawEvent.toLowerCase(Locale.US);
        String event = rawEvent;
        // Known names match case-insensitively. Only purchase changes spelling, becoming Purchase,
        // while the other three come out lower case, and any other name is kept as trimmed.
        if ("purchase".equals(lowerEvent)) event = "Purchase";
        else if ("first_purchase".equals(lowerEvent)) event = "first_purchase";
        else if ("tutorial_start".equals(lowerEvent)) event = "tutorial_start";
        else if ("tutorial_finish".equals(lowerEvent)) event = "tutorial_finish";
        if (TextUtils.isEmpty(event)) {
            throw new IllegalArgumentException("event_name_required");
        }
        BigDecimal revenue = BigDecimal.ZERO;
        // A blank revenue field means zero, which is accepted for every event except Purchase.
        if (!TextUtils.isEmpty(fields[1])) {
            try {
                revenue = new BigDecimal(fields[1].trim());
            } catch (NumberFormatException error) {
                throw new IllegalArgumentException("invalid_revenue_toman");
            }
        }
        double quantity = 1.0;
        if (!TextUtils.isEmpty(fields[4])) {
            try {
                quantity = Double.parseDouble(fields[4].trim());
                // Zero and negative quantities are rejected with the same error code as text that
                // does not parse.
                if (quantity <= 0) throw new NumberFormatException();
            } catch (NumberFormatException error) {
                throw new IllegalArgumentException("invalid_quantity");
            }
        }
        if ("Purchase".equals(event) && revenue.signum() <= 0) {
            throw new IllegalArgumentException("positive_revenue_toman_required");
        }
        // hasQuantity records whether a quantity was given, which keeps the default of 1.0 apart
        // from an explicit 1.
        return new RevenueEvent(event, revenue, quantity, !TextUtils.isEmpty(fields[4]), fields[2], fields[3], fields[5]);
    }
}
