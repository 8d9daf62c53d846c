/*
 * Keeps one freeform multi-window session in static fields. These hold the window list, a parallel
 * list of slot rectangles, and one overlay bar per window with back and close buttons. windows and
 * slots stay index-aligned: closeWindow removes the same index from both, then re-splits the
 * remaining area among the rest. Worker threads reach this state through runOnMain, which blocks
 * up to 5 s, or through handler posts. collapse clears only session state, while stopSessions also
 * closes the apps' windows through FreeformTickTask mode 3. startMonitoring polls the local ADB
 * provider every 3 s and posts TaskRunnable2(23) when it is unavailable.
 */
package app.freeform;

import adb.AdbHelper;
import adb.AdbProvider;
import adb.provider.AmStackParser;

import app.launcher.UiTask;
import app.toast.DeferredAction;
import app.voice.TaskRunnable2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.launcher.MultiWindowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 多窗台会话：这一轮打开的 freeform 窗、每扇窗右上角跟着走的 ← / × 控件、1.6 秒一次的看护。
 * 状态只在主线程改；后台线程经 runOnMain 或 handler 交过来。
 */
public abstract class FreeformSessions {
    static final String TAG = "XpFreeform2";

    /**
     * Main-looper handler shared by the overlays, the watchdog, toasts and the ADB-loss handling.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    // 看护：1.6 秒读一次栈表（TaskRunnable2 24 自己续排）
    public static final Runnable task = new TaskRunnable2(24);
    public static final ArrayList<FreeformWindowInfo> windows = new ArrayList<>();
    // 各窗控件所在的区域，与 windows 一一对应
    public static final ArrayList<Rect> slots = new ArrayList<>();
    /**
     * An entry means a bar for that window has been added to the window manager. refreshOverlay
     * only moves a bar that already exists.
     */
    static final HashMap<FreeformWindowInfo, View> controls = new HashMap<>();

    /**
     * closeWindow splits layoutBounds when it is set and falls back to workArea.
     */
    public static Rect bounds, workArea, availBounds, layoutBounds;
    // 开会话的多窗台页，和当前还活着的那一页
    public static Activity activity, owner;
    public static Context context;
    public static WindowManager windowManager;
    /**
     * Volatile because the ADB monitor thread reads active from off the main thread.
     */
    public static volatile boolean active, enabled, focused, resumed, sawForeground, settled, slotSeen, suspended, tickRunning;
    public static int windowCount, tick, attempts, focusIndex, homeTicks;
    static Thread monitor;

    /**
     * Needs both the flag and at least one window. A session whose list was emptied reports
     * inactive.
     */
    public static boolean isActive() {
        return active && !windows.isEmpty();
    }

    /** 第 i 窗是否还没打开（失败或暂时找不到任务）。 */
    public static boolean isPending(int i) {
        // An out-of-range index reports not pending, instead of throwing.
        if (i < 0 || i >= windows.size()) return false;
        FreeformWindowInfo w = windows.get(i);
        return w.failed || w.missing;
    }

    public static boolean isSlotPackage(String pkg) {
        // pkg must not be null, since it is the receiver of equals.
        for (FreeformWindowInfo w : windows) if (pkg.equals(w.pkg)) return true;
        return false;
    }

    /** "第 N 窗 包名：原因；…"，没有失败的窗给空串。 */
    public static String describeFailures(List<FreeformWindowInfo> list) {
        StringBuilder sb = new StringBuilder();
        // Numbering uses list positions, so for [ok, failed] the text reads 第 2 窗. Windows that
        // did not fail are skipped without renumbering.
        for (int i = 0; i < list.size(); i++) {
            FreeformWindowInfo w = list.get(i);
            if (!w.failed) continue;
            if (sb.length() > 0) sb.append("；");
            sb.append("第 ").append(i + 1).append(" 窗 ").append(w.pkg).append("：")
                    .append(w.reason == null ? "未知原因" : w.reason);
        }
        return sb.toString();
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** 在主线程跑完 r 再返回；已在主线程时直接跑。 */
    public static void runOnMain(Runnable r) {
        // Runs r directly on the main thread, because waiting on the latch there would block the
        // very loop that has to run r.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        handler.post(new UiTask(latch, r, 22));
        try {
            // Returns after 5 s even if r has not run yet, and the caller cannot tell. An
            // interrupt is swallowed the same way.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /** 把一扇窗挪到 r：记下区域、挪控件，有任务时经本机 ADB 改大小。 */
    public static void applyBounds(Context ctx, FreeformWindowInfo w, Rect r) {
        if (w == null || r == null) return;
        // Keeps a copy, so later edits to the caller's Rect do not move the window.
        w.bounds = new Rect(r);
        prepareBounds(w);
        // Without a matched task (taskId < 0) the bounds are only recorded. They are pushed later
        // by FreeformTickTask mode 1.
        if (w.taskId >= 0) AmStackParser.resizeTask(ctx, w.taskId, w.bounds);
        // The overlay update is posted, so it runs on the main thread whichever thread called
        // this.
        handler.post(() -> refreshOverlay(w));
    }

    /** 窗的区域定了以后，它的控件区跟着定。 */
    public static void prepareBounds(FreeformWindowInfo w) {
        w.defaultRect = new Rect(w.bounds);
        int i = windows.indexOf(w);
        // Updates the slot only when the window is in the list and its index has a slot.
        if (i >= 0 && i < slots.size()) slots.set(i, new Rect(w.bounds));
    }

    static int dp(float v) {
        // Needs context set. Converts dp to pixels with the display density.
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }

    /** 挂上或挪动一扇窗右上角的 ← / × 控件；窗已失败时摘掉。 */
    public static void refreshOverlay(FreeformWindowInfo w) {
        View old = controls.get(w);
        // Removes any bar when the session is off, the window failed, has no bounds or has left
        // the list, so stale bars do not outlive their windows.
        if (!active || context == null || w.failed || w.bounds == null || !windows.contains(w)) {
            if (old != null) removeControl(w);
            return;
        }
        if (windowManager == null) windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int i = windows.indexOf(w);
        // Uses the window's own bounds when no slot exists at its index.
        Rect area = i < slots.size() ? slots.get(i) : w.bounds;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        // Puts the bar's left edge 104 dp (two 52 dp buttons) in from the right edge. max keeps it
        // from starting left of the area when the window is narrower than that.
        lp.x = Math.max(area.left, area.right - dp(104));
        lp.y = area.top;
        try {
            // An existing bar is only moved, never rebuilt.
            if (old != null) {
                windowManager.updateViewLayout(old, lp);
                return;
            }
            LinearLayout bar = new LinearLayout(context);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xcc1b2433);
            bg.setCornerRadius(dp(12));
            bar.setBackground(bg);
            bar.addView(control("←", new WindowControl(w, 0)));
            bar.addView(control("×", new WindowControl(w, 1)));
            windowManager.addView(bar, lp);
            // Recorded only after addView succeeds, so a failed add leaves no entry and the next
            // refresh tries again.
            controls.put(w, bar);
        } catch (Throwable t) {
            Log.w(TAG, "窗口控件挂不上 " + w.pkg + ": " + t);
        }
    }

    static TextView control(String text, View.OnClickListener l) {
        TextView b = new TextView(context);
        b.setText(text);
        b.setTextSize(22);
        b.setTextColor(0xfff2f5f8);
        b.setGravity(Gravity.CENTER);
        b.setOnClickListener(l);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(52), dp(44)));
        return b;
    }

    static void removeControl(FreeformWindowInfo w) {
        // The map entry is dropped before removal is attempted. A failure inside
        // removeViewImmediate is ignored and not retried.
        View v = controls.remove(w);
        if (v == null || windowManager == null) return;
        try {
            windowManager.removeViewImmediate(v);
        } catch (Throwable ignored) {
        }
    }

    /** 多窗台页还开着就刷新它。 */
    public static void notifyChanged() {
        Activity page = owner;
        // Skips a page that is finishing, so refreshUi is not called on a closing activity.
        if (page instanceof MultiWindowActivity && !page.isFinishing()) ((MultiWindowActivity) page).refreshUi();
    }

    /** 会话开头：给已打开的窗挂上控件。 */
    public static void advance() {
        for (FreeformWindowInfo w : windows) refreshOverlay(w);
        refreshState();
    }

    /** 旧会话的窗要被新一轮接管：先摘掉它们的控件。 */
    public static void syncSnapshot() {
        // Iterates over a copy, because removeControl removes entries from controls.
        for (FreeformWindowInfo w : new ArrayList<>(controls.keySet())) removeControl(w);
        settled = false;
    }

    /** 把各窗的包名写回多窗台的窗位（win1..win3）。 */
    public static void saveSlots() {
        if (context == null) return;
        SharedPreferences.Editor e = context.getSharedPreferences("xp_multiwindow", Context.MODE_PRIVATE).edit();
        // Writes at most the first three windows, as win1 to win3.
        for (int i = 0; i < windows.size() && i < 3; i++) e.putString("win" + (i + 1), windows.get(i).pkg);
        e.apply();
    }

    /** 有活窗才算启用；控件跟着窗走，页面跟着刷新。 */
    public static void refreshState() {
        boolean live = false;
        // Live when at least one window has not failed. An empty list leaves enabled false.
        for (FreeformWindowInfo w : windows) live |= !w.failed;
        enabled = active && live;
        settled = enabled;
        for (FreeformWindowInfo w : windows) refreshOverlay(w);
        notifyChanged();
    }

    public static void onSlotAdopted(FreeformWindowInfo w) {
        w.shown = true;
        w.ready = true;
        refreshOverlay(w);
    }

    public static void onSlotLost(FreeformWindowInfo w) {
        w.shown = false;
        w.ready = false;
        removeControl(w);
    }

    /** 盯本机 ADB：断了就收起多窗（TaskRunnable2 23）。 */
    public static void startMonitoring() {
        // Stops any earlier monitor first, so only one polling thread runs.
        stopMonitoring();
        final Context c = context;
        if (c == null || !active) return;
        Thread t = new Thread(() -> {
            while (active && !Thread.currentThread().isInterrupted()) {
                AdbProvider adb = AdbHelper.provider;
                // Re-checked every round. A missing provider, or isAutoBootstrap returning false,
                // posts TaskRunnable2(23) to the main thread and ends the thread.
                if (adb == null || !adb.isAutoBootstrap(c)) {
                    handler.post(new TaskRunnable2(23));
                    return;
                }
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    // An interrupt from stopMonitoring ends the loop quietly.
                    return;
                }
            }
        }, "xp-freeform-adb");
        // Daemon, so this polling thread does not keep the process alive on its own.
        t.setDaemon(true);
        monitor = t;
        t.start();
    }

    public static void stopMonitoring() {
        Thread t = monitor;
        monitor = null;
        if (t != null) t.interrupt();
    }

    /** 收起会话：停看护、摘控件；closeWindows 时连窗一起关掉。 */
    public static void stopSessions(Context ctx, boolean closeWindows) {
        ArrayList<String> pkgs = new ArrayList<>();
        // Packages are collected before collapse clears windows. Failed windows are left out.
        for (FreeformWindowInfo w : windows) if (!w.failed) pkgs.add(w.pkg);
        collapse();
        if (closeWindows && !pkgs.isEmpty() && ctx != null) {
            // The closing thread gets the application context when one is available, and falls
            // back to ctx otherwise.
            Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            new Thread(new FreeformTickTask(pkgs, app, 3), "xp-freeform-close").start();
        }
        Log.i(TAG, "session stop close=" + closeWindows + " n=" + pkgs.size());
    }

    /** 只收会话状态，不碰窗本身（ADB 断了也能做）。 */
    public static void collapse() {
        active = false;
        enabled = false;
        handler.removeCallbacks(task);
        stopMonitoring();
        // Iterates over a copy, because removeControl changes the map.
        for (FreeformWindowInfo w : new ArrayList<>(controls.keySet())) removeControl(w);
        windows.clear();
        slots.clear();
        slotSeen = false;
        homeTicks = 0;
        notifyChanged();
    }

    /** 收起后把开会话的那一页带回前台。 */
    public static void restore(Activity a) {
        if (a == null || a.isFinishing()) return;
        try {
            // REORDER_TO_FRONT brings an existing instance of the same activity class forward
            // instead of stacking a new one.
            a.startActivity(new android.content.Intent(a, a.getClass())
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } catch (Throwable t) {
            Log.w(TAG, "带回多窗台失败: " + t);
        }
    }

    public static void showNotice(String msg) {
        Context c = context;
        if (c == null || msg == null) return;
        // The context is captured and the toast posted, so callers on any thread can use this.
        handler.post(() -> Toast.makeText(c, msg, Toast.LENGTH_LONG).show());
    }

    /** × ：关掉一扇窗，剩下的按可用区重新均分（剩一扇就铺满）。 */
    static void closeWindow(FreeformWindowInfo w) {
        if (!windows.contains(w)) return;
        int i = windows.indexOf(w);
        removeControl(w);
        // Removing the same index from windows and slots keeps the two lists aligned.
        windows.remove(i);
        if (i < slots.size()) slots.remove(i);
        ArrayList<String> gone = new ArrayList<>();
        gone.add(w.pkg);
        // Closing the app window runs on its own thread, off the main thread.
        new Thread(new FreeformTickTask(gone, context, 3), "xp-freeform-close").start();
        // Closing the last window ends the whole session.
        if (windows.isEmpty()) {
            collapse();
            return;
        }
        Rect area = layoutBounds != null ? layoutBounds : workArea;
        // Splits the area into one rectangle per remaining window with a 12 dp gap. Closing one of
        // three leaves two.
        Rect[] rects = AmStackParser.splitBounds(area, windows.size(), dp(12));
        // Bounded by both lengths, so a shorter array from splitBounds leaves the extra windows
        // unchanged.
        for (int k = 0; k < windows.size() && k < rects.length; k++) {
            windows.get(k).bounds = new Rect(rects[k]);
            prepareBounds(windows.get(k));
        }
        windowCount = windows.size();
        // Hands the worker a copy of the list, so main-thread edits cannot disturb its loop.
        new Thread(new FreeformTickTask(new ArrayList<>(windows), context, 1), "xp-freeform-merge").start();
        saveSlots();
        refreshState();
    }

    /** 每扇窗的控件：0 ←（让这扇窗退一步），1 ×（关掉这扇窗）。 */
    static final class WindowControl implements View.OnClickListener {
        final FreeformWindowInfo window;
        final int kind;

        WindowControl(FreeformWindowInfo window, int kind) {
            this.window = window;
            this.kind = kind;
        }

        @Override
        public void onClick(View v) {
            // The back action runs on its own thread with the window's taskId, which is -1 when no
            // task was matched.
            if (kind == 0) new Thread(new DeferredAction(window.taskId, context, window), "xp-freeform-back").start();
            else closeWindow(window);
        }
    }
}
