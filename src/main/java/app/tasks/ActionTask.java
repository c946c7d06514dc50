/*
 * Runs one of several actions picked by kind, each on a target cast to the type that branch
 * expects. Kind 3 is the long-running socket reader: it reads frames until stopped, joins
 * fragmented text, answers pings and stops on a close frame. It posts each complete message,
 * stamped with the connection generation, to the chat session's handler as a SocketEventTask.
 * Whatever ends the loop, it closes the client and posts a close callback. The other kinds reset a
 * chat session, start a close task or scroll a chat view.
 */
package app.tasks;

import android.content.Context;

import app.chat.CallbackTask;
import app.chat.ChatSession;
import app.chat.SocketCallback;
import app.chat.StaleGuardTask;

import app.ui2.ChatView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;


import app.net.Frames;
import app.net.SocketClient;

public final class ActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public ActionTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public final void run() {
        switch (kind) {
            // With no core threads, at most one thread and an unbounded queue, the CloseTask runs
            // on a fresh worker thread, and that thread ends once the queue is empty.
            case 0 -> new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()).execute(new CloseTask(0, (Context) target));
            case 3 -> {
                SocketClient socketClient = (SocketClient) target;
                ByteArrayOutputStream frameBuf = new ByteArrayOutputStream();
                try {
                    // Opcodes follow WebSocket framing: 0 continues a message, 1 starts text, 8
                    // closes and 9 is a ping. Other opcodes are read and ignored.
                    while (socketClient.running) {
                        Frames.Frame frame = Frames.readFrame(socketClient.input);
                        // Every frame, control frames included, refreshes lastReadAt, so ping
                        // traffic alone keeps the read time current.
                        socketClient.lastReadAt = System.currentTimeMillis();
                        int n = frame.opcode;
                        if (n != 0) {
                            if (n != 1) {
                                if (n == 8) {
                                    socketClient.running = false;
                                } else {
                                    if (n == 9) {
                                        // Answer a ping with a pong carrying the same payload
                                        synchronized (socketClient) {
                                            byte[] pl = frame.payload;
                                            if (pl == null) {
                                                pl = new byte[0];
                                            }
                                            socketClient.send(Frames.pack(10, pl));
                                        }
                                    }
                                }
                            } else {
                                // A final text frame is a whole message and is posted directly. A
                                // non-final one starts a new buffer, and reset drops any leftover
                                // partial data.
                                if (frame.isFinal) {
                                    SocketClient.SocketListener listener = socketClient.listener;
                                    String text = new String(frame.payload, StandardCharsets.UTF_8);
                                    SocketCallback callback = (SocketCallback) listener;
                                    // The generation is captured now, so the posted task drops the
                                    // text if the session has since opened a newer connection.
                                    SocketEventTask msgTask = new SocketEventTask(callback.generation, 1, callback, text);
                                    callback.session.handler.post(msgTask);
                                } else {
                                    frameBuf.reset();
                                    frameBuf.write(frame.payload);
                                }
                            }
                        } else {
                            // Continuation data is appended until a final frame arrives, then
                            // decoded as UTF-8 all at once. For example, "he" then "llo" posts
                            // "hello". Decoding only the whole buffer keeps multi-byte characters
                            // that are split across frames intact.
                            frameBuf.write(frame.payload);
                            if (frame.isFinal) {
                                String full = new String(frameBuf.toByteArray(), StandardCharsets.UTF_8);
                                frameBuf.reset();
                                SocketCallback callback = (SocketCallback) socketClient.listener;
                                SocketEventTask msgTask = new SocketEventTask(callback.generation, 1, callback, full);
                                callback.session.handler.post(msgTask);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // An exception while still running is reported through a StaleGuardTask. After
                    // a close frame has cleared running, an exception is silent.
                    if (socketClient.running) {
                        SocketCallback callback = (SocketCallback) socketClient.listener;
                        StaleGuardTask errTask = new StaleGuardTask(callback, callback.generation);
                        callback.session.handler.post(errTask);
                    }
                } finally {
                    // However the loop ended, the client is marked stopped, closed, and a kind-2
                    // CallbackTask with the current generation is posted to the session.
                    socketClient.running = false;
                    socketClient.close();
                    SocketCallback callback = (SocketCallback) socketClient.listener;
                    CallbackTask closeTask = new CallbackTask(callback.generation, 2, callback);
                    callback.session.handler.post(closeTask);
                }
            }
            case 4 -> {
                ChatSession chatSession = (ChatSession) target;
                // Clearing the account key and storage, then marking the session offline, leaves
                // it with no saved identity before the redraw.
                chatSession.accountKey = "";
                chatSession.storage.clearSession();
                chatSession.offline = true;
                chatSession.redraw();
            }
            default -> {
                ChatView chatView = (ChatView) target;
                int count = chatView.messageAdapter.getCount();
                // An empty adapter is skipped because setSelection(count - 1) would be -1.
                // Otherwise the list jumps to the last message.
                if (count > 0) {
                    chatView.messageList.setSelection(count - 1);
                }
            }
        }
    }
}
