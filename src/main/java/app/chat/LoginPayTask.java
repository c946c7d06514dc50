/*
 * Runs either a phone and password login (kind 0) or a payment through the SDK's PayTask (kind 1),
 * chosen by the constructor. Both paths share the fields: for payment, phone holds the order
 * string, password holds the Activity, target the adapter and callback the result forwarder. Login
 * outcomes go through session.handler, while payment results go to the Activity's UI thread.
 */
package app.chat;

import android.app.Activity;
import android.os.Handler;

import com.alipay.sdk.app.PayTask;
import com.raldevio.nativeadapter.AlipayPayAdapter;
import com.raldevio.nativeadapter.ResultForwarder;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.ResultCallback;
import app.callbacks.DispatchTask;
import app.callbacks.LoginResultTask;
import app.callbacks.PostResultTask;
import support.PayLog;
import app.net.ConnectResult;
import app.net.FrameEncoder;
import app.ui2.AuthCallbackAdapter;

public final class LoginPayTask implements Runnable {
  public final int kind;
  public final Object target;
  public final Object password;
  public final Object callback;
  public final String phone;

  /**
   * This is the payment constructor; kind 1 passes through the switch's empty default into the
   * payment code.
   */
  public LoginPayTask(AlipayPayAdapter adapter, Activity activity, String orderInfo, ResultForwarder forwarder) {
    this.kind = 1;
    this.target = adapter;
    this.phone = orderInfo;
    this.password = activity;
    this.callback = forwarder;
  }

  public LoginPayTask(ChatSession chat, String phone, String password, AuthCallbackAdapter callback) {
    this.kind = 0;
    this.target = chat;
    this.phone = phone;
    this.password = password;
    this.callback = callback;
  }

  @Override
  public final void run() {
    AlipayPayAdapter adapter;
    switch (kind) {
      case 0:
        ChatSession session = (ChatSession) target;
        ChatSession.Callback loginCallback = (ChatSession.Callback) callback;
        String passwordText = (String) password;
        Handler handler = session.handler;

        try {
          JSONObject body = new JSONObject();

          // A JSONException leaves payload as the possibly partly filled body, and the request is
          // sent anyway.
          JSONObject payload;
          try {
            body.put("phone", phone);
            body.put("password", passwordText);
            payload = body;
          } catch (JSONException e) {
            payload = body;
          }

          // Request 10014 is sent with a null id, and the response is unwrapped and parsed into a
          // login result for LoginResultTask.
          handler.post(new LoginResultTask(session, FrameEncoder.parseLogin(FrameEncoder.unwrap(session.frames.request(10014, (String) null, payload))), loginCallback, 1));
        } catch (ConnectResult e) {
          // A network failure reaches the caller's callback through DispatchTask kind 4.
          handler.post(new DispatchTask(4, loginCallback, e));
        }

        // Returning here keeps the login path out of the payment code below.
        return;
      default:
    }

    adapter = (AlipayPayAdapter) target;
    Activity activity = (Activity) password;
    ResultCallback payCallback = (ResultCallback) callback;
    AtomicBoolean inProgress = adapter.inProgress;

    String result;
    try {
      // parsePayResult converts the raw SDK result into the string handed to the callback.
      result = AlipayPayAdapter.parsePayResult((new PayTask(activity)).payV2(phone, true));
    } catch (Exception e) {
      // Any SDK exception is logged with its class name and a sanitized message and replaced by an
      // error result JSON, so the callback is still called.
      StringBuilder message = new StringBuilder("payV2 threw ");
      message.append(e.getClass().getSimpleName());
      message.append(": ");
      message.append(AlipayPayAdapter.sanitizeForLog(e.getMessage()));
      PayLog.log("Alipay", message.toString());
      result = AlipayPayAdapter.buildResultJson("error", "sdk_error", "Alipay SDK failed");
    } finally {
      // inProgress is cleared whether or not payV2 threw, which lets the adapter accept another
      // payment.
      inProgress.set(false);
    }

    PayLog.log("Alipay", "payV2 callback dispatched");
    // The result is delivered on the UI thread through PostResultTask kind 3.
    activity.runOnUiThread(new PostResultTask(3, payCallback, result));
  }
}
