/*
 * The fields of a recordError reply: the error message and its optional detail.
 */
package model;

import app.bridge.FirebaseBridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorRecord implements FirebaseBridge.JsonCallback {
    public final String message;
    public final String detail;

    public ErrorRecord(String message, String detail) {
        this.message = message;
        this.detail = detail;
    }

    @Override
    public void write(JSONObject json) throws JSONException {
        json.put("message", message);
        json.put("detail", detail);
    }
}
