/*
 * Gives a car launcher one static toolbox whose methods share process-wide static fields instead
 * of instances. Focus lookups merge the ActivityManager task list, reflection into this app's own
 * ActivityThread, the current song source in SongStore and what XpDialogClicker knows, falling
 * back step by step until one source names a package or activity for a display. Other methods
 * launch an app onto a display and poll until focus moves there, hide or restore a song-title
 * window owned by another package through Settings.Global, ADB or a service restart, and import
 * wallpapers into a JSON path list kept in SharedPreferences. Car location is held both in
 * volatile fields and in a preference file, and APK installs hand their result back through static
 * fields on the receiver plus a latch that installApk waits on.
 */
package app.floatwindow;

import app.split.SplitManager;
import app.split.DelayedRelaunchTask;
import app.split.InstallParamsUtils;

import app.aircon.ui.DialogUtils;

import app.voice.ParseResult;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.a11y.XpDialogClicker;
import com.welrerio.launcher.installer.XpLeapInstaller;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import app.labels.AppListState;
import app.labels.AppManager;

import app.launcher.LogUtil;

import song.SongInfo;
import song.SongStore;

import lyric.LyricInfo;

import adb.AdbHelper;
import adb.AdbProvider;

public abstract class FloatWindowUtils {
    /**
     * Wall-clock ms of the last checkMultiWindow call that passed its 3 s throttle; it is written
     * before the delayed task is posted, so a later failure still blocks repeats for 3 s.
     */
    public static long lastMultiWindowCheck;
    public static volatile boolean enabled = true;
    /**
     * Wall-clock ms of the last restart attempt in restoreSongWindow; it is set before the kill is
     * tried, so even a failed attempt makes calls in the next 8 s only clear the hide flag.
     */
    public static volatile long lastKillTime;
    public static volatile long lastActionTime;

    // 最近一次拿到的车辆坐标和地址，落盘在 SP 的 xp_car_loc。
    public static volatile Location cachedLocation;
    /**
     * updateCarLocation replaces the city and town names only with non-empty strings, and
     * loadCarLocation keeps the current value when the preference file has none.
     */
    public static volatile String cachedCity;
    public static volatile String cachedTown;
    /** 上一次刷新 cache 的 SystemClock.elapsedRealtime()，用于判断新鲜度 */
    public static volatile long cachedLocationTime;
    public static volatile boolean pendingFlag;

    /**
     * Null is ignored and every Throwable from close() is swallowed, so it can sit in finally
     * blocks without replacing the real outcome or an earlier exception.
     */
    public static void closeQuietly(Closeable item) {
        if (item == null) return;
        try {
            item.close();
        } catch (Throwable ignored) {}
    }

    public static String getComponentPackage(ComponentName component) {
        return component == null ? null : component.getPackageName();
    }

    /**
     * Gives null when the context is null, when the lookup yields nothing, or when the top package
     * is this app itself, so callers treat the launcher's own window as no foreign app on that
     * display.
     */
    public static String getPackageOnDisplay(Context context, int displayId) {
        if (context == null) return null;
        String pkg = AppManager.getTopPackage(context, displayId);
        if (pkg == null || pkg.length() == 0 || pkg.equals(context.getPackageName())) return null;
        return pkg;
    }

    /**
     * Fills the result in a fixed priority order and returns at the first source that yields a
     * target: this app's top activity from the task list, then from live Activity instances, then
     * the first foreign task package, then the display's top package, then the song source on that
     * display, and finally XpDialogClicker's list.
     */
    public static ParseResult resolveFocusTarget(Context ctx, int dispId) {
        // 首项：主屏分屏会话里各槽位的包名
        ParseResult result = new ParseResult(2);
        ArrayList<String> items = result.items;
        ArrayList<String> sessionFirst = new ArrayList<String>();
        // Session slots are read only for display 0 while a split is active; indexes from 3 upward
        // read as empty strings and are dropped, as are nulls and repeats, so with appCount 4 and
        // packages {a, b, a} the items become [a, b].
        if (dispId == 0 && SplitManager.splitActive) {
            for (int i = 0, n = SplitManager.appCount; i < n; i++) {
                String pkg = i >= 0 && i < 3 ? SplitManager.packages[i] : "";
                if (pkg != null && pkg.length() > 0 && !sessionFirst.contains(pkg)) sessionFirst.add(pkg);
            }
        }
        items.addAll(sessionFirst);
        String topClass = getTopActivityClassName(ctx, dispId);
        // 任务栈拿不到自家顶层时，退回 Activity 实例反查
        if (topClass == null) {
            topClass = findActivityClassByDisplay(dispId);
            if (topClass != null) Log.w("XpIxriVia",
                    "任务栈拿不到自家顶层（display=" + dispId + "），退回 Activity 实例反查: " + topClass);
        }
        if (topClass != null) {
            // The target takes the form own package, slash, full class name, the same shape
            // getSongPackageOrNull uses for a song source.
            result.target = ctx.getPackageName() + "/" + topClass;
            findTaskIdForActivity(ctx, topClass);
            return result;
        }

        ArrayList<String> taskPackages = listPackagesOnDisplay(ctx, dispId);
        if (!taskPackages.isEmpty()) {
            // Tasks on other displays, tasks with an unreadable display id and this app's own
            // tasks were already dropped, so this is the first remaining foreign package in
            // task-list order.
            result.target = taskPackages.get(0);
            try {
                ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(64);
                    if (tasks != null) {
                        for (int i = 0; i < tasks.size(); i++) {
                            ActivityManager.RunningTaskInfo task = tasks.get(i);
                            if (task != null && getDisplayId(task) == dispId) {
                                String taskPkg = getComponentPackage(task.baseActivity);
                                if (taskPkg == null || !taskPkg.equals(ctx.getPackageName())) break;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                Log.w("XpIxriVia", "取 display " + dispId + " 顶层任务失败: " + e);
            }
            return result;
        }

        // 兜底 1：该显示屏的栈顶包名
        String topPkg = getPackageOnDisplay(ctx, dispId);
        if (topPkg != null) {
            result.target = topPkg;
            return result;
        }
        // 兜底 2：该显示屏上的歌名源
        SongInfo sw = SongStore.forDisplay(dispId);
        // A song source counts only with a non-empty package; its activity name is appended after
        // a slash when present.
        if (sw != null && sw.packageName.length() > 0) {
            result.target = sw.activityName != null && sw.activityName.length() > 0
                    ? sw.packageName + "/" + sw.activityName : sw.packageName;
            return result;
        }
        // 兜底 3：XpDialogClicker 已知的该屏包名
        ArrayList<String> acc = XpDialogClicker.packagesOnDisplay(dispId);
        // When the clicker knows nothing either, target is left as the ParseResult constructor set
        // it.
        if (!acc.isEmpty()) result.target = acc.get(0);
        return result;
    }

    /** 通过 ActivityThread 反射找到指定 display 上自家未结束的 Activity，返回它的类名。 */
    public static String findActivityClassByDisplay(int displayId) {
        // Reads the ActivityThread's private activity map and each record's activity field by
        // reflection; if reaching the map fails it stays null and the method returns null, while a
        // failure on one record only skips that record.
        HashMap<Integer, String> byDisplay = new HashMap<Integer, String>();
        Map<?, ?> activities = null;
        try {
            Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread")
                    .invoke(null);
            if (thread != null) {
                Field field = thread.getClass().getDeclaredField("mActivities");
                field.setAccessible(true);
                Object value = field.get(thread);
                if (value instanceof Map) activities = (Map<?, ?>) value;
            }
        } catch (Throwable ignored) {}
        if (activities != null) {
            for (Object record : activities.values()) {
                if (record == null) continue;
                Activity activity;
                try {
                    Field field = record.getClass().getDeclaredField("activity");
                    field.setAccessible(true);
                    Object value = field.get(record);
                    activity = value instanceof Activity ? (Activity) value : null;
                } catch (Throwable t) {
                    activity = null;
                }
                if (activity == null || activity.isFinishing()) continue;
                // An activity whose display is null or unreadable is filed under display 0.
                int id = 0;
                try {
                    Display display = activity.getDisplay();
                    if (display != null) id = display.getDisplayId();
                } catch (Throwable ignored) {}
                // The first live activity met for a display wins; the map's iteration order
                // decides which one, so it is not guaranteed to be the topmost.
                if (!byDisplay.containsKey(id)) byDisplay.put(id, activity.getClass().getName());
            }
        }
        return byDisplay.get(displayId);
    }

    /** 任务栈里自家包在指定 display 上的顶层 Activity 类名。 */
    public static String getTopActivityClassName(Context context, int displayId) {
        if (context == null) return null;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return null;
            // Scans at most 64 tasks in the order ActivityManager returns them and returns the
            // class of the first one whose top activity belongs to this package and sits on the
            // requested display; any failure is reported and yields null.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(64);
            if (tasks == null) return null;
            for (int i = 0; i < tasks.size(); i++) {
                ActivityManager.RunningTaskInfo task = tasks.get(i);
                if (task == null) continue;
                ComponentName top = task.topActivity;
                if (top == null || !context.getPackageName().equals(top.getPackageName())) continue;
                int taskDisplay = getDisplayId(task);
                // 读不到 displayId 的任务算作主屏
                if (taskDisplay == displayId || taskDisplay < 0 && displayId == 0) {
                    String cls = top.getClassName();
                    if (cls != null && cls.length() > 0) return cls;
                }
            }
        } catch (Throwable t) {
            LogUtil.report("取自家任务顶层失败: ", t, "XpIxriVia");
        }
        return null;
    }

    /**
     * Returns the id of the first task with a positive id whose base activity, or else top
     * activity, has exactly this class name; a null className throws inside the try and, like no
     * match or any other error, ends in -1.
     */
    public static int findTaskIdForActivity(Context context, String className) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return -1;
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(64);
            if (tasks == null) return -1;
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (task == null || task.id <= 0) continue;
                ComponentName base = task.baseActivity;
                boolean match = base != null && className.equals(base.getClassName());
                if (!match) {
                    ComponentName top = task.topActivity;
                    match = top != null && className.equals(top.getClassName());
                }
                if (match) return task.id;
            }
        } catch (Throwable t) {
            LogUtil.report("getRunningTasks 失败: ", t, "XpIxriVia");
        }
        return -1;
    }

    /** 指定 display 上非自家任务的包名（去重，按任务顺序）。 */
    public static ArrayList<String> listPackagesOnDisplay(Context context, int displayId) {
        // Deduplicates the base-activity packages in task order; tasks whose display cannot be
        // read carry -1 and so never match a real display id. On a failure the error is logged and
        // the packages gathered so far are returned.
        ArrayList<String> list = new ArrayList<String>();
        if (context == null) return list;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return list;
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(64);
            if (tasks == null) return list;
            for (int i = 0; i < tasks.size(); i++) {
                ActivityManager.RunningTaskInfo task = tasks.get(i);
                if (task != null && getDisplayId(task) == displayId) {
                    String pkg = getComponentPackage(task.baseActivity);
                    if (pkg != null && pkg.length() != 0 && !pkg.equals(context.getPackageName())
                            && !list.contains(pkg)) {
                        list.add(pkg);
                    }
                }
            }
        } catch (Throwable t) {
            Log.w("XpIxriVia", "取 display " + displayId + " 上的任务失败: " + t);
        }
        return list;
    }

    /** 反射读取 RunningTaskInfo.displayId，读不到返回 -1。 */
    public static int getDisplayId(ActivityManager.RunningTaskInfo task) {
        try {
            // Reads the public field through reflection so the code still runs where the field is
            // missing; a non-Integer value or any error gives -1.
            Object value = task.getClass().getField("displayId").get(task);
            if (value instanceof Integer) return (Integer) value;
        } catch (Throwable ignored) {}
        return -1;
    }

    /** 等焦点屏变成 displayId（或读不到焦点屏），超时返回 false。 */
    public static boolean waitForFocus(Context context, int displayId, long timeoutMs) {
        // A negative focus reading, meaning no display could be determined, counts as success.
        // With the 2500 ms that launchOnDisplay passes and a 150 ms sleep, about 17 re-checks
        // happen before it times out, fewer if each check is slow.
        long deadline = SystemClock.uptimeMillis() + timeoutMs;
        while (true) {
            int focus = getFocusDisplayId(context);
            if (focus == displayId || focus < 0) return true;
            if (SystemClock.uptimeMillis() >= deadline) {
                Log.w("XpIxriVia", "等焦点超时 display=" + displayId + " 现在在=" + focus);
                return false;
            }
            try {
                Thread.sleep(150L);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before returning false, so a caller further up
                // still sees the interruption.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static boolean launchOnDisplay(Context context, String pkg, int displayId) {
        if (context == null || pkg.length() == 0) return false;
        try {
            // Only packages with a launcher entry can be started. The result reports whether focus
            // reached the display within 2.5 s, not merely whether startActivity went through, and
            // because waitForFocus sleeps, the calling thread is blocked for that long.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
            if (launch != null && launch.getComponent() != null) {
                launch.addFlags(0x10400000);
                ActivityOptions options = ActivityOptions.makeBasic();
                // The ActivityOptions receive the target display through InstallParamsUtils before
                // the bundle is built.
                InstallParamsUtils.setLaunchDisplay(options, displayId);
                context.startActivity(launch, options.toBundle());
                Log.i("XpIxriVia", "拉起 " + pkg + " 到 display=" + displayId + " comp="
                        + launch.getComponent().flattenToShortString());
                return waitForFocus(context, displayId, 2500L);
            }
            Log.w("XpIxriVia", pkg.concat(" 没有 launcher 入口"));
            return false;
        } catch (Throwable t) {
            Log.w("XpIxriVia", "拉起 " + pkg + " 到 display=" + displayId + " 失败: " + t);
            return false;
        }
    }

    public static String getFocusedPackage() {
        // Prefers the package that XpDialogClicker reports and falls back to the current song
        // package; either may be null.
        String pkg = SongStore.findPackage(XpDialogClicker.instance);
        if (pkg != null && pkg.length() > 0) return pkg;
        return getCurrentSongPackage();
    }

    public static String getSongPackageOrNull() {
        // Gives null only when the current song has an empty package; otherwise it returns
        // package/activity when an activity name is known, else the bare package.
        SongInfo s = SongStore.current;
        if (s.packageName.length() == 0) return null;
        if (s.activityName != null && s.activityName.length() > 0)
            return s.packageName + "/" + s.activityName;
        return s.packageName;
    }

    /** 当前焦点所在的显示屏，拿不到返回 -1。 */
    public static int getFocusDisplayId(Context ctx) {
        XpDialogClicker acc = XpDialogClicker.instance;
        // First trusts the display recorded on the current song; if that is negative,
        // SongStore.resolveIndex is asked for the clicker's package, and an empty package gives
        // -1.
        int d = SongStore.current.displayId;
        if (d < 0) {
            String qPkg = SongStore.findPackage(acc);
            d = (qPkg != null && qPkg.length() != 0) ? SongStore.resolveIndex(acc, qPkg) : -1;
        }
        if (d >= 0) return d;
        XpDialogClicker acc2 = XpDialogClicker.instance;
        d = SongStore.current.displayId;
        if (d < 0) {
            String qPkg2 = SongStore.findPackage(acc2);
            d = (qPkg2 != null && qPkg2.length() != 0) ? SongStore.resolveIndex(acc2, qPkg2) : -1;
        }
        if (d >= 0) return d;
        // 兜底：用当前播放的包名反查所在显示屏
        String pkg = getCurrentSongPackage();
        // Last resort: locate the playing package itself, first by comparing it with the top
        // package of displays 1 and 2, then by scanning tasks for it as base or top activity.
        // Display 0 can come only from that task scan, and a matching task with an unreadable
        // display id is passed over.
        if (pkg != null && pkg.length() > 0) {
            int[] disps = {1, 2};
            for (int i = 0; i < disps.length; i++) {
                String onDisp = getPackageOnDisplay(ctx, disps[i]);
                if (onDisp != null && onDisp.equals(pkg)) {
                    Log.i("XpIxriVia", LogUtil.concatBuilder("焦点窗口 ", pkg, " 是投到 display ")
                            .append(disps[i]).append(" 上的应用 → 焦点屏=").append(disps[i]).toString());
                    return disps[i];
                }
            }
            if (ctx != null && pkg.length() != 0) {
                try {
                    ActivityManager am = (ActivityManager) ctx.getSystemService(
                            Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(64);
                        if (tasks != null) {
                            for (int i = 0; i < tasks.size(); i++) {
                                ActivityManager.RunningTaskInfo t = tasks.get(i);
                                if (t == null) continue;
                                if (pkg.equals(getComponentPackage(t.baseActivity))
                                        || pkg.equals(getComponentPackage(t.topActivity))) {
                                    int d2 = getDisplayId(t);
                                    if (d2 >= 0) return d2;
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    Log.w("XpIxriVia", "查包名所在屏失败 " + pkg + ": " + e);
                }
            }
        }
        return -1;
    }

    public static boolean hasVisibleCopilotTask(Context ctx) {
        // Presence in the task list is the whole test: any of the first 64 tasks whose base or top
        // activity is COPILOT_PKG and whose top activity has a non-empty package makes it true;
        // errors are reported and give false.
        if (ctx == null) return false;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(64);
            if (tasks == null) return false;
            for (int i = 0; i < tasks.size(); i++) {
                ActivityManager.RunningTaskInfo t = tasks.get(i);
                if (t == null) continue;
                if (!COPILOT_PKG.equals(getComponentPackage(t.baseActivity))
                        && !COPILOT_PKG.equals(getComponentPackage(t.topActivity))) continue;
                ComponentName top = t.topActivity;
                if (top != null && top.getPackageName() != null && top.getPackageName().length() > 0) {
                    return true;
                }
            }
        } catch (Throwable t) {
            LogUtil.report("查可见任务失败 " + COPILOT_PKG + ": ", t, "XpIxriVia");
        }
        return false;
    }

    /** 当前播放歌曲的包名，缓存里没有时从 XpDialogClicker 查。 */
    public static String getCurrentSongPackage() {
        // A non-empty cached song package wins; otherwise the result of the clicker lookup is
        // returned as is, which may be null or empty.
        SongInfo sw = SongStore.current;
        if (sw.packageName.length() > 0) return sw.packageName;
        return SongStore.findPackage(XpDialogClicker.instance);
    }

    private static final String COPILOT_PKG = "com.leapmotor.copilotshowapp";

    /**
     * Preference file holding the boolean "hide" flag that the song-window methods write after a
     * hide or a restore.
     */
    private static final String PREF_SONG_WINDOW = "xp_song_window";
    /**
     * Preference file for the persisted car location: wall time "at", elapsed nanos "et", "lat",
     * "lon", "acc", "city" and "town".
     */
    private static final String PREF_CAR_LOC = "xp_car_loc";

    public static String runSongWindowAction(Context ctx, boolean hide) {
        // Both branches share one contract: null means success and any string is a message to
        // show; an unexpected Throwable becomes such a message instead of propagating.
        try {
            return hide ? hideSongWindowViaSettings(ctx) : restoreSongWindow(ctx);
        } catch (Throwable t) {
            Log.w("XpSongWin", "执行失败: " + t);
            return "执行失败：" + t;
        }
    }

    /** 通过 C11_MV_STATE 关掉歌名窗；写不了系统设置时改用 ADB 停掉应用管家。 */
    public static String hideSongWindowViaSettings(Context ctx) {
        // The old value is captured first so it can be put back after the toggle; if the read
        // fails it stays null and nothing is restored.
        String previous = null;
        try {
            previous = Settings.Global.getString(ctx.getContentResolver(), "C11_MV_STATE");
        } catch (Throwable ignored) {}
        String error = null;
        try {
            // Writing 0 and then 1 makes the setting change even when it already held 1, and the
            // pauses keep each value in place for a while; the whole sequence blocks the caller
            // for about 950 ms.
            Settings.Global.putString(ctx.getContentResolver(), "C11_MV_STATE", "0");
            try { Thread.sleep(250L); } catch (InterruptedException ignored) {}
            Settings.Global.putString(ctx.getContentResolver(), "C11_MV_STATE", "1");
            try { Thread.sleep(700L); } catch (InterruptedException ignored) {}
            // 还原原来的值
            if (previous != null && !"1".equals(previous)) {
                try {
                    Settings.Global.putString(ctx.getContentResolver(), "C11_MV_STATE", previous);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            error = "没有写入系统设置的权限（" + t + "）";
        }
        if (error == null) {
            // Success on the Settings path records hide=true and returns null.
            ctx.getApplicationContext().getSharedPreferences(PREF_SONG_WINDOW, Context.MODE_PRIVATE)
                    .edit().putBoolean("hide", true).apply();
            Log.i("XpSongWin", "歌名窗已关闭（原车应用管家保持运行）");
            return null;
        }
        Log.w("XpSongWin", "写系统设置失败，退回停应用管家: ".concat(error));
        // The Settings write failed, so the package is force-stopped through the ADB provider; a
        // null reply is taken to mean no local ADB connection.
        AdbProvider a = AdbHelper.provider;
        String out;
        try {
            out = a.getStoredValue(ctx, "am force-stop com.leapmotor.appcenter");
            if (out == null) return "本机 ADB 未连接，关不掉";
        } catch (Throwable t) {
            return "执行失败：" + t.getMessage();
        }
        // ADB reports failures as text, so the lowercased output is searched for common error
        // words, and the trimmed output is returned as the message when one appears; empty output,
        // or output without those words, counts as success.
        String t = out.trim();
        if (t.length() > 0) {
            String l = t.toLowerCase();
            if (l.contains("error") || l.contains("exception")
                    || l.contains("not allowed") || l.contains("denied") || l.contains("not found")) return t;
        }
        return null;
    }

    /** 重启应用管家进程以恢复歌名窗；8 秒内重复调用只清掉隐藏标记。 */
    public static String restoreSongWindow(Context ctx) {
        long now = System.currentTimeMillis();
        // Calls within 8 s of the previous attempt, measured on the wall clock, skip the restart
        // and only clear the hide flag. Example: after an attempt at t, a call at t+5 s clears the
        // flag and returns null, while a call at t+9 s runs the full restart.
        if (now - lastKillTime < 8000L) {
            ctx.getApplicationContext().getSharedPreferences(PREF_SONG_WINDOW, Context.MODE_PRIVATE)
                    .edit().putBoolean("hide", false).apply();
            return null;
        }
        lastKillTime = now;
        // 1) 杀应用管家后台进程
        boolean killed = false;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.killBackgroundProcesses("com.leapmotor.appcenter");
                killed = true;
            }
        } catch (Throwable t) {
            LogUtil.report("杀应用管家后台进程失败: ", t, "XpSongWin");
        }
        // The pause between the kill and the restart gives the process time to go away before its
        // service is started again.
        try { Thread.sleep(700L); } catch (InterruptedException ignored) {}
        // 2) 显式 startService 拉起 SmartDockService
        boolean brought = false;
        try {
            Intent intent = new Intent("android.intent.action.smartdocker");
            // The explicit component together with the action addresses that package's service
            // directly.
            intent.setComponent(new ComponentName("com.leapmotor.appcenter",
                    "com.leapmotor.appcenter.service.SmartDockService"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startService(intent);
            brought = true;
        } catch (Throwable t) {
            LogUtil.report("拉起 SmartDockService 失败: ", t, "XpSongWin");
        }
        // Failure is reported only when both steps threw; if either went through, the method waits
        // 600 ms, clears the hide flag and reports success.
        if (!killed && !brought) return "拉不起原车应用管家";
        try { Thread.sleep(600L); } catch (InterruptedException ignored) {}
        ctx.getApplicationContext().getSharedPreferences(PREF_SONG_WINDOW, Context.MODE_PRIVATE)
                .edit().putBoolean("hide", false).apply();
        Log.i("XpSongWin", "歌名窗已恢复（应用管家进程重启）");
        return null;
    }

    /** 先试带 displayId 的 moveTaskToFront(int, int)，不存在再退回 moveTaskToFront(int)。 */
    public static boolean moveTaskToFrontOnDisplay(ActivityManager am, int taskId, int dispId) {
        // Looks the methods up by reflection so it runs whichever overloads exist; the two-int
        // form receives dispId as its second argument, and any failure there, including one thrown
        // by the call itself, moves on to the one-int form. True only means that some invoke
        // returned without throwing.
        try {
            Method m = ActivityManager.class.getMethod("moveTaskToFront", int.class, int.class);
            m.invoke(am, taskId, dispId);
            return true;
        } catch (Throwable ignored) {}
        try {
            Method m = ActivityManager.class.getMethod("moveTaskToFront", int.class);
            m.invoke(am, taskId);
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /** 为一个新的自定义背景创建唯一文件名（避免覆盖上一张）。 */
    public static File newWallpaperFile(Context ctx) {
        // Names are the current millis plus a counter, such as wallpaper_custom_<millis>_0.jpg,
        // taking the first of 1000 counters whose file does not exist; if all are taken, a
        // nanoTime suffix is used without a check. Nothing is created here, so the name stays free
        // only until something writes it.
        File dir = ctx.getFilesDir();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 1000; i++) {
            File f = new File(dir, "wallpaper_custom_" + now + "_" + i + ".jpg");
            if (!f.exists()) return f;
        }
        return new File(dir, "wallpaper_custom_" + now + "_" + System.nanoTime() + ".jpg");
    }

    /** 用一个已生成的图片文件设为壁纸（幂等）。 */
    public static String setWallpaperFromFile(Context ctx, File file) {
        // Registration deduplicates, so calling this again with the same file gives the same index
        // and prefs. When the file is not among the existing wallpapers (index -1), the path is
        // returned with prefs untouched. Example: the second existing custom image gets index 1,
        // giving wallpaper_index 7, and the video URI is cleared alongside.
        String path = file.getAbsolutePath();
        int index = registerWallpaperIndex(ctx, path);
        if (index < 0) return path;
        // 自定义壁纸排在 6 张内置壁纸之后
        PrefsProvider.getPrefs(ctx).edit()
                .putString("bg_image_uri", path)
                .putString("video_wallpaper_uri", "")
                .putInt("wallpaper_index", 6 + index)
                .apply();
        return path;
    }

    /** 把所选图片导入为背景壁纸（【必须在后台线程调用】）。
     *
     * @param ctx  Context
     * @param uri  图片的 Uri
     * @return     成功返回本地文件路径；失败返回 null */
    public static String importWallpaperFromUri(Context ctx, Uri uri) {
        // The scaled image is written to a ".tmp" file beside the target and moved into place only
        // after a complete, synced JPEG write.
        if (ctx == null) return null;
        File out = newWallpaperFile(ctx);
        File tmp = new File(out.getAbsolutePath() + ".tmp");
        ContentResolver cr = ctx.getContentResolver();

        try {
            // Only some URIs carry a persistable grant; a failure here is ignored and reading goes
            // ahead.
            cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Throwable ignored) {}

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so no pixel memory is allocated.
        opts.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = cr.openInputStream(uri);
            if (in == null) return null;
            BitmapFactory.decodeStream(in, null, opts);
            closeQuietly(in);
        } catch (Throwable t) {
            closeQuietly(in);
            // If opening or probing the stream throws, the original bytes are copied straight into
            // the target without scaling or a temp file, and that file is registered; a null
            // stream or a failed copy gives null.
            Log.w("XpWallpaper", "缩放/压缩失败，尝试保存原图: " + t);
            tmp.delete();
            // 读不出尺寸时直接拷贝原图
            InputStream src = null;
            FileOutputStream dst = null;
            try {
                src = cr.openInputStream(uri);
                if (src == null) return null;
                dst = new FileOutputStream(out);
                byte[] buf = new byte[64 * 1024];
                int len;
                while ((len = src.read(buf)) > 0) dst.write(buf, 0, len);
                dst.getFD().sync();
            } catch (Throwable t2) {
                Log.w("XpWallpaper", "保存原图失败: " + t2);
                return null;
            } finally {
                closeQuietly(src);
                closeQuietly(dst);
            }
            return setWallpaperFromFile(ctx, out);
        }

        // A stream that opens but holds no decodable image leaves the dimensions non-positive,
        // which ends here with null.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;

        int screenW;
        int screenH;
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm == null ? null : wm.getDefaultDisplay();
            Point real = new Point();
            if (d != null) d.getRealSize(real);
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            // The real size of the default display is preferred because it includes the system
            // bars, with resource metrics used when it is unavailable; each dimension is then kept
            // at least 1 for the ratios below.
            screenW = real.x > 0 ? real.x : dm.widthPixels;
            screenH = real.y > 0 ? real.y : dm.heightPixels;
        } catch (Throwable t) {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            screenW = dm.widthPixels;
            screenH = dm.heightPixels;
        }
        int tw = Math.max(1, screenW);
        int th = Math.max(1, screenH);

        // 目标尺寸比屏幕大 6%，长边不超过 2560
        final float BLUR_OVERSCAN = 1.06f;
        final int TARGET_LONG_PX = 2560;
        // Example: a 1920x720 screen gives coverW = round(2035.2) = 2035 and coverH = round(763.2)
        // = 763.
        int coverW = Math.round(tw * BLUR_OVERSCAN);
        int coverH = Math.round(th * BLUR_OVERSCAN);

        int sample = 1;
        // Doubles the sample size while one more halving would still leave the long side at least
        // as large as the larger cover dimension. Example: for an 8000x6000 image and a cover of
        // 2035, 8000/2 = 4000 ≥ 2035 makes sample 2, then 8000/4 = 2000 < 2035 stops the loop, so
        // about 4000x3000 is decoded.
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= Math.max(coverW, coverH)) {
            sample *= 2;
        }
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inSampleSize = sample;
        // RGB_565 takes two bytes per pixel and has no alpha, which the JPEG output cannot store
        // anyway.
        bo.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bmp;
        try {
            in = cr.openInputStream(uri);
            if (in == null) return null;
            bmp = BitmapFactory.decodeStream(in, null, bo);
        } catch (Throwable t) {
            Log.w("XpWallpaper", "解码失败: " + t);
            return null;
        } finally { closeQuietly(in); }
        if (bmp == null) return null;

        try {
            int w = bmp.getWidth(), h = bmp.getHeight();
            // Taking the larger ratio makes the result fill the cover box in both directions and
            // can enlarge small images. Continuing the example, max(2035/4000, 763/3000) = 0.50875
            // gives a long side of 2035, under 2560, so the bitmap becomes 2035x1526. If the long
            // side would pass 2560, k is cut so it lands on exactly 2560, even if a side then
            // falls short of the cover size.
            float k = Math.max(coverW / (float) w, coverH / (float) h);
            float longSide = Math.max(w, h);
            if (longSide * k > TARGET_LONG_PX) {
                k = TARGET_LONG_PX / longSide;
            }
            // 比例接近 1 时不做等尺寸位图拷贝。
            if (Math.abs(k - 1f) > 0.001f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                        Math.max(1, Math.round(w * k)), Math.max(1, Math.round(h * k)), true);
                // createScaledBitmap can return the same instance, and recycling it then would
                // destroy the bitmap that is still in use.
                if (scaled != bmp) { bmp.recycle(); bmp = scaled; }
            }

            FileOutputStream fos = new FileOutputStream(tmp);
            boolean ok;
            try {
                // JPEG at quality 92; the sync runs before close, so the bytes are on disk before
                // the rename.
                ok = bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos);
                if (ok) fos.getFD().sync();
            } finally { closeQuietly(fos); }
            if (!ok) return null;
        } catch (Throwable t) {
            Log.w("XpWallpaper", "写盘失败: " + t);
            tmp.delete();
            return null;
        } finally {
            // The current bitmap is released on every exit from this block, and the isRecycled
            // check prevents a second recycle.
            if (!bmp.isRecycled()) bmp.recycle();
        }

        // The target name was free when it was chosen, but anything now there is removed first,
        // because renameTo may not replace an existing file.
        if (out.exists() && !out.delete()) {
            Log.w("XpWallpaper", "旧壁纸删除失败: " + out.getAbsolutePath());
        }
        // If the rename fails, the temp bytes are copied into the target and the temp file is
        // deleted either way; the isFile check below then decides whether the import succeeded.
        if (!tmp.renameTo(out)) {
            FileInputStream ti = null;
            FileOutputStream to = null;
            try {
                ti = new FileInputStream(tmp);
                to = new FileOutputStream(out);
                byte[] buf = new byte[64 * 1024];
                int len;
                while ((len = ti.read(buf)) > 0) to.write(buf, 0, len);
                to.getFD().sync();
            } catch (Throwable t) {
                Log.w("XpWallpaper", "临时文件改名失败: " + t);
            } finally {
                closeQuietly(ti);
                closeQuietly(to);
            }
            tmp.delete();
        }
        if (!out.isFile()) return null;

        String saved = setWallpaperFromFile(ctx, out);
        Log.i("XpWallpaper", LogUtil.concatBuilder("静态壁纸已保存 ", saved, " size=")
                .append(out.length()).toString());
        return saved;
    }

    /** 记录一张自定义壁纸（保证不重复），返回它在现存壁纸中的位置。 */
    public static synchronized int registerWallpaperIndex(Context ctx, String path) {
        // Synchronized together with the list readers, so loading, changing and saving happen as
        // one step within this process. It returns the position among files that still exist,
        // which can differ from the registration order. Example: a registered list [a (deleted),
        // b, path] gives existing [b, path] and returns 1, while an empty path or a missing file
        // gives -1.
        if (path == null || path.length() == 0) return -1;
        ArrayList<String> list = new ArrayList<String>(loadCustomWallpaperList(ctx));
        // 主题壁纸只保留当前这一张。
        if (isThemeWallpaper(path)) {
            ArrayList<String> pruned = new ArrayList<String>();
            for (int i = 0; i < list.size(); i++) {
                String item = list.get(i);
                if (isThemeWallpaper(item) && !path.equals(item)) continue;
                pruned.add(item);
            }
            list = pruned;
        }
        if (!list.contains(path)) list.add(path);
        saveCustomWallpaperList(ctx, list);

        // 在仍存在的壁纸里找本图的位置
        ArrayList<String> existing = listExistingWallpapers(ctx);
        for (int i = 0; i < existing.size(); i++) {
            if (path.equals(existing.get(i))) return i;
        }
        return -1;
    }

    /** 保存自定义壁纸路径列表（JSON 数组）。 */
    public static void saveCustomWallpaperList(Context ctx, ArrayList<String> list) {
        // Null and empty entries are skipped; duplicates are not removed here but are dropped by
        // the loader. The write uses apply().
        JSONArray arr = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            String e = list.get(i);
            if (e != null && e.length() > 0) arr.put(e);
        }
        PrefsProvider.getPrefs(ctx).edit()
                .putString("wallpaper_custom_list", arr.toString()).apply();
    }

    public static synchronized ArrayList<String> loadCustomWallpaperList(Context ctx) {
        // 首次访问 → 先把旧版自定义图片登记进来
        if (!PrefsProvider.getPrefs(ctx).contains("wallpaper_custom_list")) {
            migrateLegacyWallpapers(ctx);
        }
        ArrayList<String> list = new ArrayList<String>();
        // Malformed JSON is logged and leaves the list empty; non-string entries become their
        // string form through optString, and a repeated path keeps its first position.
        String raw = ctx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .getString("wallpaper_custom_list", "");
        if (raw == null || raw.length() == 0) return list;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String e = arr.optString(i, "");
                if (e != null && e.length() > 0 && !list.contains(e)) list.add(e);
            }
        } catch (Throwable t) {
            Log.w("XpWallStore", "自定义壁纸登记表解析失败: " + t);
        }
        return list;
    }

    /** 首次迁移：把旧版留在 filesDir 的自定义壁纸登记进列表。 */
    public static void migrateLegacyWallpapers(Context ctx) {
        ArrayList<String> found = new ArrayList<String>();
        // 旧版唯一文件名
        try {
            File legacy = new File(ctx.getFilesDir(), "wallpaper_custom.jpg");
            if (legacy.isFile()) found.add(legacy.getAbsolutePath());
        } catch (Throwable t) {
            LogUtil.report("旧版壁纸文件检查失败: ", t, "XpWallStore");
        }
        try {
            String uri = PrefsProvider.getPrefs(ctx).getString("bg_image_uri", "");
            // Only an absolute path to an existing file counts, so content URIs and other strings
            // in bg_image_uri are not migrated, and a path equal to the legacy file is not added
            // twice.
            if (uri != null && uri.length() > 0 && uri.startsWith("/")
                    && new File(uri).isFile() && !found.contains(uri)) {
                found.add(uri);
            }
        } catch (Throwable t) {
            LogUtil.report("旧版壁纸路径读取失败: ", t, "XpWallStore");
        }
        // 即使 found 为空也要写入 key（以后才会走“已查过”跳过）
        saveCustomWallpaperList(ctx, found);
        if (found.size() > 0) {
            Log.i("XpWallStore", "旧版自定义壁纸已登记 " + found.size() + " 张");
        }
    }

    /** 登记表中文件仍存在的壁纸路径（按登记顺序）。 */
    public static synchronized ArrayList<String> listExistingWallpapers(Context ctx) {
        ArrayList<String> out = new ArrayList<String>();
        ArrayList<String> reg = loadCustomWallpaperList(ctx);
        for (int i = 0; i < reg.size(); i++) {
            String p = reg.get(i);
            if (p != null && p.length() > 0 && new File(p).isFile()) out.add(p);
        }
        return out;
    }

    /** wallpaper_index 缺失或越界（6 张内置 + 现存自定义）时重置为 0。 */
    public static void clampWallpaperIndex(Context ctx) {
        // Valid indexes are 0 through 5 for the built-in wallpapers plus one per existing custom
        // file. Example: two surviving custom files give 8 slots, so index 7 stays, while 8 or a
        // missing value (-1) is reset to 0.
        SharedPreferences sp = PrefsProvider.getPrefs(ctx);
        int idx = sp.getInt("wallpaper_index", -1);
        int available = listExistingWallpapers(ctx).size() + 6;
        if (idx < 0 || idx >= available) {
            sp.edit().putInt("wallpaper_index", 0).apply();
        }
    }

    /** 文件名以 theme_wallpaper_ 开头的是主题壁纸。 */
    public static boolean isThemeWallpaper(String path) {
        if (path == null || path.length() == 0) return false;
        try {
            // Only the file name is tested, not the directory.
            return new File(path).getName().startsWith("theme_wallpaper_");
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void saveCarLocation(Context context, Location location, String city, String town) {
        // Writes only the preferences, not the in-memory fields. Coordinates are narrowed to
        // float, which keeps about seven significant digits. A null location leaves the earlier
        // coordinates and times in place, empty city or town names keep the stored ones, and any
        // failure is swallowed.
        try {
            SharedPreferences.Editor editor = context.getApplicationContext()
                    .getSharedPreferences(PREF_CAR_LOC, Context.MODE_PRIVATE).edit();
            if (location != null) {
                editor.putLong("at", System.currentTimeMillis())
                        .putLong("et", location.getElapsedRealtimeNanos())
                        .putFloat("lat", (float) location.getLatitude())
                        .putFloat("lon", (float) location.getLongitude())
                        .putFloat("acc", location.getAccuracy());
            }
            if (city != null && city.length() > 0) editor.putString("city", city);
            if (town != null && town.length() > 0) editor.putString("town", town);
            editor.apply();
        } catch (Throwable ignored) {}
    }

    /** 读取缓存的车辆坐标；只接受一天内的记录。 */
    public static Location loadCarLocation(Context context) {
        // An in-memory location is returned without any age check; only the preference path
        // applies the one-day limit.
        Location cached = cachedLocation;
        if (cached != null) return cached;
        try {
            SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences(PREF_CAR_LOC, Context.MODE_PRIVATE);
            long fixElapsed = 0L;
            long savedAt = sp.getLong("at", 0L);
            long savedElapsedNanos = sp.getLong("et", 0L);
            // Nothing was ever saved, so there is nothing to rebuild.
            if (savedAt <= 0L && savedElapsedNanos <= 0L) return null;
            long age;
            // Age is first taken from the elapsed clock: elapsed ms now minus the saved elapsed
            // nanos converted to ms. Example: et = 5,000,000,000,000 ns (5,000,000 ms) and an
            // elapsed time of 5,600,000 ms give 600,000 ms, ten minutes. A missing et, a negative
            // age (as after a reboot resets that clock) or an age of 86,400,000 ms (one day) or
            // more rejects this reading.
            if (savedElapsedNanos <= 0L
                    || (age = SystemClock.elapsedRealtime() - savedElapsedNanos / 1000000L) < 0L
                    || age >= 86400000L) {
                // 开机时钟不可用时改用墙钟，早于 2010-01-01 的时间戳不可信
                age = -1L;
                if (savedAt >= 1262304000000L) {
                    long wallAge = System.currentTimeMillis() - savedAt;
                    if (wallAge >= 0L) age = wallAge;
                }
            }
            if (age >= 0L && age <= 86400000L) {
                // The rebuilt Location gets the saved coordinates and accuracy, the saved wall
                // time (or now when it is missing), and an elapsed timestamp of now minus age,
                // floored at 0 and converted to nanos.
                Location location = new Location("leapmotor");
                location.setLatitude(sp.getFloat("lat", 0.0F));
                location.setLongitude(sp.getFloat("lon", 0.0F));
                location.setAccuracy(sp.getFloat("acc", 0.0F));
                location.setTime(savedAt <= 0L ? System.currentTimeMillis() : savedAt);
                long fixAt = SystemClock.elapsedRealtime() - age;
                if (fixAt >= 0L) fixElapsed = fixAt;
                location.setElapsedRealtimeNanos(1000000L * fixElapsed);
                cachedLocation = location;
                cachedCity = sp.getString("city", cachedCity);
                cachedTown = sp.getString("town", cachedTown);
                cachedLocationTime = fixElapsed;
                return location;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    public static void updateCarLocation(Location location, String city, String town) {
        // Updates memory only; persisting is left to saveCarLocation. The freshness clock restarts
        // when a location or a non-empty city arrives, so a town alone updates the name without
        // making the cached location count as fresh.
        if (location != null) cachedLocation = location;
        if (city != null && city.length() > 0) cachedCity = city;
        if (town != null && town.length() > 0) cachedTown = town;
        if (location != null || city != null && city.length() > 0) {
            cachedLocationTime = SystemClock.elapsedRealtime();
        }
    }

    /** 缓存坐标在 maxAgeMs 内刷新过才返回。 */
    public static Location getFreshCarLocation(long maxAgeMs) {
        // Example: with maxAgeMs 60,000, a refresh 30 s ago returns the location and one 90 s ago
        // returns null. A location restored with its time floored to 0 looks as old as the time
        // since boot.
        Location location = cachedLocation;
        if (location == null) return null;
        long age = SystemClock.elapsedRealtime() - cachedLocationTime;
        if (age >= 0L && age <= maxAgeMs) return location;
        return null;
    }

    public static GradientDrawable createRoundedBackground(int radius, int color) {
        // The radius is used as pixels, exactly as given.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static TextView createRoundButton(Context context, String text, String description,
            View.OnClickListener listener) {
        // Text size 28 is in scaled pixels, the default unit of setTextSize. The corner radius is
        // half of 64 dp, so a button 64 dp tall draws as a pill or circle, and the stroke stays at
        // least 1 px on low-density screens.
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(28.0F);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setContentDescription(description);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x66000000);
        bg.setCornerRadius(DialogUtils.dp(context, 64) / 2.0F);
        bg.setStroke(Math.max(1, DialogUtils.dp(context, 1)), 0x55FFFFFF);
        view.setBackground(bg);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
        return view;
    }

    public static int dpToPx(Context context, int dp) {
        // The cast truncates: at density 1.5, 3 dp is 4.5 px and becomes 4, and 0 dp stays 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /** 在单独线程里执行，最多等 6 秒，失败或超时返回 null。 */
    public static Object callWithTimeout(Callable<?> callable) {
        // A fresh single-thread executor per call keeps one slow call from queuing behind another.
        // A timeout, an interruption, an exception from the callable and a callable that returns
        // null all come back as null, so callers cannot tell them apart. shutdownNow interrupts
        // the worker, but a callable that ignores interrupts keeps running in the background.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Object result;
        try {
            result = executor.submit(callable).get(6000L, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            Log.i("XpDoubao", "lyrics 单源放弃 ".concat(t.getClass().getSimpleName()));
            return null;
        } finally {
            executor.shutdownNow();
        }
        return result;
    }

    public static String getStyleName(LyricInfo info, String kind) {
        // Only "clock" and "lyric" select a field; any other kind, a null info or a blank value
        // yields "default", and the chosen value is returned trimmed, so " neon " becomes "neon".
        String value;
        if (info == null) {
            value = null;
        } else if ("clock".equals(kind)) {
            value = info.clockStyle;
        } else if ("lyric".equals(kind)) {
            value = info.lyricStyle;
        } else {
            value = null;
        }
        return value != null && value.trim().length() != 0 ? value.trim() : "default";
    }

    public static WindowManager getWindowManager(Context context) {
        // A null context gives null; a failing lookup is reported and also gives null.
        if (context == null) return null;
        try {
            return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        } catch (Throwable t) {
            LogUtil.report("wm fail: ", t, "XpFreeformCtl");
            return null;
        }
    }

    public static String getAppListHint(AppListState state, int count) {
        // The checks run in a fixed order: while state.dirty is false the loading text wins, then
        // an empty full list, then a filter with no matches, and only after those the count text.
        if (!state.dirty) return "正在加载应用列表…";
        if (state.items.size() == 0) return "没有找到可投屏的应用（需要已安装且有启动入口）";
        if (count == 0) return "没有匹配的应用，换个关键词试试";
        return "共 " + count + " 个可投应用，输入可过滤";
    }

    /** 诊断信息：列出 ActivityManager 的 moveTaskToFront 重载和 TaskInfo.displayId 字段。 */
    public static String dumpMoveTaskApi() {
        // Each matching method becomes one line such as AM.moveTaskToFront(int,int), with
        // parameter types written as class names, and a final line tells whether the field exists
        // and gives its type.
        StringBuilder sb = new StringBuilder();
        try {
            Method[] methods = ActivityManager.class.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().indexOf("moveTaskToFront") >= 0) {
                    Class<?>[] params = methods[i].getParameterTypes();
                    StringBuilder sig = new StringBuilder();
                    for (int k = 0; k < params.length; k++) {
                        if (k > 0) sig.append(',');
                        sig.append(params[k].getName());
                    }
                    sb.append("AM.").append(methods[i].getName()).append('(').append(sig).append(")\n");
                }
            }
        } catch (Throwable t) {
            sb.append("AM 方法枚举失败 ").append(t).append('\n');
        }
        try {
            Field field = ActivityManager.RunningTaskInfo.class.getField("displayId");
            sb.append("TaskInfo.displayId 存在，类型 ").append(field.getType().getName()).append('\n');
        } catch (Throwable t) {
            sb.append("TaskInfo.displayId 不存在\n");
        }
        return sb.toString();
    }

    /** 诊断信息：每个运行中任务的 id、显示屏和包名。 */
    public static String dumpRunningTasks(Context context) {
        // Each task becomes a line such as "id=12 display=1 pkg=a top=b", with unreadable display
        // ids printed as -1 and missing components as null; failures return a short marker string
        // instead of the list.
        StringBuilder sb = new StringBuilder();
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return "no am";
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(64);
            if (tasks == null) return "null";
            for (int i = 0; i < tasks.size(); i++) {
                ActivityManager.RunningTaskInfo task = tasks.get(i);
                if (task == null) continue;
                sb.append("id=").append(task.id)
                        .append(" display=").append(getDisplayId(task))
                        .append(" pkg=").append(getComponentPackage(task.baseActivity))
                        .append(" top=").append(getComponentPackage(task.topActivity))
                        .append('\n');
            }
        } catch (Throwable t) {
            return "err " + t;
        }
        return sb.toString();
    }

    /** 启动器在分屏模式下获得焦点时，延迟 300ms 处理（3 秒内只触发一次）。 */
    public static void checkMultiWindow(LauncherActivity activity) {
        // Nothing happens unless the activity has window focus and is in multi-window mode. The
        // throttle uses the wall clock: a call 2 s after an accepted one is ignored, while one 3 s
        // or more later is accepted and posts a DelayedRelaunchTask to the main looper 300 ms on.
        try {
            if (!activity.hasWindowFocus() || !activity.isInMultiWindowMode()) return;
            long now = System.currentTimeMillis();
            if (now - lastMultiWindowCheck < 3000L) return;
            lastMultiWindowCheck = now;
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedRelaunchTask(activity, 0), 300L);
        } catch (Throwable t) {
            LogUtil.reportWithBuilder(t, new StringBuilder("分屏状态检查失败: "), "XpGesture");
        }
    }

    /** 通过 PackageInstaller 会话安装 APK，最多等 2 分钟结果。 */
    public static String installApk(Context context, File file) {
        // The static receiver fields are reset and a fresh latch is created before the session is
        // committed, so a result from an earlier install is not read and a fast callback still
        // finds the latch. Because these fields are shared across the process, only one install
        // can be awaited at a time, and the call blocks the calling thread for up to 120 s.
        if (context == null || file == null || !file.isFile()) return null;
        XpLeapInstaller.ResultReceiver.status = Integer.MIN_VALUE;
        XpLeapInstaller.ResultReceiver.message = null;
        XpLeapInstaller.ResultReceiver.details = null;
        XpLeapInstaller.ResultReceiver.latch = new CountDownLatch(1);
        int sessionId;
        try {
            sessionId = commitInstallSession(context, file);
        } catch (Throwable t) {
            Log.e("XpLeapInstall", "发起安装失败: " + t);
            XpLeapInstaller.ResultReceiver.latch = null;
            return null;
        }
        Log.i("XpLeapInstall", "已提交安装会话 sessionId=" + sessionId);
        int status;
        try {
            CountDownLatch latch = XpLeapInstaller.ResultReceiver.latch;
            // status holds Integer.MIN_VALUE until the receiver writes a real one; a missing latch
            // is handled like a timeout.
            if (latch == null || !latch.await(120000L, TimeUnit.MILLISECONDS)) {
                Log.i("XpLeapInstall", "等待安装结果超时");
                XpLeapInstaller.ResultReceiver.latch = null;
                return null;
            }
            status = XpLeapInstaller.ResultReceiver.status;
        } catch (Throwable t) {
            Log.e("XpLeapInstall", "等待结果异常: " + t);
            XpLeapInstaller.ResultReceiver.latch = null;
            return null;
        }
        String message = XpLeapInstaller.ResultReceiver.message;
        XpLeapInstaller.ResultReceiver.latch = null;
        // The success text includes the installer message when there is one, and pending user
        // action returns a prompt; any other status, a timeout or an error gives null, and each of
        // these paths clears the latch.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            return new StringBuilder("安装完成").append(message == null ? "" : "：".concat(message)).toString();
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            return "请在系统界面点确认";
        }
        Log.i("XpLeapInstall", "安装失败 status=" + status + " msg=" + message);
        return null;
    }

    public static int commitInstallSession(Context context, File file) throws IOException {
        // The steps must run in this order: create and open the session, stream the APK in as
        // base.apk, fsync, then commit with a PendingIntent; the session is closed in finally
        // whether or not the commit happened. IOExceptions and other failures propagate to
        // installApk.
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        InstallParamsUtils.applySessionDefaults(params);
        try {
            // The package name and size are optional hints; failures while reading the archive or
            // setting the size are ignored.
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (info != null && info.packageName != null) {
                params.setAppPackageName(info.packageName);
            }
        } catch (Throwable ignored) {}
        try {
            params.setSize(file.length());
        } catch (Throwable ignored) {}
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = session.openWrite("base.apk", 0L, file.length());
                byte[] buf = new byte[64 * 1024];
                int len;
                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                // fsync runs before close so the written bytes are durable before the commit.
                session.fsync(out);
                out.close();
            } finally {
                in.close();
            }
            Intent intent = new Intent("com.welrerio.launcher.LEAP_INSTALL_RESULT");
            intent.setPackage(context.getPackageName());
            // The explicit receiver class and the app's own package keep the broadcast inside this
            // app, and using the session id as the request code gives each session a distinct
            // PendingIntent.
            intent.setClass(context, XpLeapInstaller.ResultReceiver.class);
            intent.putExtra("session_id", sessionId);
            intent.putExtra("apk_name", file.getName());
            // From API 31 a PendingIntent must state its mutability; this one is mutable so the
            // installer can add its status extras, and FLAG_ONE_SHOT lets it fire only once.
            int flags = Build.VERSION.SDK_INT >= 31
                    ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE
                    : PendingIntent.FLAG_ONE_SHOT;
            session.commit(PendingIntent.getBroadcast(context, sessionId, intent, flags).getIntentSender());
        } finally {
            session.close();
        }
        return sessionId;
    }
}
