/*
 * Runs one background job chosen by the task id, which the switch in run maps to a single branch.
 * The jobs cover split-screen and freeform window handling, a desktop wallpaper snapshot,
 * steering-wheel logcat watching, waiting for adbd and connecting the ADB gateway, the boot
 * launch, song-window and playback checks, feature-policy logging, update and voice/news work,
 * asset frame loading, and a default log-polling loop. Work and results are shared through static
 * fields of other classes such as SplitManager, PlateState, AdbChannelStatus and AssetFrames. Some
 * branches finish at once, while others loop until interrupted or forever, so each of those needs
 * a thread of its own. Case 2 posts a task-1 instance to the main handler, so the snapshot runs
 * there and not on the calling thread.
 */
package app.split;

import app.voice.VoiceHelper;
import app.voice.KnowledgeBase;
import app.voice.VoiceController;
import app.voice.ApiClient;

import app.launcher.LogUtil;
import app.launcher.MediaControllerFinder;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.os.Handler;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.a11y.XpDialogClicker;
import com.welrerio.launcher.system.BootReceiver;

import adb.AdbClient;
import adb.AdbHelper;
import adb.AdbProvider;
import adb.provider.AmStackParser;

import app.adbwifi.AdbWifiBootstrap;
import app.floatwindow.FloatWindowUtils;
import app.guard.LicenseContextHolder;
import app.license.OnlineLicense;
import app.update.AutoUpdater;
import app.pritavo.WheelLogcatScanner;

import perf.AdbChannelStatus;
import perf.AssetFrames;
import perf.ChannelRecord;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs one of several background jobs, selected by the task id.
 */
public final class BackgroundTask2 implements Runnable {
    /**
     * Context every branch works with. Cases 2 and 12 switch to its application context where one
     * exists before handing it on.
     */
    public final Context context;
    /**
     * Selects the branch in run. Any value not matched by a case falls into the default polling
     * loop, which never returns.
     */
    public final int taskId;

    /**
     * Stores both arguments without checking them. A null context only fails inside the branches
     * that use it.
     */
    public BackgroundTask2(Context context, int i) {
        this.taskId = i;
        this.context = context;
    }

    @Override
    public final void run() {
        Context appContext;
        Context context;
        // Each case ends run either by break or by return. Cases 7, 8 and default loop with no
        // exit, and cases 5, 21 and 23 loop until their stop condition, interrupt or error.
        switch (this.taskId) {
            case 0:
                context = this.context;
                try {
                    // Any failure while detaching the camera stack is dropped without logging.
                    FreeformSplitter.detachCameraStack(context);
                } catch (Throwable th) {
                }
                return;
            case 1:
                // A snapshot is taken only while no wallpaper is cached, so repeated runs do
                // nothing once one is set.
                if (PlateState.wallpaper == null) {
                    // Out array for aliveWallpaperShot. Its two values are read back afterwards
                    // and passed to setWallpaper with the bitmap.
                    final int[] iArr = new int[2];
                    final Bitmap aliveWallpaperShot = LauncherActivity.aliveWallpaperShot(iArr);
                    context = this.context;
                    if (aliveWallpaperShot != null) {
                        PlateState.setWallpaper(aliveWallpaperShot, iArr[0], iArr[1]);
                    } else {
                        Window aliveWindow = LauncherActivity.aliveWindow();
                        if (aliveWindow != null) {
                            final View decorView = aliveWindow.getDecorView();
                            // A view not laid out yet has zero size, and Bitmap.createBitmap
                            // throws on a zero width or height. Returning leaves the wallpaper
                            // null so a later run can retry.
                            if (decorView.getWidth() <= 0 || decorView.getHeight() <= 0) {
                                return;
                            }
                            final Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
                            final int[] location = new int[2];
                            // The screen offset is read now, before the asynchronous copy, so the
                            // callback and the fallback both receive it.
                            decorView.getLocationOnScreen(location);
                            try {
                                // The copy result arrives in SnapshotCallback on
                                // PlateState.mainHandler. If request throws, the same bitmap and
                                // offsets go to captureDesktop.
                                PixelCopy.request(aliveWindow, bitmap, new SnapshotCallback(context, bitmap, location, decorView), PlateState.mainHandler);
                            } catch (Throwable ignored) {
                                PlateState.captureDesktop(decorView, bitmap, location[0], location[1]);
                            }
                        }
                    }
                    break;
                }
                break;
            case 2:
                try {
                    // Opens the split. Desktop cards are hidden first, the snapshot task is
                    // queued, and then the packages are moved to freeform.
                    ArrayList<String> splitPkgs = SplitManager.getSplitPackages();
                    LauncherActivity.setDesktopCardsHidden(true);
                    context = this.context;
                    Handler handler = PlateState.mainHandler;
                    if (context != null) {
                        if (context.getApplicationContext() != null) {
                            appContext = context.getApplicationContext();
                        } else {
                            appContext = context;
                        }
                        // The snapshot gets the application context where available, and only when
                        // a context exists.
                        handler.post(new BackgroundTask2(appContext, 1));
                    }
                    AmStackParser.moveToFreeform(this.context, splitPkgs);
                    try {
                        // The dock top and divider are read only after this 800 ms pause following
                        // moveToFreeform. An interrupt shortens the wait without stopping the
                        // task.
                        Thread.sleep(800L);
                    } catch (InterruptedException e) {
                    }
                    SplitManager.focusedSlot = SplitManager.getDockTop(this.context);
                    SplitManager.savedSlot = SplitManager.getDockDivider(this.context);
                    ArrayList<String> labels = new ArrayList<>();
                    // Bounded by both appCount and 3. For example, with appCount 5 only the first
                    // three labels are read, and a null label becomes an empty string.
                    for (int index = 0; index < SplitManager.appCount && index < 3; index++) {
                        String[] strArr = SplitManager.labels;
                        String str = "";
                        if (strArr[index] != null) {
                            str = strArr[index];
                        }
                        labels.add(str);
                    }
                    Handler freeformHandler = FreeformSplitter.mainHandler;
                    context = this.context;
                    // The split worker thread starts only when at least two packages are present.
                    // With one package, the moves above still happen.
                    if (context != null && splitPkgs.size() >= 2) {
                        if (context.getApplicationContext() != null) {
                            appContext = context.getApplicationContext();
                        } else {
                            appContext = context;
                        }
                        new Thread(new MainTask(appContext, splitPkgs.toArray(new String[0]), 0), "xp-freeform-split").start();
                    }
                    break;
                } catch (Throwable t) {
                    Log.w("XpSplit", "开分屏失败: " + t.getMessage());
                    // On any failure the split state is reset after the warning, so no half-open
                    // split remains recorded.
                    SplitManager.resetSplitState();
                    break;
                }
            case 3:
                context = this.context;
                // Closing uses two separate try blocks, so the taskbar is restored even when
                // closing the freeform stacks fails.
                try {
                    FreeformSplitter.closeFreeformStacks(context);
                } catch (Throwable t) {
                    LogUtil.logWithPrefix(t, new StringBuilder("收分屏失败: "), "XpSplit");
                }
                try {
                    AmStackParser.restoreTaskbar(context);
                } catch (Throwable t) {
                    LogUtil.logWithPrefix(t, new StringBuilder("还原原车栏失败: "), "XpSplit");
                }
                break;
            case 4:
                context = this.context;
                try {
                    // The camera stack is detached before the saved layout is restored from the
                    // current split package array.
                    FreeformSplitter.detachCameraStack(context);
                    Log.i("XpSplit", "把分屏原样摆回来");
                    FreeformSplitter.restoreFreeformLayout(context, SplitManager.getSplitPackageArray());
                } catch (Throwable t) {
                    LogUtil.logWithPrefix(t, new StringBuilder("分屏恢复失败: "), "XpSplit");
                }
                break;
            case 5:
                // Monitors the split about every 1200 ms while it is active and not closing.
                // Clearing either flag elsewhere ends the loop at its next check, and an interrupt
                // ends it at once.
                while (SplitManager.splitActive && !SplitManager.closing) {
                    StackState stackState = FreeformSplitter.parseStackState(this.context, SplitManager.getSplitPackageArray());
                    // A positive camera stack id means a camera stack is present, so
                    // maybeDropCamera is asked about it with the currently resumed package.
                    if (stackState.cameraStackId > 0) {
                        Context context2 = this.context;
                        FreeformSplitter.maybeDropCamera(context2, FreeformSplitter.getResumedPackage(context2), SplitManager.getSplitPackageArray());
                    }
                    // The parsed state is handed to a MainTask run on SplitManager's main handler,
                    // so all use of it happens on that thread.
                    SplitManager.mainHandler.post(new MainTask(2, this, stackState, false));
                    try {
                        Thread.sleep(1200L);
                    } catch (InterruptedException e2) {
                        return;
                    }
                }
                return;
            case 6:
                context = this.context;
                try {
                    int[][] iArrComputeTaskBounds = FreeformSplitter.computeTaskBounds(context, SplitManager.getSplitPackageArray());
                    // A null bounds result means nothing is applied, and the branch ends silently.
                    if (iArrComputeTaskBounds != null) {
                        SplitManager.applyBounds(context, iArrComputeTaskBounds);
                        break;
                    }
                } catch (Throwable t) {
                    LogUtil.logWithPrefix(t, new StringBuilder("重摆失败: "), "XpSplit");
                }
                break;
            case 7:
                // Follows the steering-wheel key log lines; restarts the logcat stream whenever it ends.
                while (true) {
                    Process processExec = null;
                    BufferedReader bufferedReader = null;
                    try {
                        // Starts logcat through sh. The option -T 1 begins at the last buffered
                        // line so older history is not replayed, and -s silences every tag except
                        // the quoted one at verbose level.
                        processExec = Runtime.getRuntime().exec(new String[]{"sh", "-c", "logcat -v threadtime -T 1 -s \"MediaTlog - CtrlService:V\""});
                        bufferedReader = new BufferedReader(new InputStreamReader(processExec.getInputStream()));
                        while (true) {
                            String line = bufferedReader.readLine();
                            // A null line means the logcat stream ended. The inner loop exits so
                            // the process is cleaned up and started again.
                            if (line == null) {
                                break;
                            } else {
                                WheelLogcatScanner.handleLogLine(this.context, line);
                            }
                        }
                    } catch (Throwable t) {
                        // A stream failure is only logged. If logging itself throws, the reader
                        // and process are cleaned up and the error is rethrown, which ends this
                        // task.
                        try {
                            Log.w("PritaVo", "方控 logcat 流断开: " + t);
                        } catch (Throwable logFailure) {
                            WheelLogcatScanner.closeQuietly(bufferedReader);
                            if (processExec != null) {
                                processExec.destroy();
                            }
                            throw logFailure;
                        }
                    }
                    // Cleanup runs after both a normal end of stream and a logged failure, so each
                    // restart begins with no reader or process left over.
                    WheelLogcatScanner.closeQuietly(bufferedReader);
                    if (processExec != null) {
                        processExec.destroy();
                    }
                    try {
                        // Waits 2.5 s before starting logcat again. An interrupt is recorded back
                        // on the thread, and the loop keeps running regardless.
                        Thread.sleep(2500L);
                    } catch (InterruptedException e3) {
                        Thread.currentThread().interrupt();
                    }
                }
            case 8:
                while (true) {
                    try {
                        // Polling fallback for the wheel log: it scans every 2.5 s forever, and a
                        // failed scan is logged and retried on the next round.
                        WheelLogcatScanner.scanLogcat(this.context);
                    } catch (Throwable t) {
                        LogUtil.logError("方控 logcat 兜底轮询失败: ", t, "PritaVo");
                    }
                    try {
                        Thread.sleep(2500L);
                    } catch (InterruptedException e4) {
                        Thread.currentThread().interrupt();
                    }
                }
            case 9:
                // Deadline 60 s from now. With a 2 s sleep before each check there are about 30
                // checks, and the first comes after 2 s.
                long jCurrentTimeMillis = System.currentTimeMillis() + 60000;
                while (System.currentTimeMillis() < jCurrentTimeMillis) {
                    try {
                        // Any throwable from sleep, including an interrupt, ends the wait with no
                        // log.
                        Thread.sleep(2000L);
                    } catch (Throwable ignored) {
                        return;
                    }
                    if (AdbWifiBootstrap.isAdbPortOpen()) {
                        Log.i("XpAdbWifi", "adbd 端口起来了，连网关（不开工程页）");
                        // Once the port is open, onAdbdReady runs first and connectGateway
                        // follows, and the wait then ends.
                        AdbWifiBootstrap.onAdbdReady();
                        AdbWifiBootstrap.connectGateway(this.context);
                        return;
                    }
                }
                Log.i("XpAdbWifi", "等了很久 adbd 也没监听上");
                return;
            case 10:
                try {
                    AdbProvider adbProvider = AdbHelper.provider;
                    // A pending retry is cleared only when the provider is an AdbClient. A null
                    // provider throws at the call below, and the catch logs that as a connection
                    // failure.
                    if (adbProvider instanceof AdbClient) {
                        ((AdbClient) adbProvider).clearRetry();
                    }
                    Log.i("XpAdbWifi", "本机 ADB 网关连通: " + adbProvider.isAutoBootstrap(this.context));
                    break;
                } catch (Throwable t) {
                    LogUtil.logWarn("本机 ADB 网关连接失败: ", t, "XpAdbWifi");
                }
                break;
            case 11:
                context = this.context;
                String resumedPackage = AdbWifiBootstrap.getResumedPackage(context);
                // Only when a protected package is in front is a global action 1 sent, which is
                // AccessibilityService.GLOBAL_ACTION_BACK. It needs the accessibility service
                // instance to be present.
                if (AdbWifiBootstrap.isProtectedPackage(resumedPackage)) {
                    Log.i("XpAdbWifi", "工程页还在前台，补一发 BACK: " + resumedPackage);
                    AccessibilityService accessibilityService = XpDialogClicker.instance;
                    if (accessibilityService != null) {
                        try {
                            accessibilityService.performGlobalAction(1);
                        } catch (Throwable ignored) {
                        }
                    }
                }
                break;
            case 12:
                context = this.context;
                Handler bootHandler = BootReceiver.mainHandler;
                if (context != null) {
                    try {
                        UserManager userManager = (UserManager) context.getSystemService("user");
                        // Before the user is unlocked, break leaves the whole switch, so the
                        // launcher start and the license step below are both skipped. If the check
                        // itself throws, the launch goes ahead.
                        if (userManager != null && !userManager.isUserUnlocked()) {
                            Log.i("XpBoot", "CE 还没解锁，不在这里起桌面（解锁后系统会拉 HOME）");
                            break;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    Intent intent = new Intent(context, (Class<?>) LauncherActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                    // context such as a boot receiver.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Throwable t) {
                    LogUtil.logWithPrefix(t, new StringBuilder("拉起桌面失败: "), "XpBoot");
                }
                try {
                    Handler handler4 = LicenseContextHolder.handler;
                    if (context != null) {
                        LicenseContextHolder.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                        // Any pending resumeTask is removed before a new one is posted 2.5 s
                        // later, so repeated boot runs leave only one queued.
                        handler4.removeCallbacks(LicenseContextHolder.resumeTask);
                        handler4.postDelayed(LicenseContextHolder.resumeTask, 2500L);
                    }
                } catch (Throwable th16) {
                    LogUtil.logWithPrefix(th16, new StringBuilder("授权守护启动失败: "), "XpBoot");
                }
                break;
            case 13:
                try {
                    AmStackParser.grantPermissions(this.context);
                } catch (Throwable t) {
                    LogUtil.logWithPrefix(t, new StringBuilder("补授权失败: "), "XpBoot");
                }
                break;
            case 14:
                // Up to three attempts to close the song window, at about 25 s, 40 s and 55 s
                // after start. An interrupt during any wait ends the task.
                for (int i = 0; i < 3; i++) {
                    try {
                        Thread.sleep(i == 0 ? 25000L : 15000L);
                    } catch (InterruptedException e5) {
                        return;
                    }
                    Context context3 = this.context;
                    // If the saved "hide" flag is false, nothing needs closing and the retries
                    // stop.
                    if (!context3.getApplicationContext().getSharedPreferences("xp_song_window", Context.MODE_PRIVATE).getBoolean("hide", false)) {
                        break;
                    }
                    String closeError = FloatWindowUtils.runSongWindowAction(context3, true);
                    Log.i("XpSongWin", "开机对账 关歌名窗 err=" + closeError);
                    // A null result means the close worked. Any other value is an error, and the
                    // loop tries again after the next wait.
                    if (closeError == null) {
                        break;
                    }
                }
                break;
            case 15:
                // Single attempt with no retry. Only a non-null error is logged.
                String closeError = FloatWindowUtils.runSongWindowAction(this.context, true);
                if (closeError != null) {
                    Log.w("XpSongWin", "回桌面对账 关歌名窗失败: ".concat(closeError));
                    break;
                }
                break;
            case 16:
                context = this.context;
                // The stored stamp is read after the refresh call. If that read throws, the stamp
                // stays empty and the log still prints.
                OnlineLicense.refreshFeaturePolicy(context);
                String stamp = "";
                try {
                    stamp = context.getApplicationContext().getSharedPreferences("xp_feature_policy", 0).getString("stamp", "");
                } catch (Throwable th) {
                }
                Log.i("XpCtl", "CAR_CONTROL what=policy stamp=" + stamp + " radio=" + OnlineLicense.isFeatureEnabled(context, "radio") + " nav_forward=" + OnlineLicense.isFeatureEnabled(context, "nav_forward") + " xiaoxiao=" + OnlineLicense.isFeatureEnabled(context, "xiaoxiao") + " projection=" + OnlineLicense.isFeatureEnabled(context, "projection") + " theme_store=" + OnlineLicense.isFeatureEnabled(context, "theme_store"));
                break;
            case 17:
                Log.i("XpUpdate", "首查失败，15s 后补查一次");
                // Runs the check at once with false. Any delay before this task runs happens
                // outside this method.
                AutoUpdater.checkUpdate(this.context, false);
                break;
            case 18:
                context = this.context;
                try {
                    Intent homeIntent = new Intent("android.intent.action.MAIN");
                    homeIntent.addCategory("android.intent.category.HOME");
                    homeIntent.setClassName(context.getPackageName(), LauncherActivity.class.getName());
                    // Targets this package's LauncherActivity explicitly. FLAG_ACTIVITY_CLEAR_TASK
                    // with NEW_TASK removes the old task so the activity starts fresh, and the
                    // user is told only if startActivity did not throw.
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(homeIntent);
                    AutoUpdater.notifyUser(context, "已重启桌面");
                } catch (Throwable t) {
                    LogUtil.logError("重启桌面失败: ", t, "XpUpdate");
                }
                break;
            case 19:
                VoiceHelper.ensureAccessibilityServices(this.context);
                break;
            case 20:
                try {
                    // A failure to show the toast is ignored.
                    Toast.makeText(this.context, "已复制歌名，请在播放器里粘贴搜索", Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {
                }
                break;
            case 21:
                try {
                    // Checks about every 2 h (7,200,000 ms). News is refreshed when the last
                    // refresh is older than that or the cache is empty, so the first round
                    // refreshes when nothing is cached.
                    ApiClient.init(this.context);
                    while (true) {
                        if (System.currentTimeMillis() - ApiClient.lastRefreshAt > 7200000L || ApiClient.newsCache == null) {
                            ApiClient.refreshNews(this.context);
                        }
                        Thread.sleep(7200000L);
                    }
                } catch (Throwable t) {
                    LogUtil.logError("news loop end: ", t, "XpDoubao");
                }
                break;
            case 22:
                ApiClient.refreshNews(this.context);
                break;
            case 23:
                while (true) {
                    try {
                        // Checks the knowledge base every 6 h (21,600,000 ms). The first check
                        // comes only after the first full wait, and an interrupt ends the task.
                        Thread.sleep(21600000L);
                    } catch (InterruptedException e6) {
                        return;
                    }
                    try {
                        Context context4 = this.context;
                        Log.i("XpDoubao", "知识库自动检查开始");
                        KnowledgeBase.refresh(context4, true, null);
                    } catch (Throwable t) {
                        LogUtil.logError("知识库自动更新异常: ", t, "XpDoubao");
                    }
                }
            case 24:
                VoiceController.stopXiaoLingTts(this.context, false);
                break;
            case 25:
                try {
                    ApiClient.scheduleGreeting(this.context);
                } catch (Throwable ignored) {
                }
                break;
            case 26:
                context = this.context;
                // The greeting is built with false and sent, and the result is written both to the
                // log and to the boot trace.
                boolean zSendGreeting = ApiClient.sendGreeting(context, ApiClient.buildGreeting(false));
                Log.i("XpDoubao", "close xiaoling greeting sent=" + zSendGreeting);
                VoiceHelper.writeBootTrace(context, "greeting-close sent=" + zSendGreeting);
                if (zSendGreeting) {
                    try {
                        // Stores the elapsedRealtime time of the send, which counts from boot, and
                        // only when the send succeeded.
                        context.getApplicationContext().getSharedPreferences("xp_xiaoxiao", Context.MODE_PRIVATE).edit().putLong("greeting_sent_uptime", SystemClock.elapsedRealtime()).apply();
                    } catch (Throwable ignored) {
                    }
                }
                break;
            case 27:
                context = this.context;
                Handler mediaHandler = MediaControllerFinder.mainHandler;
                try {
                    // Resuming at boot is skipped while a split is active or while
                    // FloatWindowUtils.enabled is false. Each skip is logged with its reason.
                    if (SplitManager.splitActive) {
                        Log.i("XpResumeBoot", "skip: split active");
                        break;
                    } else if (!FloatWindowUtils.enabled) {
                        Log.i("XpResumeBoot", "skip: 桌面不在前台");
                        break;
                    } else {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("xp_last_playback", Context.MODE_PRIVATE);
                        String lastPkg = sharedPreferences.getString("pkg", "");
                        String lastSong = sharedPreferences.getString("song", "");
                        // A missing or blank package falls through to the "no last player" log.
                        // For example, "  " trims to empty and ends there.
                        if (lastPkg != null) {
                            if (lastPkg.trim().length() != 0) {
                                String strTrim = lastPkg.trim();
                                // The launcher never resumes itself as the last player.
                                if (strTrim.equals(context.getPackageName())) {
                                    Log.i("XpResumeBoot", "skip: last player is launcher");
                                    break;
                                } else {
                                    AudioManager audioManager = (AudioManager) context.getSystemService("audio");
                                    if (audioManager != null && audioManager.isMusicActive()) {
                                        Log.i("XpResumeBoot", "skip: music already active");
                                        break;
                                    } else {
                                        // Only an existing live media session is told to play.
                                        // When no controller is found, the player app is not
                                        // launched.
                                        MediaController mediaControllerFindMediaController = MediaControllerFinder.findMediaController(context, strTrim);
                                        if (mediaControllerFindMediaController == null) {
                                            Log.i("XpResumeBoot", "skip: 上次的播放器没有活着的会话，不拉起它 pkg=".concat(strTrim));
                                            break;
                                        } else {
                                            mediaControllerFindMediaController.getTransportControls().play();
                                            Log.i("XpResumeBoot", "resume 已有会话 pkg=" + strTrim + " song=" + lastSong);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        Log.i("XpResumeBoot", "skip: no last player");
                        break;
                    }
                } catch (Throwable t) {
                    LogUtil.logError("resume fail: ", t, "XpResumeBoot");
                }
                break;
            case 28:
                Bitmap[] frames = new Bitmap[7];
                for (int i = 0; i < 7; i++) {
                    try {
                        // Each of the seven frames loads independently. A frame that fails to open
                        // or decode stays null, and the other frames still load.
                        InputStream frameStream = this.context.getAssets().open(AssetFrames.framePaths[i]);
                        try {
                            frames[i] = BitmapFactory.decodeStream(frameStream);
                            if (frameStream != null) {
                                frameStream.close();
                            }
                        } catch (Throwable t) {
                            // The stream is closed on the failure path too. A close error is added
                            // as suppressed so the original error is the one rethrown.
                            if (frameStream != null) {
                                try {
                                    frameStream.close();
                                } catch (Throwable closeFailure) {
                                    t.addSuppressed(closeFailure);
                                }
                            }
                            throw t;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // Frame data is derived from the first frame only.
                float[] fArrComputeFrameData = AssetFrames.computeFrameData(frames[0]);
                // Frames, frame data and the cleared loading flag are published together under the
                // lock. notifyAll wakes any thread waiting on it for loading to finish.
                synchronized (AssetFrames.lock) {
                    AssetFrames.frames = frames;
                    AssetFrames.frameData = fArrComputeFrameData;
                    AssetFrames.loading = false;
                    AssetFrames.lock.notifyAll();
                }
                break;
            default:
                context = this.context;
                while (true) {
                    // While FloatWindowUtils.enabled is false the loop only sleeps 3 s at a time.
                    // Interrupts are swallowed throughout, so this loop never ends.
                    if (!FloatWindowUtils.enabled) {
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e7) {
                        }
                    } else {
                        long roundStart = SystemClock.elapsedRealtime();
                        String strSh = null;
                        try {
                            // Reads the last 60 lines of the given log tag through the ADB
                            // provider. The check time, an empty flag, the length and the text
                            // itself are recorded in AdbChannelStatus.
                            strSh = AdbHelper.provider.getStoredValue(context, "logcat -d -v threadtime -s LeapSystemAppService:I | tail -n 60");
                            AdbChannelStatus.lastCheckAt = SystemClock.elapsedRealtime();
                            AdbChannelStatus.empty = strSh == null;
                            AdbChannelStatus.length = strSh == null ? 0 : strSh.length();
                            AdbChannelStatus.update(strSh);
                        } catch (Throwable t) {
                            LogUtil.logError("卫星报文轮询异常: ", t, "XpSatellite");
                        }
                        long roundMillis = SystemClock.elapsedRealtime() - roundStart;
                        ChannelRecord channelRecord = AdbChannelStatus.latest;
                        // The latest record counts only if updated within 6 s, measured on
                        // elapsedRealtime, so updatedAt must use the same clock. For example, a
                        // record 7000 ms old is treated as none.
                        if (channelRecord == null || SystemClock.elapsedRealtime() - channelRecord.updatedAt > 6000) {
                            channelRecord = null;
                        }
                        boolean z = channelRecord != null;
                        // A line is logged only when the data or lost state flips, or when the
                        // round took over 1.5 s. For example, hasData true with a stale record
                        // gives z false, which is logged as lost.
                        if (z != AdbChannelStatus.hasData || roundMillis > 1500) {
                            AdbChannelStatus.hasData = z;
                            LogUtil.logInfo(new StringBuilder().append(z ? "有数据" : "判失联").append("，本轮 ").append(roundMillis).append("ms，"), strSh == null ? "shell 无返回" : strSh.length() + " 字节", "XpSatellite");
                        }
                        try {
                            // Rounds are spaced about 1 s apart plus the time each round takes.
                            Thread.sleep(1000L);
                        } catch (InterruptedException e8) {
                        }
                    }
                }
        }
    }
}
