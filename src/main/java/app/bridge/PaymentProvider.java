/*
 * Pay provider: init with an activity, check whether it can handle the pay arguments, then start
 * the payment through a result forwarder; the lifecycle calls and the price and order queries do
 * nothing by default.
 */
package app.bridge;

import android.app.Activity;

import com.raldevio.nativeadapter.ResultForwarder;

public interface PaymentProvider extends Provider {
    void init(Activity activity);
    boolean canHandle(String args);
    void startPay(ResultForwarder callback, String args);
    default void onResume() {}
    default void onPause() {}
    default void onReset() {}
    default void queryPrices() {}
    default void confirmOrder() {}
    default void destroy() {}
}
