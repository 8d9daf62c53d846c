/*
 * Closes the OEM SmartDock by writing 0 to the SMARTDOCK_VISIBLE_STATUS global setting. The write
 * happens after a requested delay, and only while the desktop is flagged active. report checks the
 * enabled switch and schedules the close on the main-thread handler. hide first writes the setting
 * directly; if that throws, it falls back to an ADB settings command on a new background thread.
 */
package app.adbwifi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import adb.AdbHelper;
import app.launcher.LogUtil;
import app.split.ScheduledAction;

/**
 * 原车卡片坞（SmartDock）看门狗：桌面在前台时原车卡片坞不该弹出。开机尾段启动 poll
 * （ScheduledAction 22，每 1.5 s 看一次 SMARTDOCK_VISIBLE_STATUS），看到弹出或状态读不到就 report
 * 一次关闭；回到桌面时桌面自己也 report 一次。
 */
public final class SmartDockManager {
    private static final String TAG = "XpSmartDock";
    static final String KEY = "SMARTDOCK_VISIBLE_STATUS";

    public static volatile boolean started;
    /** 桌面在前台（onResume 置 true，onPause 置 false）。 */
    public static volatile boolean active;
    /** 看门狗开关。 */
    public static volatile boolean enabled = true;
    public static volatile Context context;
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final Runnable poll = new ScheduledAction(22);

    /**
     * 记下原因并在 delayMs 后关掉原车卡片坞：先直接写全局设置，没有权限时经 ADB 写。
     * 看门狗关闭或桌面不在前台时不动。
     */
    public static void report(Context ctx, String reason, long delayMs) {
        if (ctx == null || !enabled) return;
        // The application context is captured so the delayed task does not hold an activity. If
        // there is no application context, ctx itself is used.
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        Log.i(TAG, reason + "，" + delayMs + "ms 后收起原车卡片坞");
        // A negative delay is clamped to 0; for example, -100 posts with no delay.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // active is read when the task runs, not when report is called, so a close
                // scheduled before the desktop was left is dropped.
                if (!active) return;
                hide(app);
            }
        }, Math.max(0L, delayMs));
    }

    static void hide(final Context app) {
        try {
            Settings.Global.putInt(app.getContentResolver(), KEY, 0);
            // A successful write returns here. The ADB path runs only when putInt throws.
            return;
        } catch (Throwable t) {
            LogUtil.logWarn("直接写 SMARTDOCK 失败，改走 ADB: ", t, TAG);
        }
        // The ADB command runs off the calling thread, and a failure there is only logged.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    AdbHelper.provider.getStoredValue(app, "settings put global " + KEY + " 0");
                } catch (Throwable t) {
                    LogUtil.logError("ADB 收起原车卡片坞失败: ", t, TAG);
                }
            }
        }, "xp-smartdock-hide").start();
    }
}
