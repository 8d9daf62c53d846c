/*
 * Finishes a floating back press by checking whether it took effect and, on the main display,
 * reacting when it did not. Nonzero displays go straight to a DisplayTask thread. On display 0 the
 * checks run in order: a window change recorded after t0, then another app's floating window
 * holding focus, then an empty last window package or one equal to this app. If none of these
 * applies, it falls back to going home.
 */
package app.ixrivia;

import android.content.Context;
import android.util.Log;

import app.adbwifi.DisplayTask;
import app.voice.TaskRunnable2;

import com.welrerio.launcher.a11y.XpDialogClicker;

/**
 * 悬浮返回键点下后的收尾：检查返回是否生效，没生效时按情况提示或回桌面。
 */
public final class BackPressTask implements Runnable {
    public final Context context;
    public final int displayId;
    public final long t0;

    public BackPressTask(Context appContext, int target, long t0) {
        this.context = appContext;
        this.displayId = target;
        this.t0 = t0;
    }

    @Override
    public final void run() {
        if (context == null)
            return;
        if (displayId != 0) {
            new Thread(new DisplayTask(context, displayId, 6), "xp-float-proj-gone").start();
            return;
        }
        // 按键之后界面有变化，说明返回已生效
        long enterIntoMusic = XpDialogClicker.lastWindowChangeTime;
        // t0 must come from the same clock as lastWindowChangeTime, since the two are compared
        // directly; a change stamped after the press counts as BACK having landed.
        if (enterIntoMusic > t0) {
            IxriViaManager.startGuard(context, displayId);
            return;
        }

        String resultMusic = XpDialogClicker.lastWindowPackage;
        // 别的应用的悬浮窗占着焦点时，BACK 送不到
        String floatingApp = IxriViaManager.findOtherForegroundPackage(context, displayId);
        if (floatingApp != null) {
            Log.w("XpIxriVia", "焦点被 " + floatingApp + " 的悬浮窗占住，BACK 没送达");
            IxriViaManager.showToast(context, "「" + floatingApp + "」的悬浮窗占住了焦点，返回键发不过去");
            return;
        }
        if (resultMusic == null || resultMusic.length() == 0 || resultMusic.equals(context.getPackageName())) {
            IxriViaManager.startGuard(context, displayId);
            return;
        }
        Log.i("XpIxriVia", "界面没动静：" + resultMusic + " 不接返回");
        if (displayId == 0) {
            if (XpDialogClicker.performHome()) {
                IxriViaManager.showToast(context, "这个应用不接返回，已回桌面");
            } else {
                // Runs only when performHome returns false, so this home fallback starts on its
                // own thread and shows no toast.
                new Thread(new TaskRunnable2(context), "xp-float-home").start();
            }
        }
        IxriViaManager.startGuard(context, displayId);

    }
}
