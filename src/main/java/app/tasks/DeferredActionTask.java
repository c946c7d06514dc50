/*
 * Runs one deferred action picked by kind, casting its target and argument to the types that
 * branch expects. The actions are: scheduling profile work on the main looper, finishing a
 * scheduler job, clearing a flag, forcing a crash-report upload, fetching a messaging result,
 * reporting chat results, errors and profile updates, opening a support URL, and failing a pending
 * ad. A target or argument of the wrong type throws ClassCastException only when run is called,
 * not when the task is built.
 */
package app.tasks;

import android.app.Activity;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.chat.ChatSession;
import app.chat.UserProfile;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.runtime.ForcedSender;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.raldevio.nativeadapter.CustomerServiceBridge;
import com.raldevio.nativeadapter.GroMoreAdAdapter.FailTimeout;
import com.raldevio.nativeadapter.GroMoreAdAdapter.PendingAd;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import app.net.ConnectResult;

public final class DeferredActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public DeferredActionTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Context context = (Context) argument;
                // On API 28 and above the main-looper handler is an async one from
                // Handler.createAsync; older versions build a plain Handler on the main looper.
                Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // Math.max(1000, 1) is 1000, so the jitter is 0 to 999 ms. A draw of 250, for
                // example, posts the work 5250 ms later.
                int i = new Random().nextInt(Math.max(1000, 1));
                // The delayed ActionTask of kind 0 then hands the context to a CloseTask on a
                // one-thread executor, off the main thread.
                handler.postDelayed(new ActionTask(0, context), i + 5000);
            }
            break;
            case 1: {
                JobService jobService = (JobInfoSchedulerService) target;
                JobParameters jobParameters = (JobParameters) argument;
                // Passing false to jobFinished tells the scheduler the job is done and should not
                // be rescheduled.
                jobService.jobFinished(jobParameters, false);
            }
            break;
            case 2: {
                Map<String, Boolean> flagStore = (Map<String, Boolean>) target;
                String string = (String) argument;
                // The flag named by the argument is stored as FALSE, whatever its earlier value.
                flagStore.put(string, Boolean.FALSE);
            }
            break;
            case 3: {
                Transport<?> eventTransport = (Transport<?>) target;
                CountDownLatch latch = (CountDownLatch) argument;
                try {
                    // Forces an upload of the transport's context at HIGHEST priority (the runtime
                    // only warns for a transport that is not its own).
                    ForcedSender.sendBlocking(eventTransport, Priority.HIGHEST);
                } catch (Exception e) {
                }
                // Because the catch swallows every exception, the latch is always counted down,
                // and a thread waiting on it is never left blocked by a failed upload.
                latch.countDown();
            }
            break;
            case 4: {
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) target;
                TaskCompletionSource<String> resultSource = (TaskCompletionSource<String>) argument;
                try {
                    // The result source is completed either with the value of
                    // the messaging token or with the exception getting it threw, so a waiting task
                    // always finishes.
                    resultSource.setResult(Tasks.await(firebaseMessaging.getToken()));
                } catch (Exception e) {
                    resultSource.setException(e);
                }
            }
            break;
            case 5: {
                ChatSession.Callback callback = (ChatSession.Callback) target;
                ConnectResult packet = (ConnectResult) argument;
                // The connect failure reaches the callback only as its message text.
                callback.onError(packet.getMessage());
            }
            break;
            case 6: {
                ChatSession chatSession = (ChatSession) target;
                UserProfile userProfile1 = (UserProfile) argument;
                // dirty is true only when the profile's userId is exactly "user".
                chatSession.dirty = "user".equals(userProfile1.userId);
                // The visitor name falls back from a non-empty nickname to the phone, then to "".
                // An empty nickname with a null phone, for example, gives "".
                String string1 = (userProfile1.nickname != null && !userProfile1.nickname.isEmpty()) ? userProfile1.nickname : (userProfile1.phone != null ? userProfile1.phone : "");
                chatSession.visitorName = string1;
                // The session is marked online before connect() is called, so the connection
                // starts with the new visitor name in place.
                chatSession.offline = false;
                chatSession.connect();
            }
            break;
            case 7: {
                ((ChatSession) target).onSessionResult((ConnectResult) argument);
            }
            break;
            case 8: {
                ((ChatSession.Callback) target).onSuccess((List) argument);
            }
            break;
            case 9: {
                Activity activity = (Activity) target;
                Uri uri = (Uri) argument;
                // Kind 9 passes the activity and URI to the support bridge to open that page.
                CustomerServiceBridge.openCustomerServiceUrl(activity, uri);
            }
            break;
            default: {
                FailTimeout failTimeout = (FailTimeout) target;
                PendingAd pendingAd = (PendingAd) argument;
                // Any kind above 9 fails the pending ad through its adapter with the fixed reason
                // "gromore_video_error".
                failTimeout.adapter.fail(pendingAd, "gromore_video_error");
            }
            break;
        }
    }
}
