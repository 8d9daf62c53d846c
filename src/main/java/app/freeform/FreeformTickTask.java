/*
 * Does background work for a freeform session, chosen by mode. Mode 0 reads "am stack list" once
 * through the ADB provider, matches each window's package to a StackTask, and posts the list to
 * the main thread as UiTask 20. Mode 1 pushes each window that has a task to its bounds. Any other
 * mode closes the freeform stacks of the named packages.
 */
package app.freeform;

import adb.AdbHelper;
import adb.AdbProvider;
import adb.provider.AmStackParser;

import app.launcher.UiTask;
import app.split.FreeformSplitter;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * 多窗会话的后台活：0 读一次栈表，把各窗对上的任务交给主线程（UiTask 20）；
 * 1 把各窗推到它的区域；3 关掉这些包的 freeform 窗。
 */
public final class FreeformTickTask implements Runnable {
    public final int mode;
    public final Context context;
    /**
     * Holds FreeformWindowInfo objects for modes 0 and 1. For mode 3 the elements are turned into
     * package names with String.valueOf.
     */
    public final ArrayList items;

    /**
     * The snapshot form always means mode 0.
     */
    public FreeformTickTask(Context context, ArrayList snapshot) {
        this.mode = 0;
        this.context = context;
        this.items = snapshot;
    }

    public FreeformTickTask(ArrayList items, Context context, int mode) {
        this.mode = mode;
        this.context = context;
        this.items = items;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                try {
                    AdbProvider adb = AdbHelper.provider;
                    // A missing provider is treated the same as an unreadable stack list.
                    String list = adb == null ? null : adb.getStoredValue(context, "am stack list");
                    if (list == null) {
                        Log.w("XpFreeform2", "tick: 读不到栈表");
                        return;
                    }
                    // 与 items 一一对应，可为 null
                    ArrayList<StackTask> stacks = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++) {
                        // One entry per window, in the same order, and null when no task matched.
                        stacks.add(AmStackParser.findStackTask(list, ((FreeformWindowInfo) items.get(i)).pkg));
                    }
                    FreeformSessions.handler.post(new UiTask(this, stacks, 20));
                } finally {
                    // In finally, so tickRunning is cleared even on the early return or an
                    // exception.
                    FreeformSessions.tickRunning = false;
                }
                return;
            }
            case 1: {
                for (int i = 0; i < items.size(); i++) {
                    FreeformWindowInfo w = (FreeformWindowInfo) items.get(i);
                    // Skips windows with no matched task or no bounds.
                    if (w.taskId >= 0 && w.bounds != null) AmStackParser.resizeTask(context, w.taskId, w.bounds);
                }
                return;
            }
            default: {
                String[] pkgs = new String[items.size()];
                // String.valueOf turns each element into a string, so callers pass package-name
                // strings here.
                for (int i = 0; i < pkgs.length; i++) pkgs[i] = String.valueOf(items.get(i));
                // 空列表会关掉全部 freeform 栈，这里只关点名的包
                if (pkgs.length > 0) FreeformSplitter.closeFreeformStacks(context, pkgs);
            }
        }
    }
}
