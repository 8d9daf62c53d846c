/*
 * Tracks which app is cast to the passenger screen (1) or the instrument screen (2), and launches
 * apps on those screens. Two layers of state sit side by side. The static records array holds this
 * run's casts, indexed by screen number. The xp_projection preferences hold the remembered package
 * and label for each screen, under projected_N and label_N. Launches run on a worker thread and
 * report back through mainHandler. A boot restore is armed by refresh and started by restore, and
 * it works from the remembered packages.
 */
package app.labels;

import adb.provider.AmStackParser;

import app.diag.DiagTask;
import app.floatwindow.FloatWindowUtils;
import app.message.ResultListener;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

/**
 * 投屏：把应用投到副驾屏（1）或仪表屏（2）。每块屏记着投出的应用（本次运行）和要记住的应用
 * （xp_projection 的 projected_N，开机后桌面回到前台时投回）。
 */
public abstract class AppManager {
    static final String TAG = "XpProjection";
    static final String PREFS = "xp_projection";

    /**
     * Every background task here uses this handler to deliver its result on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 本次运行里各屏投出的包（下标为屏号）；空串 = 本次已停/已清，遮罩不再按记忆认回
    static final String[] records = new String[3];
    // 开机投回：有待投回的屏（桌面回到前台时开始）、投回线程在跑、这一轮投回还没落定
    public static volatile boolean restorePending, restoring, projectionPending;

    /**
     * Always goes through the application context, so every caller, whatever Activity it holds,
     * reads and writes the same preference file.
     */
    public static SharedPreferences getProjectionPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getSlotName(int slot) {
        // Any number other than 1 or 2, including 0, is named as the main screen.
        return slot == 1 ? "副驾屏" : slot == 2 ? "仪表屏" : "主屏";
    }

    public static String getSlotPackage(Context ctx, int slot) {
        // Returns an empty string, never null, when nothing is remembered, so callers test
        // length() rather than null.
        return getProjectionPrefs(ctx).getString("projected_" + slot, "");
    }

    public static String getSlotLabel(Context ctx, int slot) {
        // A stored label wins. With none, the label comes from the package manager, which falls
        // back to the package name, or to an empty string when no package is remembered.
        String label = getProjectionPrefs(ctx).getString("label_" + slot, "");
        return label.length() > 0 ? label : getAppLabel(ctx, getSlotPackage(ctx, slot), slot);
    }

    /** 记住某块屏的应用（空包名即清除）。 */
    public static void saveSlot(int slot, Context ctx, String pkg, String label) {
        // A null package or label is stored as an empty string, so getSlotPackage and getSlotLabel
        // never see null.
        getProjectionPrefs(ctx).edit().putString("projected_" + slot, pkg == null ? "" : pkg)
                .putString("label_" + slot, label == null ? "" : label).apply();
        // Clearing the slot also sets this run's record to null (clearRecord uses an empty string
        // instead), so castDisplayOf no longer reports the old package for this screen.
        if (pkg == null || pkg.length() == 0) records[slot] = null;
    }

    /** "应用名（包名）"，没选时"未选择"。 */
    public static String describeSlot(Context ctx, int slot) {
        String pkg = getSlotPackage(ctx, slot);
        // With nothing remembered, no label is looked up. Otherwise, for example, label 音乐 and
        // package a.b give 音乐（a.b）.
        if (pkg.length() == 0) return "未选择";
        return getSlotLabel(ctx, slot) + "（" + pkg + "）";
    }

    public static String getAppLabel(Context ctx, String pkg, int displayId) {
        if (pkg == null || pkg.length() == 0) return "";
        // Any failure, such as a package that is not installed, falls back to showing the package
        // name itself.
        try {
            PackageManager pm = ctx.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Throwable t) {
            return pkg;
        }
    }

    /** 记下某块屏投出的包；remember 时连同开机投回一起记住，空包名清掉记忆。 */
    public static void setProjectedPackage(int display, Context ctx, String pkg, boolean remember) {
        // Null and empty both become null here, which is the no-record state.
        records[display] = pkg == null || pkg.length() == 0 ? null : pkg;
        // With remember false, a non-empty package only changes this run's record. An empty
        // package always wipes the remembered projected_N as well, while label_N is left as it
        // was.
        if (remember || records[display] == null) {
            getProjectionPrefs(ctx).edit().putString("projected_" + display, pkg == null ? "" : pkg).apply();
        }
    }

    public static String getProjectedPackage(int display) {
        // Returns this run's record: null for none, an empty string after clearRecord, otherwise
        // the package.
        return records[display];
    }

    public static String getRecordedPackage(int display) {
        return records[display];
    }

    /** 本次没有投出记录时，取记住的那个。 */
    public static String resolveRecordedPackage(Context ctx, int display) {
        // Reads only the remembered projected_N preference and ignores records. Returns null
        // rather than an empty string when nothing is stored.
        String pkg = getSlotPackage(ctx, display);
        return pkg.length() > 0 ? pkg : null;
    }

    /** 投出的应用已退出、PROJECT_STOP 等：只清本次的投出记录（记住的开机投回不动，到下次投出前不再认回），仪表屏顺带刷新遮罩。 */
    public static void clearRecord(Context ctx, String reason, int display) {
        String was = records[display];
        records[display] = "";
        Log.i(TAG, "清投出记录 display=" + display + " pkg=" + was + "：" + reason);
        // Only the instrument screen has a mask. A null context skips the refresh, but the record
        // is still cleared.
        if (display == 2 && ctx != null) DashMask.refreshMaskOnMain(ctx);
    }

    /** 这个包正投在哪块屏（1/2），没投返回 0。 */
    public static int castDisplayOf(Context ctx, String pkg) {
        // Only screens 1 and 2 are checked. A null package, or one cast only to the main screen,
        // yields 0.
        for (int d = 1; d <= 2; d++) if (pkg != null && pkg.equals(records[d])) return d;
        return 0;
    }

    /** 某块屏当前在前台的包：先看车机的 display_N_resume，没有就找落在那块屏上的最前面的任务；读不到为 null。 */
    public static String getTopPackage(Context ctx, int display) {
        try {
            // The car exposes the resumed component of each screen as a global setting. A value
            // like com.a.b/.Main yields com.a.b; a value with no slash, or one starting with a
            // slash, is returned whole.
            String v = Settings.Global.getString(ctx.getContentResolver(), "display_" + display + "_resume");
            if (v != null && v.trim().length() > 0) {
                v = v.trim();
                int slash = v.indexOf('/');
                return slash > 0 ? v.substring(0, slash) : v;
            }
            // Fallback: map the screen number to a system display id, with the main screen as id
            // 0. A negative id from AmStackParser means the screen was not found, so no task can
            // match.
            int displayId = display == 0 ? 0 : AmStackParser.findDisplayId(ctx, display);
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningTasks lists the most recent tasks first, so the first task on that display
            // is taken as the front one. Only 32 tasks are scanned.
            for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(32)) {
                if (displayId >= 0 && task.topActivity != null && FloatWindowUtils.getDisplayId(task) == displayId) {
                    return task.topActivity.getPackageName();
                }
            }
        } catch (Throwable ignored) {
        }
        // An exception from any of the lookups ends in null, the same as finding nothing.
        return null;
    }

    /** 这块屏上正有别的应用（不是桌面自己）在前台。 */
    public static boolean isDisplayProjecting(Context ctx, int display) {
        String top = getTopPackage(ctx, display);
        // A null top (unknown) counts as not projecting, and so does this launcher being in front.
        return top != null && !top.equals(ctx.getPackageName());
    }

    /** 记住了要投到这块屏的应用。 */
    public static boolean isProjectionOn(Context ctx, int display) {
        return getSlotPackage(ctx, display).length() > 0;
    }

    /** 记住的应用已在这块屏前台。 */
    public static boolean isProjected(Context ctx, int display) {
        String pkg = getSlotPackage(ctx, display);
        // Compares the remembered package, not this run's record, with the live top package.
        // Nothing remembered gives false.
        return pkg.length() > 0 && pkg.equals(getTopPackage(ctx, display));
    }

    public static boolean hasPendingRestore(Context ctx, int display) {
        // True when something is remembered for the screen but is not in front, which is the
        // condition restoreDisplay checks before launching.
        return isProjectionOn(ctx, display) && !isProjected(ctx, display);
    }

    /** 后台把应用投到某块屏（0 为主屏），结果（null 即成功）在主线程交给回调。 */
    public static void launchOnDisplay(Context ctx, int display, String pkg, ResultCallback cb) {
        // The worker uses only this application context, not ctx, while it runs.
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        new Thread(() -> {
            String err;
            // The display lookup runs on the worker thread, before the package check. For screen 0
            // no lookup happens.
            int displayId = display == 0 ? 0 : AmStackParser.findDisplayId(app, display);
            if (pkg == null || pkg.length() == 0) {
                err = "没有选择要投的应用";
            } else if (displayId < 0) {
                err = "找不到" + getSlotName(display);
            } else if (FloatWindowUtils.launchOnDisplay(app, pkg, displayId)) {
                // A successful cast is recorded for screens 1 and 2. A launch on the main screen
                // sets records[0] to null instead.
                records[display] = display == 0 ? null : pkg;
                err = null;
            } else {
                err = getSlotName(display) + "没有接住 " + getAppLabel(app, pkg, display);
            }
            Log.i(TAG, "投送 display=" + display + "(" + displayId + ") pkg=" + pkg + " → " + (err == null ? "成功" : err));
            final String result = err;
            // On the main thread, the instrument mask is refreshed for screen 2 whatever the
            // result. The callback then gets null for success, or the error text.
            mainHandler.post(() -> {
                if (display == 2) DashMask.refreshMaskOnMain(app);
                // 投屏兼安装的回调（InstallCallback）：投屏结果走它的提示消息，onResult 是安装结果
                if (cb instanceof ResultListener) ((ResultListener) cb).onMessage(result);
                else if (cb != null) cb.onResult(result);
            });
        }, "xp-project").start();
    }

    /** 开机投回一块屏：记住的应用不在那块屏前台时再投一次。 */
    public static void restoreDisplay(Context ctx, int display) {
        // Returns silently when nothing is remembered or the app is already in front. Otherwise it
        // launches with no callback, so the result is only logged.
        if (!hasPendingRestore(ctx, display)) return;
        launchOnDisplay(ctx, display, getSlotPackage(ctx, display), null);
    }

    /** 记住的应用本就在那块屏前台（如桌面重启后）：接回本次的投出记录。 */
    public static void restoreProjection(Context ctx, String pkg, int display) {
        // Only this run's record changes: ctx is not used and nothing is persisted.
        records[display] = pkg;
    }

    /** 启动时：有记住的投屏就等桌面回到前台再投回。 */
    public static void refresh(Context ctx) {
        // Only arms the boot restore; nothing launches until restore is called.
        restorePending = isProjectionOn(ctx, 1) || isProjectionOn(ctx, 2);
    }

    /** 桌面回到前台：开一轮投回（每 5 秒一次，最多 12 次）。 */
    public static void restore(Context ctx) {
        // Pending is cleared first. The restoring flag then keeps a second call from starting
        // another thread while it stays set; this method never resets it.
        restorePending = false;
        if (restoring) return;
        restoring = true;
        projectionPending = true;
        // The restore thread receives only the application context.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        new Thread(new DiagTask(app, 6), "xp-projection-restore").start();
    }

    /** 长按菜单里的投屏目标：标签和屏号（launchOnDisplay / setProjectedPackage 的 display）。 */
    public static void listCastTargets(ArrayList<String> labels, ArrayList<String> targets) {
        // Appends one label and one target per screen in matching order: 投到副驾屏 with "1", then
        // 投到仪表屏 with "2". Targets are the screen numbers as strings.
        for (int d = 1; d <= 2; d++) {
            labels.add("投到" + getSlotName(d));
            targets.add(String.valueOf(d));
        }
    }
}
