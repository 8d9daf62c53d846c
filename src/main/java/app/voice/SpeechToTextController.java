/*
 * Static state and helpers for one session with a remote speech-to-text service.
 * `bindSpeechService` binds through `serviceConnection`. `cancelDialog` sends transaction 2
 * through `speechService`'s binder. `resultStub` receives results and hands them to
 * `deliverResult`. `deliverResult` ends the session once and posts the text to `resultCallback` on
 * the main thread. Because `deliverResult` does nothing while `resultDelivered` is true, that flag
 * must be cleared, and `sessionId` set, before each new session's result can get through.
 */
package app.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import app.adbwifi.VoiceCallback;
import app.launcher.LogUtil;
import app.speech.SpeechToTextProxy;
import app.speech.SpeechToTextProxyImpl;
import app.speech.SpeechToTextStub;
import app.split.MainTask;

/**
 * Drives the original car speech-to-text service.
 *
 * <p>AIDL {@code com.leapmotor.speechtotext.ISpeechToTextService}, tx 2 =
 * cancelDialog(). Results come back through {@link #resultStub}
 * ({@code com.leapmotor.speechtotext.ISpeechTextResult}).
 */
public abstract class SpeechToTextController {

    private static final String TAG           = "XpDoubao";
    private static final String ASR_PKG       = "com.leapmotor.leapmotoriflyspeechservice";
    private static final String ASR_SERVICE   = "com.leapmotor.speechtotext.service.SpeechToTextService";

    /**
     * `cancelDialog` sends nothing while this is null.
     */
    public static SpeechToTextProxy speechService;
    public static boolean serviceBound;
    public static VoiceCallback resultCallback;
    /**
     * Compared by `resultStub` with each incoming id, to drop results from earlier requests.
     */
    public static String sessionId;
    public static volatile boolean startOnBind;
    /**
     * Read and set only under the class lock in `deliverResult`.
     */
    public static boolean resultDelivered;

    public static volatile boolean listening;
    public static volatile boolean dialogActive;
    public static volatile long startTimeMillis = -1L;
    public static volatile boolean timedOut;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final TaskRunnable2 timeoutTask = new TaskRunnable2(2);

    public static final SpeechTextResultStub resultStub = new SpeechTextResultStub();

    static {
        // Attaching the stub under its descriptor lets a same-process `queryLocalInterface` with
        // that descriptor return the stub itself.
        resultStub.attachInterface(resultStub, "com.leapmotor.speechtotext.ISpeechTextResult");
    }

    public static final RemoteServiceConnection serviceConnection = new RemoteServiceConnection(1);

    public static void bindSpeechService(Context context) {
        try {
            Intent intent = new Intent("com.leapmotor.speechtotext.service.action");
            intent.setComponent(new ComponentName(ASR_PKG, ASR_SERVICE));
            // The application context keeps the binding independent of any activity's lifetime. A
            // false result is only recorded and logged; it does not end the session.
            serviceBound = context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "asr bind=" + serviceBound);
        } catch (Throwable t) {
            serviceBound = false;
            Log.e(TAG, "asr bind exception", t);
            // A bind exception ends the session with a null result, so the callback still fires
            // once.
            deliverResult(null);
        }
    }

    public static void cancelDialog() {
        // The flag is cleared before the remote call, so it ends false even if the transaction
        // fails.
        dialogActive = false;
        try {
            SpeechToTextProxy current = speechService;
            if (current != null) {
                SpeechToTextProxyImpl proxy = (SpeechToTextProxyImpl) current;
                Parcel d = Parcel.obtain(), r = Parcel.obtain();
                try {
                    d.writeInterfaceToken("com.leapmotor.speechtotext.ISpeechToTextService");
                    if (!proxy.binder.transact(2, d, r, 0)) {
                        int ignored = SpeechToTextStub.defaultCode;
                    }
                    // `readException` rethrows a remote exception, which the outer catch logs
                    // instead of propagating.
                    r.readException();
                } finally { r.recycle(); d.recycle(); }
                Log.i(TAG, "asr dialog cancel");
            }
        } catch (Throwable t) {
            LogUtil.logFailure("asr dialog cancel fail: ", t, TAG);
        }
    }

    /**
     * Deliver the recognized text (or null) to the callback, at most once.
     */
    public static void deliverResult(String text) {
        // The check and set happen as one step, so when two threads (a binder-thread result and a
        // main-thread call) race, only the first continues.
        synchronized (SpeechToTextController.class) {
            if (resultDelivered) return;
            resultDelivered = true;
        }
        listening = false;
        dialogActive = false;
        // The pending timeout task is removed so it cannot run after a result is in.
        mainHandler.removeCallbacks(timeoutTask);
        VoiceCallback callback = resultCallback;
        if (callback == null) return;
        // The callback always runs on the main looper, whichever thread delivered the text; a null
        // callback drops the text silently.
        mainHandler.post(new MainTask(callback, text, 18));
    }
}
