/*
 * Reports a failed ad load by passing the request to the adapter's fail method with the text
 * gromore_load_failed:code:message. A null message becomes empty, so code 3 with no message gives
 * gromore_load_failed:3:.
 */
package app.bridge;

import com.raldevio.nativeadapter.GroMoreAdAdapter;

public final class LoadFailureTask implements Runnable {
    public final GroMoreAdAdapter.AdLoader loader;
    public final GroMoreAdAdapter.PendingAd request;
    public final int errorCode;
    public final String errorMessage;

    public LoadFailureTask(GroMoreAdAdapter.AdLoader loader, GroMoreAdAdapter.PendingAd request, int errorCode, String errorMessage) {
        this.loader = loader;
        this.request = request;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override public void run() {
        loader.adapter.fail(request, "gromore_load_failed:" + errorCode + ":" + (errorMessage == null ? "" : errorMessage));
    }
}
