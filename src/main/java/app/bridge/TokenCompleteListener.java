/*
 * Receives the result of a messaging token request and reports it as a JSON callback through
 * FirebaseBridge. A successful task yields status, provider, action getToken and the token. A
 * plain query-style string is sent if building the JSON fails, and a null or failed task goes
 * through sendError with code token_error.
 */
package app.bridge;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.raldevio.nativeadapter.UnityMessenger;

public final class TokenCompleteListener implements OnCompleteListener<String> {
    @Override
    public void onComplete(Task<String> task) {
        if (task != null && task.isSuccessful()) {
            String token = task.getResult();
            // Long tokens are logged with only their first and last six characters
            UnityMessenger.log("[google][firebase] FCM token -> "
                    + (token != null && token.length() > 12 ? token.substring(0, 6) + "..." + token.substring(token.length() - 6)
                    : token == null ? "" : token));
            try {
                org.json.JSONObject result = new org.json.JSONObject();
                result.put("status", "success");
                result.put("provider", "firebase");
                result.put("action", "getToken");
                result.put("token", token == null ? "" : token);
                FirebaseBridge.sendResult(result.toString());
            } catch (org.json.JSONException error) {
                FirebaseBridge.sendResult("status=success&provider=firebase&action=" + "getToken");
            }
            return;
        }
        Throwable error = task == null ? null : task.getException();
        // When the task carries no exception, the message falls back to getToken failed.
        FirebaseBridge.sendError("getToken", "token_error", error == null ? "getToken failed" : error.getMessage());
    }
}
