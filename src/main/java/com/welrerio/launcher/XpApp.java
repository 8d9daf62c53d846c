/*
 * Starts the application process. If credential-encrypted storage is still locked, startup is
 * deferred by registering an unlock receiver; otherwise boot runs at once. boot runs on the
 * calling thread and does the following in order: installs the crash handler, schedules
 * diagnostics, rotates the session file, starts the asset thread once, loads the theme pack and
 * palette, registers lifecycle callbacks and settings observers, and attaches overlays. It then
 * starts the "xp-boot-tail" thread with the start time t0. bootTail takes that t0 and runs named
 * steps in a fixed order through step, records the app-ready time and logs a summary. Most work
 * writes static fields of other classes, such as LinkTimings, ThemeColors, PerfState and
 * DeviceSettings.
 */
package com.welrerio.launcher;

import app.adbwifi.DeviceSettings;
import app.adbwifi.DockLifecycleCallbacks;
import app.adbwifi.DockSettingsObserver;
import app.adbwifi.DockVisibility;
import app.adbwifi.TimeTickReceiver;

import adb.AdbClient;
import adb.AdbHelper;

import app.aircon.ui.EventReceiver;

import app.diag.AdbNotifier;
import app.diag.DiagTask;
import app.diag.LinkTimings;

import app.ixrivia.IxriViaManager;

import app.launcher.ActivityTracker;
import app.launcher.CrashHandler;
import app.launcher.DelayedAction;
import app.launcher.LogUtil;
import app.launcher.StartupTask;
import app.launcher.ThemeColors;
import theme.AppColors;

import app.perf.PerfState;
import app.perf.PerfTracker;

import app.split.BackgroundTask2;
import app.split.ScheduledAction;

import app.theme.ThemePackStore;

import lyric.LyricInfo;

import app.voice.TaskRunnable2;

import com.welrerio.launcher.license.LicenseManager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class XpApp extends Application {
    private static final String TAG = "XpApp";
    /**
     * volatile, so a write made on one thread, such as a crash handler's thread, is seen by reads
     * on other threads.
     */
    public static volatile long sCrashRestartAt;

    @Override
    public void onCreate() {
        super.onCreate();
        // CE 存储还没解锁时，把真正的启动推到用户解锁那一刻。
        if (!unlocked()) {
            Log.i(TAG, "CE 存储还没解锁，启动推迟到 ACTION_USER_UNLOCKED");
            // If the receiver cannot be registered, boot runs immediately instead of waiting for
            // an unlock event that would never be delivered.
            try {
                registerReceiver(new EventReceiver(this, 3),
                        new IntentFilter(Intent.ACTION_USER_UNLOCKED));
            } catch (Throwable t) {
                LogUtil.error("监听解锁失败，直接尝试启动: ", t, "XpApp");
                boot();
            }
        } else {
            boot();
        }
    }

    public final void boot() {
        // Installed first, so failures in the remaining boot steps reach CrashHandler; the
        // previous default handler is handed to it.
        installCrashGuard();
        try {
            // The chained assignment publishes the application context to LinkTimings before the
            // diagnostics task is queued on its writer.
            Context context = LinkTimings.appContext = getApplicationContext();
            LinkTimings.writer.execute(new DiagTask(context, 1));
        } catch (Throwable ignore) {
        }
        // t0 is taken after the crash guard and diagnostics setup; both initMs and the tail
        // timings are measured from this point.
        long t0 = SystemClock.elapsedRealtime();
        // 读取上一次会话文件并记录本次启动时间
        String prevSession = "";
        try {
            // The old content is read before the file is opened with append set to false, because
            // that open truncates it. A missing file leaves prevSession as "".
            File sf = new File(getFilesDir(), "session_start.txt");
            if (sf.isFile()) {
                prevSession = AdbNotifier.readText(sf, 512).trim();
            }
            String now = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
                    .format(new java.util.Date());
            OutputStream sos = new FileOutputStream(sf, false);
            try {
                sos.write(("started=" + now + "\n").getBytes("UTF-8"));
            } finally {
                sos.close();
            }
        } catch (Throwable ignore) {
        }
        // Set even when reading failed, so lastSession is then the empty string.
        AdbNotifier.lastSession = prevSession;
        boolean startAssets;
        // The check and the set happen under one lock, so at most one caller sees startAssets
        // true. It is also false once an instance exists.
        synchronized (PerfState.lock) {
            startAssets = PerfState.instance == null && !PerfState.started;
            if (startAssets) {
                PerfState.started = true;
            }
        }
        if (startAssets) {
            Context asyncAppContext = getApplicationContext();
            new Thread(new BackgroundTask2(asyncAppContext, 28),
                    "xp-cartop-assets").start();
        }
        try {
            String activePack = getSharedPreferences("xp_theme_pack", Context.MODE_PRIVATE)
                    .getString("active", "");
            // An empty preference means no pack; a load that returns null leaves the active pack
            // unchanged.
            if (activePack != null && activePack.length() > 0) {
                LyricInfo pack = ThemePackStore.load(this, activePack);
                if (pack != null) {
                    ThemePackStore.active = pack;
                }
            }
        } catch (Throwable t) {
            LogUtil.error("读取主题包失败: ", t, "XpThemePack");
        }
        // appContext must be assigned first, because the next line reads preferences through it.
        ThemeColors.appContext = getApplicationContext();
        SharedPreferences cfg = ThemeColors.appContext.getSharedPreferences(
                "welrerio_card", Context.MODE_PRIVATE);
        ThemeColors.cardTheme = cfg.getInt("xp_card_theme", 0);
        AppColors.current = ThemeColors.buildPalette();
        try {
            PerfTracker.start();
        } catch (Throwable ignore) {
        }
        // Bumped after the palette is rebuilt, marking a new theme revision.
        ThemeColors.revision++;
        try {
            ThemeColors.appContext.registerReceiver(
                    new TimeTickReceiver(8),
                    new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        } catch (Throwable ignore) {
        }
        // Two callbacks, codes 2 and 1, are registered, with packageName set between them.
        registerActivityLifecycleCallbacks(new DockLifecycleCallbacks(2));
        ActivityTracker.packageName = getPackageName();
        registerActivityLifecycleCallbacks(
                new DockLifecycleCallbacks(1));
        AdbHelper.provider = new AdbClient();

        // The static flag is set before the work starts, so this block runs at most once per
        // process.
        if (!DeviceSettings.initialized) {
            DeviceSettings.context = getApplicationContext();
            DeviceSettings.initialized = true;

            // Falls back to this Application if getApplicationContext returns null.
            DockVisibility.context = getApplicationContext() == null
                    ? this : getApplicationContext();
            // A daemon thread does not keep the VM alive on its own.
            Thread resumedPoller = new Thread(new ScheduledAction(12), "xp-dock-poll");
            resumedPoller.setDaemon(true);
            resumedPoller.start();
            // Removing any pending dockPoll first leaves a single scheduled run, 1500 ms from now.
            DeviceSettings.handler.removeCallbacks(DeviceSettings.dockPoll);
            DeviceSettings.handler.postDelayed(DeviceSettings.dockPoll, 1500);

            try {
                ((Application) getApplicationContext()).registerActivityLifecycleCallbacks(
                        new DockLifecycleCallbacks(0));
            } catch (Throwable t) {
                LogUtil.error("注册生命周期失败: ", t, "XpDock");
            }
            try {
                // The same URI is observed twice: this observer is given DeviceSettings.handler,
                // and the one below has no handler, so its onChange runs on the thread that
                // delivers the notification.
                android.database.ContentObserver obsDisplays = new DockSettingsObserver(DeviceSettings.handler, 1);
                getContentResolver().registerContentObserver(
                        Settings.Global.getUriFor("changeSystemuiVisibility"), false, obsDisplays);
            } catch (Throwable t) {
                LogUtil.error("注册观察者失败: ", t, "XpDock");
            }
            try {
                android.database.ContentObserver obsRes = new DockSettingsObserver(null, 2);
                getContentResolver().registerContentObserver(
                        Settings.Global.getUriFor("changeSystemuiVisibility"), false, obsRes);
            } catch (Throwable t) {
                LogUtil.error("注册快速观察者失败: ", t, "XpDock");
            }
            try {
                // attachDock shares a try block with the observer registration, so if it throws,
                // the display_0_resume observer is not registered.
                DeviceSettings.attachDock(this);
                android.database.ContentObserver obsResume = new DockSettingsObserver(null, 0);
                getContentResolver().registerContentObserver(
                        Settings.Global.getUriFor("display_0_resume"), false, obsResume);
            } catch (Throwable t) {
                LogUtil.error("注册前台观察者失败: ", t, "XpDock");
            }

            // 开机时按预置状态设置底栏
            try {
                if (DeviceSettings.hasBootPreset(DeviceSettings.context)) {
                    DeviceSettings.setBootState(DeviceSettings.context, 0);
                }
                // Any nonzero stored mode counts as visible, e.g. mode 2 gives true.
                DeviceSettings.applyVisibility(
                        DeviceSettings.readMode(DeviceSettings.context) != 0);
            } catch (Throwable t) {
                LogUtil.error("开机预置底栏状态失败: ", t, "XpDock");
            }

        }
        // 悬浮返回键：开关默认打开
        if (getSharedPreferences("xp_ixrivia", Context.MODE_PRIVATE).getBoolean("enabled", true)) {
            // The preference defaults to true, so overlays attach unless it was explicitly saved
            // as false.
            IxriViaManager.attachOverlays(this);
        }

        // 其余启动步骤交给后台线程
        new Thread(new DelayedAction(this, t0, 0), "xp-boot-tail")
                .start();
        // Covers only the synchronous part of boot; the tail thread's work is not included.
        long initMs = SystemClock.elapsedRealtime() - t0;
        Log.i(TAG, "Application.onCreate 返回，耗时 " + initMs + "ms");
    }

    public final void bootTail(long t0) {
        // Steps run one after another on the calling thread; a throwing step is logged and
        // skipped, and the next one still runs.
        step("车辆服务", new TaskRunnable2(14));
        step("插件", new StartupTask(this, 12));
        step("无障碍保活", new StartupTask(this, 13));
        step("ADB 自举", new StartupTask(this, 14));
        step("分屏残留清理", new StartupTask(this, 15));
        step("原车卡片坞看门狗", new StartupTask(this, 16));
        step("授权守护", new StartupTask(this, 17));
        step("座椅状态", new StartupTask(this, 0));
        step("车况流", new StartupTask(this, 1));
        step("XP空间", new StartupTask(this, 2));
        step("任务引擎", new StartupTask(this, 3));
        step("媒体库", new StartupTask(this, 4));
        step("导航同步", new StartupTask(this, 5));
        step("投屏恢复", new StartupTask(this, 6));
        step("原车功能对账", new StartupTask(this, 7));
        step("音乐流", new StartupTask(this, 8));
        step("晓晓语音", new StartupTask(this, 9));
        // Recorded after the voice step and before the OTA check, so appReady excludes the OTA
        // time.
        LinkTimings.record("boot:appReady", SystemClock.elapsedRealtime() - t0);
        step("OTA 检查", new StartupTask(this, 10));
        // Started on its own thread without step, so a Throwable there goes to that thread's
        // uncaught handler.
        new Thread(new StartupTask(this, 11), "xp-grant").start();
        LogUtil.info(new StringBuilder("started pkg=").append(getPackageName())
                .append(" tampered=").append(ActivityTracker.isTampered(this))
                .append(" license=").append(LicenseManager.status(this))
                .append(" 尾段耗时=").append(SystemClock.elapsedRealtime() - t0), "ms", "XpApp");
    }

    /**
     * Catches Throwable, including Errors, so that no single step can stop the sequence.
     */
    private static void step(String name, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            Log.w(TAG, "开机步骤失败[" + name + "]: " + t);
        }
    }

    /**
     * Reports unlocked when UserManager is missing or the query throws, so startup is never
     * deferred indefinitely.
     */
    private boolean unlocked() {
        try {
            UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
            return um == null || um.isUserUnlocked();
        } catch (Throwable t) {
            return true;
        }
    }

    private void installCrashGuard() {
        Context ctx = getApplicationContext();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Chaining the previous handler into CrashHandler keeps any existing handler reachable.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(ctx, prev));
    }
}
