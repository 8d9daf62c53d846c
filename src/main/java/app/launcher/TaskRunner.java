/*
 * Sends the back key through the local ADB provider for the display task stored in the delayed
 * action, and action.target must be a DisplayTask. With no provider it logs a warning and returns.
 * Otherwise it logs the command output together with the task's display value.
 */
package app.launcher;

import android.util.Log;

import adb.AdbHelper;
import adb.AdbProvider;
import app.adbwifi.DisplayTask;

/** 悬浮返回的 ADB 兜底（kind 17）：无障碍服务不在时，经本机 ADB 发返回键。 */
public final class TaskRunner implements Runnable {
    public final DelayedAction action;
    public final int kind;

    public TaskRunner(DelayedAction action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void run() {
        DisplayTask task = (DisplayTask) action.target;
        AdbProvider p = AdbHelper.provider;
        if (p == null) {
            Log.w("XpIxriVia", "ADB 未就绪，返回键没发出");
            return;
        }
        String out = p.getStoredValue(task.context, "input keyevent 4");
        Log.i("XpIxriVia", "已经 ADB 发返回键 display=" + task.value + " → " + out);
    }
}
