/*
 * Runs one of XpApp's startup jobs, picked by taskId; most jobs wire up static state held by other
 * classes. Jobs meant to run once per process guard themselves with static flags such as
 * XiaoxiaoStartup.started, PollingMonitor.started, SmartDockManager.started or
 * VoiceHelper.keeperStarted. Each flag is set before its work, so a repeated run returns without
 * registering twice. Longer work moves to new threads or handlers, except case 11, which sleeps on
 * the calling thread for almost five minutes. Inside case 9 each step catches its own errors, so
 * one failed registration doesn't stop the rest.
 */
package app.launcher;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import adb.provider.AppWindowIndex;
import adb.provider.CarSettingsBus;
import adb.provider.CarSignal;
import adb.provider.LyricsSource;
import adb.provider.PollingMonitor;
import adb.AdbClient;
import adb.AdbHelper;
import ambient.AmbientSync;
import app.cache.AppListCache;
import app.core.ContextAction;
import app.adbwifi.SmartDockManager;
import app.core.VikaGoogleRecognizer;
import app.diag.DiagTask;
import app.labels.AppManager;
import app.guard.LicenseContextHolder;
import app.navi.NaviSync;
import app.split.BackgroundTask2;
import app.toast.Camera360;
import app.aircon.ui.EventReceiver;
import app.voice.ApiClient;
import app.voice.CarStatusCallbackStub;
import app.voice.KnowledgeBase;
import app.voice.ModeObserver;
import app.voice.PostingObserver;
import app.voice.VoiceController;
import app.voice.VoiceHelper;
import app.voice.VoiceHooks;
import app.voice.XiaoxiaoStartup;
import app.update.AutoUpdater;
import com.welrerio.launcher.XpApp;
import com.welrerio.launcher.xiaoxiao.DoubaoA11y;
import albumart.MediaRepository;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class StartupTask implements Runnable {
    public final XpApp app;
    public final int taskId;
    public StartupTask(XpApp app, int taskId) {
        this.taskId = taskId;
        this.app = app;
    }
    @Override public final void run() {
        switch (this.taskId) {

            case 12: {
                // With an empty AppListCache.listeners the loop body never runs, so only this
                // invalidation takes effect.
                AppWindowIndex.invalidate();
                CopyOnWriteArrayList listeners = AppListCache.listeners;
                this.app.getApplicationContext();
                // The listener type is gone: a non-null entry fails the cast, a null one fails the call.
                for (Object listener : AppListCache.listeners) {
                    if (listener != null) {
                        throw new ClassCastException();
                    }
                    try {
                        throw null;
                    } catch (Throwable th) {
                    }
                }
                break;
            }
            case 9:
                // The flag is set before any step, so a second run skips the whole block even if a
                // step below failed.
                if (!XiaoxiaoStartup.started) {
                    XiaoxiaoStartup.started = true;
                    Context ctx = this.app.getApplicationContext();
                    // t0 keeps the first elapsed-realtime stamp; 0 means no earlier trace has set
                    // it.
                    if (VoiceHelper.t0 == 0) {
                        VoiceHelper.t0 = SystemClock.elapsedRealtime();
                    }
                    VoiceHelper.writeBootTrace(ctx, "xiaoxiao start");
                    try {
                        KnowledgeBase.refresh(ctx, false, null);
                    } catch (Throwable th) {
                    }
                    try {
                        // newsFeedStarted is set before the thread starts, so only the first run
                        // launches xp-news-feed.
                        if (ctx != null && !ApiClient.newsFeedStarted) {
                            ApiClient.newsFeedStarted = true;
                            Context wctx = ctx.getApplicationContext();
                            new Thread(new BackgroundTask2(wctx, 21), "xp-news-feed").start();
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        Log.i("XpDoubao", "知识库 本地=" + KnowledgeBase.getStatusText(ctx));
                    } catch (Throwable ignored) {
                    }
                    try {
                        Context selfHeal = ctx;
                        // The accessibility status is queried and logged only when voice is
                        // enabled and ApiClient reports the service as unhealthy.
                        if (VoiceHelper.isVoiceEnabled(selfHeal) && !ApiClient.isA11yHealthy(selfHeal)) {
                            String selfHealStatus = ApiClient.a11yStatus(selfHeal, DoubaoA11y.class);
                            Log.i("XpDoubao", "a11y self-heal=".concat(selfHealStatus));
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        // Integer.MAX_VALUE is the largest priority an int allows, so this
                        // receiver gets ordered voice-control broadcasts ahead of lower-priority
                        // receivers.
                        IntentFilter voiceKeyFilter = new IntentFilter("com.leapmotor.action.VOICE.CTRL");
                        voiceKeyFilter.setPriority(Integer.MAX_VALUE);
                        ctx.registerReceiver(new VikaGoogleRecognizer(4), voiceKeyFilter);
                        Log.i("XpDoubao", "voice key receiver registered priority=MAX");
                    } catch (Throwable t) {
                        Log.w("XpDoubao", "voice key receiver register fail", t);
                    }
                    try {
                        IntentFilter iFlyFilter = new IntentFilter("com.iflytek.resultout");
                        // 1000 is a high priority, but below that of the voice key receiver.
                        iFlyFilter.setPriority(1000);
                        ctx.registerReceiver(new VikaGoogleRecognizer(3), iFlyFilter);
                        Log.i("XpDoubao", "ifly resultout receiver registered");
                    } catch (Throwable t) {
                        Log.w("XpDoubao", "ifly resultout receiver register fail", t);
                    }
                    try {
                        // This receiver and the next keep the IntentFilter default priority of 0.
                        ctx.registerReceiver(new VikaGoogleRecognizer(2),
                                new IntentFilter("com.iflytek.autofly.sendToSpeech.message"));
                        Log.i("XpDoubao", "car response receiver registered");
                    } catch (Throwable t) {
                        Log.w("XpDoubao", "car response receiver register fail", t);
                    }
                    try {
                        ctx.registerReceiver(new VikaGoogleRecognizer(5),
                                new IntentFilter("com.leapmotor.speech.tojourney"));
                        Log.i("XpDoubao", "cardata ivi receiver registered");
                    } catch (Throwable t) {
                        Log.w("XpDoubao", "cardata ivi receiver register fail", t);
                    }
                    Handler voiceHandler = VoiceController.mainHandler;
                    VoiceHooks.listener = new ContextAction(ctx, 1);
                    // The SPEECH_SPEAK observer is created only once; an existing xpSpeakFlag
                    // worker thread is reused for its handler.
                    if (VoiceController.speechRecognizer == null) {
                        if (VoiceController.workerThread == null) {
                            HandlerThread ot = new HandlerThread("xpSpeakFlag");
                            ot.start();
                            VoiceController.workerThread = ot;
                        }
                        Handler oh = new Handler(VoiceController.workerThread.getLooper());
                        VoiceController.speechRecognizer = new PostingObserver(oh, oh, ctx);
                        try {
                            ctx.getContentResolver().registerContentObserver(Settings.Global.getUriFor("SPEECH_SPEAK"), false, VoiceController.speechRecognizer);
                            // sessionActive is seeded from the current mic state, so it already
                            // holds a value before the first setting change arrives.
                            VoiceController.sessionActive = VoiceController.isMicBusy(ctx);
                            Log.i("XpDoubao", "SPEECH_SPEAK observer on（只记录不拦截）");
                        } catch (Throwable t) {
                            LogUtil.logError("SPEECH_SPEAK observer fail: ", t, "XpDoubao");
                            // On failure the stored reference is cleared, so no unregistered
                            // observer is kept.
                            VoiceController.speechRecognizer = null;
                        }
                    }
                    // Unlike carStatusBound below, this flag is reset when registration fails, so
                    // it is true only after both observers registered.
                    if (!ApiClient.remoteSwitchObserved) {
                        ApiClient.remoteSwitchObserved = true;
                        // Mode 1 is paired with xp_doubao_voice and mode 2 with
                        // xp_doubao_key_replace, and both deliver on the main looper.
                        Handler mainH = new Handler(Looper.getMainLooper());
                        try {
                            ctx.getContentResolver().registerContentObserver(
                                    Settings.Global.getUriFor("xp_doubao_voice"), false,
                                    new ModeObserver(mainH, ctx, 1));
                            ctx.getContentResolver().registerContentObserver(
                                    Settings.Global.getUriFor("xp_doubao_key_replace"), false,
                                    new ModeObserver(mainH, ctx, 2));
                            ApiClient.setVoiceRemote(ctx, true);
                            ApiClient.setKeyReplaceRemote(ctx, true);
                            Log.i("XpDoubao", "remote switch observer on");
                        } catch (Throwable t) {
                            ApiClient.remoteSwitchObserved = false;
                            LogUtil.logError("remote switch observer fail: ", t, "XpDoubao");
                        }
                    }
                    // This flag is never reset, so a missing service or a failed transaction is
                    // not retried in this process.
                    if (!ApiClient.carStatusBound) {
                        ApiClient.carStatusBound = true;
                        IBinder sdk = null;
                        try {
                            // ServiceManager is reached through reflection; any failure, a null
                            // binder or a failed ping leaves sdk null.
                            Method getService = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class);
                            getService.setAccessible(true);
                            IBinder b = (IBinder) getService.invoke(null, "system_sdk_service");
                            if (b != null && b.pingBinder()) {
                                sdk = b;
                            }
                        } catch (Throwable ignored) {
                        }
                        try {
                            if (sdk == null) {
                                Log.i("XpDoubao", "car status unavailable");
                            } else {
                                LyricsSource eventCb = new LyricsSource(3);
                                LyricsSource gearCb = new LyricsSource(4);
                                CarStatusCallbackStub stub = new CarStatusCallbackStub(eventCb, gearCb);
                                Parcel data = Parcel.obtain();
                                Parcel reply = Parcel.obtain();
                                boolean ok = true;
                                try {
                                    // The interface token must match the service's descriptor for
                                    // the transaction to be accepted.
                                    data.writeInterfaceToken("com.leapmotor.systemsdk.ISystemSDK");
                                    data.writeStrongBinder(stub);
                                    // Flags 0 make transact a synchronous call that waits for the
                                    // reply.
                                    sdk.transact(8, data, reply, 0);
                                } catch (Throwable ignored) {
                                    ok = false;
                                } finally {
                                    data.recycle();
                                    reply.recycle();
                                }
                                // ok is false only when transact throws.
                                Log.i("XpDoubao", "car status listen=" + ok);
                            }
                        } catch (Throwable t) {
                            LogUtil.logError("car status start fail: ", t, "XpDoubao");
                        }
                    }
                    try {
                        VoiceHelper.warmUpEdge();
                    } catch (Throwable ignored) {
                    }
                    // silence_greeting defaults to true, so the greeting is scheduled unless that
                    // setting was turned off.
                    if (VoiceHelper.isVoiceEnabled(ctx)
                            && VoiceHelper.prefs(ctx).getBoolean("silence_greeting", true)) {
                        try {
                            long now = SystemClock.elapsedRealtime();
                            // greeting_sent_uptime holds elapsed realtime, which restarts from
                            // zero at boot; the default of -1 means the greeting was never sent.
                            long sentAt = ctx.getApplicationContext().getSharedPreferences("xp_xiaoxiao", Context.MODE_PRIVATE).getLong("greeting_sent_uptime", -1L);
                            // A stamp between 0 and now means the greeting was already sent this
                            // boot, and break ends the case without posting. For example, stored
                            // 120000 with now 300000 skips. After a reboot, now 50000 is below
                            // 120000, so the greeting is posted again. A failed read also falls
                            // through to posting.
                            if (sentAt >= 0 && sentAt <= now) {
                                break;
                            }
                        } catch (Throwable ignored) {
                        }
                        // BackgroundTask2 with 26 runs four seconds later on
                        // XiaoxiaoStartup.mainHandler.
                        XiaoxiaoStartup.mainHandler.postDelayed(new BackgroundTask2(ctx, 26), 4000L);
                    }
                }
                break;
            case 4:
                MediaRepository.getInstance(this.app).start();
                break;

            case 11:
                // The first poll comes after 4 s, then 19 more every 15 s: 4 + 19 × 15 = 289 s
                // blocked on this thread. An interrupt stops the loop, while poll errors are
                // ignored and polling goes on.
                for (int ab = 0; ab < 20; ab++) {
                    try { Thread.sleep(ab == 0 ? 4000 : 15000); } catch (InterruptedException e) { break; }
                    try { AppWindowIndex.poll(this.app); } catch (Throwable ignored) {}
                }
                break;

            case 1:
                CarSignal.startWatchdog(this.app);
                break;
            case 5:
                NaviSync.syncNow(this.app);
                break;
            case 3:
                TaskRepository.init(this.app);
                break;
            case 6:
                AppManager.refresh(this.app);
                break;
            case 7: {
                // Each thread gets the application context, or the app itself when that is null.
                Context c7 = this.app;
                Context reconcileCtx = c7.getApplicationContext() != null ? c7.getApplicationContext() : c7;
                new Thread(new DiagTask(reconcileCtx, 4), "xp-orig-reconcile").start();
                Context songCtx = c7.getApplicationContext() != null ? c7.getApplicationContext() : c7;
                // The song window work runs in its own ThreadGroup, also named xp-songwin.
                new Thread(new ThreadGroup("xp-songwin"), new BackgroundTask2(songCtx, 14), "xp-songwin").start();
                break;
            }
            case 15:
                try {
                    Context cASS = this.app;
                    if (cASS != null) {
                        Context appCtx = cASS.getApplicationContext() != null ? cASS.getApplicationContext() : cASS;
                        // A stored policy_control_backup string is restored through
                        // AppWindowIndex; null means there is nothing to undo.
                        String land = appCtx.getApplicationContext().getSharedPreferences("xp_split_space", Context.MODE_PRIVATE).getString("policy_control_backup", null);
                        if (land != null) {
                            AppWindowIndex.restore(appCtx, land);
                            // Removing the backup and owned keys afterwards means each stored
                            // value is restored only once.
                            appCtx.getApplicationContext().getSharedPreferences("xp_split_space", Context.MODE_PRIVATE).edit()
                                    .remove("policy_control_backup").remove("policy_control_owned").apply();
                            Log.i("XpSplitBars", "清掉上次分屏残留的沉浸设置 → " + land);
                        }
                    }
                } catch (Throwable ignored) {}
                break;
            case 16:
                // Without an app, nothing is scheduled and the started flag stays unset.
                if (this.app == null) {
                    Handler dockHandler = SmartDockManager.handler;
                    break;
                }
                if (!SmartDockManager.started) {
                    SmartDockManager.started = true;
                    SmartDockManager.context = this.app.getApplicationContext();
                    // removeCallbacks before postDelayed keeps at most one poll pending; the first
                    // poll runs 800 ms later.
                    SmartDockManager.handler.removeCallbacks(SmartDockManager.poll);
                    SmartDockManager.handler.postDelayed(SmartDockManager.poll, 800L);
                    Log.i("XpSmartDock", "原车卡片坞看门狗已启动");
                }
                break;
            case 13: {
                Context anc = this.app;
                if (!VoiceHelper.keeperStarted && anc != null) {
                    VoiceHelper.keeperStarted = true;
                    Context ac = anc.getApplicationContext();
                    // The keeper gets its own xp-a11y-keeper thread; the observer's callbacks and
                    // the follow-up task both run on its handler.
                    HandlerThread ht = new HandlerThread("xp-a11y-keeper");
                    ht.start();
                    VoiceHelper.handler = new Handler(ht.getLooper());
                    try {
                        ModeObserver obHelp = new ModeObserver(VoiceHelper.handler, ac, 0);
                        ContentResolver cr = ac.getContentResolver();
                        cr.registerContentObserver(Settings.Secure.getUriFor("enabled_accessibility_services"), false, obHelp);
                        Log.i("XpA11yKeeper", "无障碍保活观察者已注册");
                    } catch (Throwable th) {
                        LogUtil.logError("注册观察者失败: ", th, "XpA11yKeeper");
                    }
                    // BackgroundTask2 with 19 is posted even when registering the observer failed.
                    VoiceHelper.handler.post(new BackgroundTask2(ac, 19));
                }
                break;
            }
            case 10: {
                Context acr = this.app;
                long[] schedule = AutoUpdater.schedule;
                Context ctx2 = acr.getApplicationContext() != null ? acr.getApplicationContext() : acr;
                // setAutoUpdate runs on every call, while the receiver below is registered only
                // when none is stored.
                AutoUpdater.setAutoUpdate(ctx2, true);
                if (AutoUpdater.connectivityReceiver == null) {
                    AutoUpdater.connectivityReceiver = new EventReceiver(ctx2, 1);
                    IntentFilter cf = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                    try {
                        ctx2.registerReceiver(AutoUpdater.connectivityReceiver, cf);
                    } catch (Throwable th) {
                        LogUtil.logError("注册网络广播失败: ", th, "XpUpdate");
                        // Clearing the field after a failed registration lets a later run try
                        // again.
                        AutoUpdater.connectivityReceiver = null;
                    }
                }
                break;
            }
            case 8:
                AmbientSync.start(this.app);
                break;
            case 14: {
                XpApp ctxC = this.app;
                // ADB warm-up runs only when the auto-bootstrap setting is on; otherwise only a
                // log line is written.
                if (!AdbHelper.isAutoBootstrapEnabled(ctxC)) {
                    Log.i("XpApp", "ADB 自举已关闭，开机不自举（可在「权限管理」里打开）");
                } else {
                    AdbClient.warmUp(ctxC, false);
                }
                break;
            }
            case 0: {
                Context acx = this.app;
                if (acx != null) {
                    if (!PollingMonitor.started) {
                        PollingMonitor.started = true;
                        Context c = acx;
                        CarSettingsBus.register(c);
                        if (PollingMonitor.listener != null) {
                            // The contains check keeps a repeated add from putting
                            // PollingMonitor.listener in the list twice.
                            if (!CarStateStore.signalListeners.contains(PollingMonitor.listener)) {
                                CarStateStore.signalListeners.add(PollingMonitor.listener);
                            }
                        } else {
                            Pattern queuePattern = CarStateStore.eventPattern;
                        }
                        Context ctxApp = c.getApplicationContext();
                        // CarStateStore starts with the application context before the first
                        // pollTask is posted to PollingMonitor's main handler.
                        CarStateStore.start(ctxApp);
                        PollingMonitor.mainHandler.post(PollingMonitor.pollTask);
                        Log.i("XpSeatState", "座椅回读已挂载常驻车况流");
                    }
                } else {
                    Pattern monitorPattern = PollingMonitor.pattern;
                }
                break;
            }
            case 2:
                Context ctx3 = this.app;
                Pattern cameraPattern = Camera360.pattern;
                // Locking on Camera360.class means concurrent runs create just one instance; init
                // runs only for a newly created instance.
                synchronized (Camera360.class) {
                    if (Camera360.instance == null) {
                        Camera360.instance = new Camera360(ctx3.getApplicationContext());
                        Camera360.instance.init();
                    }
                }
                break;

            default: {
                Handler lineHandler = LicenseContextHolder.handler;
                if (this.app != null) {
                    // The application context is stored, or the app itself when that is null.
                    LicenseContextHolder.appContext = this.app.getApplicationContext() != null ? this.app.getApplicationContext() : this.app;
                    // Rescheduling restarts the delay: runs at 0 ms and 1000 ms leave a single
                    // resumeTask, which fires at 3500 ms.
                    LicenseContextHolder.handler.removeCallbacks(LicenseContextHolder.resumeTask);
                    LicenseContextHolder.handler.postDelayed(LicenseContextHolder.resumeTask, 2500L);
                }
                break;
            }
        }
    }
}
