/*
 * Thin wrappers over two platform calls: one turns on TLS session tickets for a socket, and the
 * other binds a service whose callbacks run on a given executor.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ssl.SSLSockets;

import java.util.concurrent.Executor;

import javax.net.ssl.SSLSocket;

public final class NetUtils {
    public static void enableSessionTickets(SSLSocket socket) {
        SSLSockets.setUseSessionTickets(socket, true);
    }

    /**
     * The parameters are reordered relative to Context.bindService. The boolean returned is that
     * call's own result.
     */
    public static boolean bindServiceSafely(int flags, Context context, Intent intent, ServiceConnection serviceConnection, Executor executor) {
        return context.bindService(intent, flags, executor, serviceConnection);
    }
}
