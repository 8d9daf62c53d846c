/*
 * Holds the split-screen session as static state shared with background and main-thread tasks: up
 * to three package and label slots, the slot count, the seam position and the active and closing
 * flags. launchSplit fills the slots, persists them to the "xp_split_space" preferences and starts
 * a BackgroundTask2 thread with code 2; stopSplit clears the flags, interrupts any worker and
 * starts code 3; restoreLastSplit starts code 4 only while a split is active and not closing.
 * startRememberedSplit rebuilds a launch from saved slots or falls back to the picker, and the
 * other helpers give dock and screen geometry with fallbacks.
 */
package app.split;

import app.launcher.IntentHelper;
import app.launcher.LogUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.welrerio.launcher.AllAppsActivity;
import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SplitManager {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 分屏中的应用包名和名称，最多 3 个
    public static final String[] packages;

    static {
        packages = new String[]{"", "", ""};
    }

    public static final String[] labels;

    static {
        labels = new String[]{"", "", ""};
    }

    /**
     * Number of slots in use; launchSplit sets it to 2 or 3, and readers also cap at 3.
     */
    public static volatile int appCount;

    /**
     * stopSplit takes and clears this reference before interrupting the thread.
     */
    public static Thread worker;

    // 分隔线 x 坐标，-1 表示未指定
    public static volatile int seamX = -1;

    public static volatile boolean splitActive;
    // 正在退出分屏
    public static volatile boolean closing;

    /**
     * launchSplit resets focusedSlot and savedSlot to -1, launchStep to 0 and bounds to an empty
     * array for each new session.
     */
    public static volatile int focusedSlot = -1;

    public static volatile int savedSlot = -1;

    public static volatile int launchStep;

    public static volatile int[][] bounds = new int[0][];

    public static volatile int pendingRestore = -1;

    public static int getDockTop(Context ctx) {
        try {
            int t = LauncherActivity.dockTopOnScreen();
            // Values of 400 or below are not accepted, and the screen-height fallback is used
            // instead.
            if (t > 400) return t;
        } catch (Throwable ignore) {
        }
        try {
            int sh = getScreenHeight(ctx);
            // Fallback is screen height minus the dock_height dimension, e.g. 2400 - 168 = 2232;
            // if both attempts throw, 0 is returned.
            return sh - ctx.getResources().getDimensionPixelSize(R.dimen.dock_height);
        } catch (Throwable ignore) {
        }
        return 0;
    }


    public static void stopSplit(Context ctx) {
        if (ctx == null) return;
        // closing is set before the worker is interrupted, so the volatile flag is already visible
        // when that thread wakes.
        closing = true;
        splitActive = false;
        // 中断正在运行的后台线程
        Thread w = worker;
        worker = null;
        if (w != null) w.interrupt();
        SplitController.active = false;
        SplitController.idle = true;
        SplitController.handler.post(new ScheduledAction(6));
        PlateState.mainHandler.post(new ScheduledAction(11));
        LauncherActivity.setDesktopCardsHidden(false);
        // The close thread gets the application context when one exists, otherwise ctx itself.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        new Thread(new BackgroundTask2(app, 3), "xp-split-close").start();
    }

    // 只复位状态和界面，不启动后台关闭。
    public static void resetSplitState() {
        splitActive = false;
        // Unlike stopSplit, closing ends false here and no worker is interrupted or close thread
        // started.
        closing = false;
        SplitController.active = false;
        SplitController.idle = true;
        SplitController.handler.post(new ScheduledAction(6));
        PlateState.mainHandler.post(new ScheduledAction(11));
        LauncherActivity.setDesktopCardsHidden(false);
    }

    // 按记住的分屏应用启动分屏；未开启记住或可用应用不足两个时打开选择界面。
    public static void startRememberedSplit(Context ctx) {
        if (ctx == null) return;
        if (!isRememberPairEnabled(ctx)) {
            openSplitPicker(ctx);
            return;
        }
        ArrayList<String> pkgs = new ArrayList<String>();
        ArrayList<String> labelList = new ArrayList<String>();
        String[][] slots = {{"a_pkg", "a_label"}, {"b_pkg", "b_label"}, {"c_pkg", "c_label"}};
        for (int i = 0; i < 3; i++) {
            String[] slot = slots[i];
            String pkg;
            try {
                // Slots are read in order a, b, c; a failed read counts as an empty slot.
                pkg = ctx.getApplicationContext().getSharedPreferences("xp_split_space", Context.MODE_PRIVATE).getString(slot[0], "");
                if (pkg == null) pkg = "";
            } catch (Throwable ignore) {
                pkg = "";
            }
            // 遇到空槽或 getLaunchIntent 为 null 时停止
            if (pkg.length() == 0 || IntentHelper.getLaunchIntent(ctx, pkg) == null) break;
            // The label is read only after the package is accepted, so pkgs and labelList stay
            // aligned by index.
            pkgs.add(pkg);
            String label;
            try {
                label = ctx.getApplicationContext().getSharedPreferences("xp_split_space", Context.MODE_PRIVATE).getString(slot[1], "");
                if (label == null) label = "";
            } catch (Throwable ignore) {
                label = "";
            }
            labelList.add(label);
        }
        // Example: a saved, b empty and c saved stops at b, leaving one package, so the picker
        // opens instead.
        if (pkgs.size() < 2) {
            openSplitPicker(ctx);
            return;
        }
        int seam = -1;
        try {
            // A missing seam_x stays -1, which launchSplit treats as no seam.
            seam = ctx.getApplicationContext().getSharedPreferences("xp_split_space", Context.MODE_PRIVATE).getInt("seam_x", -1);
        } catch (Throwable ignore) {
        }
        launchSplit(ctx, pkgs, labelList, seam);
    }

    // 打开应用列表选择分屏应用。
    public static void openSplitPicker(Context ctx) {
        if (ctx == null) return;
        Intent intent = new Intent(ctx, AllAppsActivity.class);
        intent.putExtra("pick", true);
        intent.putExtra("slot", -2);
        intent.putExtra("split_pick", true);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // startActivity throws.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    // 底栏分隔线 Y；取不到时用底栏顶部加 16dp。
    public static int getDockDivider(Context ctx) {
        try {
            int d = LauncherActivity.dockDividerOnScreen();
            if (d > 400) return d;
        } catch (Throwable ignore) {
        }
        try {
            int top = getDockTop(ctx);
            // Example: a dock top of 2232 at density 3 gives 2232 + 48 = 2280; 0 is returned when
            // neither source is usable.
            if (top > 400) return top + Math.round(ctx.getResources().getDisplayMetrics().density * 16.0f);
        } catch (Throwable ignore) {
        }
        return 0;
    }

    public static void applyBounds(Context ctx, int[][] taskBounds) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // SplitStarter receives the same array reference and runs on the main thread.
        mainHandler.post(new SplitStarter(taskBounds, app));
    }

    public static void saveSplitPrefs(Context ctx) {
        try {
            SharedPreferences.Editor e = ctx.getApplicationContext()
                    .getSharedPreferences("xp_split_space", Context.MODE_PRIVATE).edit();
            // Slots at or beyond appCount are written as empty strings, so a two-app session
            // clears a previously saved third app.
            String ap = appCount > 0 ? packages[0] : "";
            String bp = appCount > 1 ? packages[1] : "";
            String cp = appCount > 2 ? packages[2] : "";
            String al = appCount > 0 ? labels[0] : "";
            String bl = appCount > 1 ? labels[1] : "";
            String cl = appCount > 2 ? labels[2] : "";
            e.putString("a_pkg", ap).putString("a_label", al);
            e.putString("b_pkg", bp).putString("b_label", bl);
            e.putString("c_pkg", cp).putString("c_label", cl);
            // apply() writes asynchronously; any exception is logged, not rethrown.
            e.apply();
        } catch (Throwable t) {
            LogUtil.logError(t, new StringBuilder("保存分屏应用失败: "), "XpSplit");
        }
    }

    public static void launchSplit(Context ctx, List<String> pkgs, List<String> labelList, int seamXValue) {
        if (ctx == null || pkgs == null || pkgs.size() < 2) return;
        // Only the first three packages are used, e.g. four packages give n = 3 and the fourth is
        // ignored.
        int n = Math.min(3, pkgs.size());
        for (int i = 0; i < 3; i++) {
            // Null entries and slots past n become ""; labels also become "" when labelList is
            // null, too short or holds null.
            String p = (i < n && pkgs.get(i) != null) ? pkgs.get(i) : "";
            packages[i] = p;
            labels[i] = (i < n && labelList != null && i < labelList.size() && labelList.get(i) != null)
                    ? labelList.get(i) : "";
        }
        appCount = n;
        splitActive = true;
        closing = false;
        focusedSlot = -1;
        savedSlot = -1;
        launchStep = 0;
        bounds = new int[0][];
        // Non-positive seam values are stored as -1, meaning unset.
        seamX = (seamXValue > 0) ? seamXValue : -1;
        // 开启记住配对时保存分隔线位置
        if (seamXValue > 0 && isRememberPairEnabled(ctx)) {
            try {
                ctx.getApplicationContext().getSharedPreferences("xp_split_space", Context.MODE_PRIVATE).edit()
                        .putInt("seam_x", seamXValue).apply();
            } catch (Throwable ignored) {
            }
        }
        // Slots are saved whether or not remember_pair is on; only seam_x depends on it.
        saveSplitPrefs(ctx);
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // All session fields are written before Thread.start, which guarantees the new thread sees
        // them.
        new Thread(new BackgroundTask2(app, 2), "xp-split-launch").start();
    }

    public static void notifySplitChanged(Context ctx, String why) {
        // The reason string and code 3 go to WindowActionTask on the main thread.
        mainHandler.post(new WindowActionTask(ctx, why, 3));
    }

    // 当前分屏中非空的包名列表。
    public static ArrayList<String> getSplitPackages() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < appCount && i < 3; i++) {
            // Empty or null slots are skipped, so the list can be shorter than appCount.
            if (packages[i] != null && packages[i].length() > 0) list.add(packages[i]);
        }
        return list;
    }

    public static String[] getSplitPackageArray() {
        ArrayList<String> list = getSplitPackages();
        return list.toArray(new String[0]);
    }

    public static int getScreenHeight(Context ctx) {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) ctx.getSystemService("window");
            // getRealMetrics reports the full display size including system bars; if it gives 0 or
            // throws, the resource metrics height is used.
            wm.getDefaultDisplay().getRealMetrics(dm);
            if (dm.heightPixels > 0) return dm.heightPixels;
        } catch (Throwable ignore) {
        }
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    // “记住分屏配对”开关，默认开启。
    public static boolean isRememberPairEnabled(Context ctx) {
        try {
            return ctx.getApplicationContext().getSharedPreferences("xp_split_space", Context.MODE_PRIVATE)
                    .getBoolean("remember_pair", true);
        } catch (Throwable ignore) {
            // A failed read returns true, the same as the stored default.
            return true;
        }
    }

    // 分屏进行中且未在关闭时，在后台恢复分屏。
    public static void restoreLastSplit(Context ctx) {
        if (ctx == null || !splitActive || closing) return;
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        new Thread(new BackgroundTask2(app, 4), "xp-split-restore").start();
    }
}
