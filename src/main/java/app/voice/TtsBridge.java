package app.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import app.launcher.LogUtil;
import app.split.SplitEdgeTask;
import app.split.TaskRunnable;

/**
 * Original-car TTS remote-service bridge.
 *
 * <p>Binds to {@code com.leapmotor.aispeech.service.RemoteTtsService},
 * registers {@link #clientBinder} as client, then drives
 * {@code startSpeak}/{@code stopSpeak} over raw {@code transact}.
 *
 * <p>Transact codes:
 * <ul>
 *   <li>{@code 1} = registerClient(client, type)</li>
 *   <li>{@code 4} = startSpeak(client, String text)</li>
 *   <li>{@code 7} = stopSpeak(client)</li>
 * </ul>
 *
 * <p>The interface descriptor is resolved at runtime via
 * {@code IBinder.getInterfaceDescriptor} after binding.
 */
public abstract class TtsBridge {

    private static final String TAG                = "XpDoubao";
    private static final String PKG                = "com.leapmotor.aispeech";
    private static final String SVC                = "com.leapmotor.aispeech.service.RemoteTtsService";
    private static final String CLIENT_DESC        = "com.leapmotor.aispeech.ITtsAidlClient";
    private static final String LISTENER_DESC      = "com.leapmotor.aispeech.ITtsAidlListener";
    private static final int TYPE                  = 3;

    private static final int TC_START_SPEAK        = 4;
    private static final int TC_STOP_SPEAK         = 7;

    /**
     * Guards pendingCallback and requestSequence so the two always change together.
     */
    public static final Object lock = new Object();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Handler focusHandler = new Handler(Looper.getMainLooper());
    public static volatile TaskRunnable pendingCallback;
    public static volatile int requestSequence;
    public static volatile String clientDescriptor;
    public static volatile String listenerDescriptor = LISTENER_DESC;
    public static boolean clientRegistered;

    /** AIDL remote service binder; null until bound + ready. */
    public static IBinder service;
    public static String pendingText;
    public static boolean serviceBound;

    public static AudioManager audioManager;
    public static volatile boolean audioFocusHeld;

    /**
     * Speak {@code text}: if edge-tts is enabled and network is online, use
     * edge-tts playback. Otherwise, fall back to the original
     * RemoteTtsService.
     */
    public static boolean speak(final Context ctx, String text, final TaskRunnable onComplete) {
        // Blank or whitespace-only text never reaches either engine, but onComplete is still
        // posted so a caller waiting on it is released.
        if (text == null || text.trim().isEmpty()) {
            if (onComplete != null) new Handler(Looper.getMainLooper()).post(onComplete);
            return false;
        }
        // Focus is requested only while not already held, so back-to-back calls do not stack
        // requests.
        if (!audioFocusHeld) {
            try {
                if (audioManager == null) {
                    audioManager = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                }
                if (audioManager != null) {
                    int r = audioManager.requestAudioFocus(focusListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    // Marked held only when granted. A refused request leaves the flag false, so
                    // the next speak asks again.
                    audioFocusHeld = (r == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                    // 兜底：延迟后执行释放任务。
                    focusHandler.removeCallbacks(focusReleaseTask);
                    focusHandler.postDelayed(focusReleaseTask, FOCUS_RELEASE_DELAY_MS);
                }
            } catch (Throwable t) {
                LogUtil.logThrowable(t, new StringBuilder("requestAudioFocus: "), TAG);
            }
        }
        // Edge-tts is preferred when enabled and online; if it does not accept
        // the text, fall back to the car service.
        android.content.SharedPreferences sp =
                ctx.getApplicationContext().getSharedPreferences("xp_doubao", Context.MODE_PRIVATE);
        boolean edgeOn = sp.getBoolean("edge_tts_on", true)
                       && app.voice.VoiceHelper.isNetworkAvailable(ctx);
        if (edgeOn) {
            boolean ok = app.voice.VoiceHelper.speakEdgeText(ctx, text,
                    new EdgeFallback(ctx, text));
            if (ok) {
                // Timeout grows with text length, clamped to [25 s, 60 s].
                long timeoutMs = Math.min(60_000L, text.length() * 350L + 8_000L);
                long floorMs = 25_000L;
                timeoutMs = Math.max(timeoutMs, floorMs);
                setPendingCallback(onComplete, timeoutMs);
                return true;
            }
            Log.w(TAG, "edge 未受理，回退原车");
        }
        // The car path has no floor: 10 chars gives 11 500 ms, and 200 chars gives 60 s.
        long timeoutMs = Math.min(60_000L, text.length() * 350L + 8_000L);
        // Set before the call so a synchronous failure can be completed below. Completing bumps
        // requestSequence, so this timeout's reqId goes stale.
        setPendingCallback(onComplete, timeoutMs);
        boolean ok = speakViaOriginalService(ctx, text);
        if (!ok) {
            completePendingCallback();
        }
        return ok;
    }

    /** Delay after which {@link #focusReleaseTask} runs while focus is held. */
    private static final long FOCUS_RELEASE_DELAY_MS = 30_000L;
    public static final SplitEdgeTask focusReleaseTask = new SplitEdgeTask(3);
    public static void abandonAudioFocus() {
        focusHandler.removeCallbacks(focusReleaseTask);
        if (audioFocusHeld && audioManager != null) {
            audioFocusHeld = false;
            try { audioManager.abandonAudioFocus(focusListener); } catch (Throwable ignored) {}
        }
    }

    public static final AudioFocusListener focusListener = new AudioFocusListener();

    /**
     * 原车 TTS 降级路径。服务未就绪时先绑定并把文本排队。
     */
    public static boolean speakViaOriginalService(final Context ctx, String text) {
        if (text == null || text.trim().isEmpty()) return false;
        if (service == null) {
            boolean ok = bindRemoteService(ctx);
            // A bind still connecting returns false with serviceBound set; the text waits for it too.
            if (!ok && !serviceBound) {
                Log.w(TAG, "原车 TTS 通道不可用（组件不存在或无权限）");
                return false;
            }
            // Only the latest text is kept; an earlier queued text is replaced.
            TtsBridge.pendingText = text;
            Log.i(TAG, "tts not ready, queued");
            // Returns true although nothing has been spoken yet, because the text waits for the
            // connection.
            return true;
        }
        return transactStartSpeak(text);
    }

    public static void setPendingCallback(TaskRunnable done, long timeoutMs) {
        int reqId;
        synchronized (lock) {
            // Any previous callback is dropped without being run. Bumping the sequence leaves its
            // timeout holding a stale reqId.
            pendingCallback = done;
            reqId = ++requestSequence;
        }
        mainHandler.postDelayed(new SpeakTimeoutTask(reqId, timeoutMs), timeoutMs);
    }

    public static void completePendingCallback() {
        final TaskRunnable done;
        // Read and cleared under the lock, so a second completion finds null and posts nothing.
        synchronized (lock) {
            done = pendingCallback;
            pendingCallback = null;
            requestSequence += 1;
        }
        abandonAudioFocus();
        if (done != null) new Handler(Looper.getMainLooper()).post(done);
    }

    /** Stop any in-flight TTS playback: cancel edge-tts speech, release
     *  any held Audio focus, and tell the car's own TTS service to stop. */
    public static void stopSpeak() {
        app.voice.VoiceHelper.cancelEdgeSpeech();
        abandonAudioFocus();
        // The waiting callback is discarded, not run, when speech is stopped.
        synchronized (lock) {
            pendingCallback = null;
            requestSequence += 1;
        }
        // Without a connected service, only edge speech, focus and the local state are stopped.
        if (service == null) return;
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            d.writeInterfaceToken(getClientDescriptor());
            d.writeStrongBinder(clientBinder);
            service.transact(TC_STOP_SPEAK, d, r, 0);
            r.readException();
            int ret = r.readInt();
            Log.i(TAG,"tts stopSpeak ret="+ret);
        } catch (Throwable t) {
            Log.e(TAG,"tts stopSpeak exception",t);
        } finally {
            d.recycle(); r.recycle();
        }
    }

    /** Bind the original car RemoteService. No-op if already bound. */
    public static boolean bindRemoteService(Context ctx) {
        if (service != null) return true;
        // A bind was requested but has not connected yet, so further calls return false instead of
        // binding again. A failed bind leaves serviceBound false and the next call retries.
        if (serviceBound) return false;
        Intent i = new Intent();
        ComponentName cn = new ComponentName(
            PKG, SVC);
        i.setComponent(cn);
        try{
            serviceBound=ctx.getApplicationContext().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            Log.i(TAG,"tts bind RemoteTtsService="+serviceBound);
            return serviceBound;
        } catch (Throwable t) {
            serviceBound = false;
            Log.e(TAG,"tts bind exception",t);
            return false;
        }
    }

    /** Return the RemoteService interface descriptor; falls back to constant
     *  if binder is null or getInterfaceDescriptor is unsupported. */
    public static String getClientDescriptor() {
        String cached = clientDescriptor;
        // The first result, fallback included, is cached, and later calls skip the binder.
        if(cached!=null) return cached;
        String result=CLIENT_DESC;
        try {
            // A null service throws here and is caught, which yields CLIENT_DESC.
            String d= service.getInterfaceDescriptor();
            if (d!=null && d.length()>0) {
                result = d;
            }
        } catch (Throwable t) {
            LogUtil.logThrowable(t, new StringBuilder("tts getInterfaceDescriptor: "), TAG);
        }
        clientDescriptor = result;
        Log.i(TAG,"tts client desc="+result);
        return result;
    }

    /** Send startSpeak for {@code text}; registers the client first if needed. */
    public static boolean transactStartSpeak(String text) {
        // Does nothing once registered or while the service is unbound.
        registerClient();
        IBinder binder = service;
        if (binder == null) return false;
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        int ret;
        try {
            d.writeInterfaceToken(getClientDescriptor());
            d.writeStrongBinder(clientBinder);
            d.writeString(text);
            service.transact(TC_START_SPEAK, d, r, 0);
            r.readException();
            ret = r.readInt();
        } catch (Throwable t) {
            Log.e(TAG,"tts startSpeak exception",t);
            return false;
        } finally { d.recycle(); r.recycle(); }
        LogUtil.logAppended(new StringBuilder("tts startSpeak ret=").append(ret).append(" text="), text, TAG);
        // Non-negative replies and 10000 count as accepted; any other negative reply is a failure.
        return ret >= 0 || ret == 10000;
    }

    /** Client binder passed to the TTS service with each call. */
    public static final TtsClientStub clientBinder = new TtsClientStub();
    public static final RemoteServiceConnection serviceConnection = new RemoteServiceConnection(0);

    public static void registerClient() {
        if (service == null || clientRegistered) return;
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            d.writeInterfaceToken(getClientDescriptor());
            d.writeStrongBinder(clientBinder);
            d.writeInt(TYPE);
            service.transact(1, d, r, 0);  // registerClient
            r.readException();
            int ret = r.readInt();
            // A zero reply or an exception leaves the flag false, so the next startSpeak retries
            // registration.
            clientRegistered=ret != 0;
            Log.i(TAG,"tts registerClient="+clientRegistered);
        } catch (Throwable t) {
            Log.e(TAG,"tts registerClient exception",t);
        } finally { d.recycle(); r.recycle(); }
    }

    /**
     * The reply parcel is null for one-way transactions, so the no-exception header is written
     * only when a reply exists.
     */
    public static void writeNoExceptionIfNonNull(Parcel out) {
        if (out!=null) out.writeNoException();
    }

}
