/*
 * Runs after a delay: if the launcher is still in multi-window mode, it restarts itself as a
 * fullscreen activity.
 */
package app.split;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * 桌面被系统收进分屏（多窗模式）后的延迟处理：mode 0 仍在多窗里就以全屏重新拉起桌面。
 */
public final class DelayedRelaunchTask implements Runnable {
    public final Activity activity;
    public final int mode;

    public DelayedRelaunchTask(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        Activity a = activity;
        // 300ms 里已退出多窗或页面已关，就不用管了
        if (mode != 0 || a == null || a.isFinishing() || !a.isInMultiWindowMode()) return;
        try {
            // Relaunches the same activity class; REORDER_TO_FRONT brings an existing instance
            // forward rather than stacking a new one.
            Intent intent = new Intent(a, a.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Bundle b = ActivityOptions.makeBasic().toBundle();
            // 1 = WINDOWING_MODE_FULLSCREEN
            b.putInt("android.activity.windowingMode", 1);
            a.startActivity(intent, b);
            Log.i("XpGesture", "桌面在系统分屏里：以全屏重新拉起");
        } catch (Throwable t) {
            Log.w("XpGesture", "桌面全屏重拉失败: " + t);
        }
    }
}
