/*
 * Kind 1: delivers a WeChat pay result to its callback on the UI thread, through
 * WeChatPayAdapter.sendResult.
 */
package results;

import app.bridge.ResultCallback;

import com.raldevio.nativeadapter.WeChatPayAdapter;

public final class ResultRunnable implements Runnable {
    public final ResultCallback callback;
    public final String status;
    public final String error;
    public final String message;
    public final int kind;

    public ResultRunnable(ResultCallback callback, String status, String error, String message, int kind) {
        this.callback = callback;
        this.status = status;
        this.error = error;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        WeChatPayAdapter.sendResult(callback, status, error, message);
    }
}
