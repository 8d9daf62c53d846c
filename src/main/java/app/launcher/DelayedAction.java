/*
 * Runs one of two deferred jobs chosen by kind, and target and bootTime mean different things in
 * each. Kind 0 treats target as XpApp and finishes its boot work. Any other kind treats target as
 * a DisplayTask and tries a back press through the accessibility service first. If that fails, it
 * shows a message on a secondary display, or starts a shell thread on display 0.
 */
package app.launcher;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;

import app.adbwifi.DisplayTask;
import app.ixrivia.BackPressTask;
import app.ixrivia.IxriViaManager;
import com.welrerio.launcher.XpApp;
import com.welrerio.launcher.system.KeyControlService;

public final class DelayedAction implements Runnable {
    public final int kind;
    public final Object target;
    public final long bootTime;
    public DelayedAction(Object target, long bootTime, int a) {
        this.kind = a;
        this.target = target;
        this.bootTime = bootTime;
    }
    /**
     * kind 0 finishes boot work for bootTime; any other kind handles a floating back press for a
     * DisplayTask (its context and display id).
     */
    @Override public final void run() {
        switch (this.kind) {
            case 0:
                ((XpApp) this.target).bootTail(this.bootTime);
                break;
            default:
                int[] ids = IxriViaManager.DISPLAY_IDS;
                boolean ok = false;
                // Action 1 is AccessibilityService.GLOBAL_ACTION_BACK; a missing service instance
                // or any thrown error leaves ok false.
                try {
                    AccessibilityService a11y = KeyControlService.instance;
                    ok = a11y != null && a11y.performGlobalAction(1);
                } catch (Throwable th) {
                }
                DisplayTask gy = (DisplayTask) this.target;
                if (ok) {
                    Log.i("XpIxriVia", "已发全局返回（无障碍）display=" + gy.value);
                    // After a successful back, BackPressTask runs 600 ms later on the manager's
                    // main handler and receives bootTime as its third argument.
                    IxriViaManager.mainHandler.postDelayed(new BackPressTask(gy.context, gy.value, this.bootTime), 600L);
                } else if (gy.value != 0) {
                    IxriViaManager.showMessageOnDisplay(gy.context,
                            "无障碍服务没开，返回键不可用", gy.value);
                } else {
                    // Display 0 without the service falls back to a TaskRunner with 17, run on its
                    // own thread so the calling thread isn't held.
                    Runnable dispatchTask = new TaskRunner(this, 17);
                    new Thread(dispatchTask, "xp-float-back-shell").start();
                }
                break;
        }
    }
}
