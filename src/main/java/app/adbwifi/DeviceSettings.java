package app.adbwifi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import app.launcher.ActivityTracker;
import app.launcher.LauncherHolder;
import app.launcher.LogUtil;
import app.split.ScheduledAction;

import com.welrerio.launcher.LauncherActivity;

import java.lang.ref.WeakReference;

/**
 * 原车顶栏/底部 DOCK 栏控制。原车用全局设置 changeSystemuiVisibility 表示栏的位置
 * （0 = 收起，1 = 显示），display_0_resume 是主屏前台的 包名/类名。用户在桌面设置里打开
 * “隐藏底部DOCK栏”（xp_dock/hide）时：桌面在前台就把栏收起，离开桌面或被别的应用盖住时放回。
 * 看门狗（ScheduledAction 14/15/16/18）和前台轮询都在这里读写状态。
 */
public final class DeviceSettings {
    private static final String TAG = "XpDock";
    static final String KEY_BAR = "changeSystemuiVisibility";
    static final String KEY_RESUME = "display_0_resume";
    private static final String PREFS = "xp_dock";

    public static volatile boolean initialized;
    public static volatile Context context;
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /** 全局看门狗：每 1.5 s 对一次账。 */
    public static final Runnable dockPoll = new ScheduledAction(14);
    private static final Runnable watchdog = new ScheduledAction(18);
    private static final Runnable leaveRestore = new ScheduledAction(15);
    private static final Runnable coverRestore = new ScheduledAction(16);
    /** 桌面 Activity 在时的持有者（onCreate 设、onDestroy 清）。 */
    public static volatile LauncherHolder host;
    /** 当前 resumed 的桌面 Activity。 */
    public static volatile WeakReference<Activity> activityRef;
    /** 从桌面唤出 DOCK 后的保持期：到 launchDeadline 前不自动收起。 */
    public static volatile boolean launchPending;
    public static volatile long launchDeadline;
    /** 用户手动让栏保持显示。 */
    public static volatile boolean manualHold;
    /** 离开桌面后已自动放回过一次。 */
    public static volatile boolean autoRestored;
    /** 轮询看到的前台是否桌面。 */
    public static volatile boolean desktopFlag;
    private static volatile boolean watching;
    private static volatile String lastResume;

    /** 开机时对一次前台状态。 */
    public static void attachDock(Context ctx) {
        if (context == null) context = ctx.getApplicationContext();
        lastResume = readResume(ctx);
        desktopFlag = isDesktop(ctx);
        Log.i(TAG, "DOCK 控制已挂上，前台=" + lastResume);
    }

    /** 有开机预置：上次关机前栏是被本应用收起的（boot_state=1）。 */
    public static boolean hasBootPreset(Context ctx) {
        return prefs(ctx).getInt("boot_state", 0) != 0;
    }

    public static void setBootState(Context ctx, int state) {
        prefs(ctx).edit().putInt("boot_state", state).apply();
    }

    /** 开机时栏该处的位置：开了隐藏就 0，否则 1。 */
    public static int readMode(Context ctx) {
        return isDockHidden(ctx) ? 0 : 1;
    }

    /** 记下栏的显示状态，并让桌面按它让出或收回底部带。 */
    public static void applyVisibility(boolean visible) {
        Context ctx = context;
        if (ctx != null) setBootState(ctx, visible ? 0 : 1);
        final LauncherHolder h = host;
        if (h != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    h.activity.setOemBarState(isOemBarVisible(h.activity));
                }
            });
        }
    }

    /** 轮询线程每 50 ms 调一次：主屏前台变了就更新 desktopFlag，离开桌面时安排放回。 */
    public static void pollForeground() {
        Context ctx = context;
        if (ctx == null) return;
        String resume = readResume(ctx);
        if (resume == null || resume.equals(lastResume)) return;
        lastResume = resume;
        boolean desk = isDesktop(ctx);
        if (desk == desktopFlag) return;
        desktopFlag = desk;
        if (desk) {
            autoRestored = false;
            handler.post(new ScheduledAction(17));
        } else {
            handler.removeCallbacks(leaveRestore);
            handler.postDelayed(leaveRestore, 300L);
        }
    }

    public static boolean isOemBarVisible(Context ctx) {
        return getDockPosition(ctx) != 0;
    }

    /** 桌面上单指下滑：手动收起原车栏。 */
    public static void hideOemBars(Context ctx) {
        manualHold = false;
        launchPending = false;
        setDockPosition(ctx, 0);
    }

    /** 这个 Activity 是 resumed 的桌面，且用户开了隐藏。 */
    public static boolean isOnDesktop(Activity a) {
        return a instanceof LauncherActivity && !a.isFinishing() && ActivityTracker.current == a
                && isDockHidden(a);
    }

    /** 主屏前台是本应用。 */
    public static boolean isDesktop(Context ctx) {
        String r = readResume(ctx);
        return r != null && r.startsWith(ctx.getPackageName());
    }

    /** 桌面 Activity 正处于 resumed。 */
    public static boolean isDesktopFront(Context ctx) {
        return ActivityTracker.current instanceof LauncherActivity;
    }

    /** 本应用任一 Activity 在前台。 */
    public static boolean isSelfForeground(Context ctx) {
        return ActivityTracker.current != null;
    }

    public static boolean isDockHidden(Context ctx) {
        return prefs(ctx).getBoolean("hide", false);
    }

    /** 桌面设置的开关：存下，并马上按当前前台收起或放回。 */
    public static void setEnabled(Activity a, boolean hide) {
        prefs(a).edit().putBoolean("hide", hide).apply();
        autoRestored = false;
        setDockPosition(a, hide && isDesktopFront(a) ? 0 : 1);
        Log.i(TAG, "隐藏原车栏 → " + hide);
    }

    /** 恢复出厂：隐藏开关回到给定值，清掉开机预置。 */
    public static void setDefaultState(Context ctx, boolean hide) {
        prefs(ctx).edit().putBoolean("hide", hide).remove("boot_state").apply();
        manualHold = false;
        autoRestored = false;
    }

    /** 栏的位置，读不到时当作显示（1）。 */
    public static int getDockPosition(Context ctx) {
        try {
            return Settings.Global.getInt(ctx.getContentResolver(), KEY_BAR, 1);
        } catch (Throwable t) {
            return 1;
        }
    }

    /** 写栏的位置；没有写全局设置的权限时经 ADB 写（DisplayTask 0）。 */
    public static void setDockPosition(Context ctx, int position) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        try {
            Settings.Global.putInt(app.getContentResolver(), KEY_BAR, position);
            applyVisibility(position != 0);
        } catch (Throwable t) {
            LogUtil.logWarn("直接写栏位置失败，改走 ADB: ", t, TAG);
            new Thread(new DisplayTask(app, position, 0), "xp-dock-adb").start();
        }
    }

    /** 打开或关闭桌面上的看门狗（ScheduledAction 18，每秒把被拉回的栏压回去）。 */
    public static void setWatching(boolean on) {
        if (on == watching) return;
        watching = on;
        handler.removeCallbacks(watchdog);
        if (on) handler.postDelayed(watchdog, 1000L);
    }

    /** 主屏前台应用的包名，读不到为 null。 */
    public static String getResumedPackage(Context ctx) {
        String r = readResume(ctx);
        if (r == null || r.length() == 0) return null;
        int slash = r.indexOf('/');
        return slash > 0 ? r.substring(0, slash) : r;
    }

    /** 被别的应用盖住时（DockLifecycleCallbacks 在桌面 onPause 调）稍后放回原车栏。 */
    static void scheduleCoverRestore() {
        handler.removeCallbacks(coverRestore);
        handler.postDelayed(coverRestore, 600L);
    }

    static String readResume(Context ctx) {
        try {
            return Settings.Global.getString(ctx.getContentResolver(), KEY_RESUME);
        } catch (Throwable t) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
