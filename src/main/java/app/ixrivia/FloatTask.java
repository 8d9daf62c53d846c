/*
 * Background job with two shapes chosen by constructor. Mode 0 finishes this app's activity of the
 * given class name on a display and reports through a shared boolean array and a latch. Mode 1
 * looks up an app label and hands it to a callback. The fields data, pkg and extra change meaning
 * with mode, so they may only be cast as the matching branch does.
 */
package app.ixrivia;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import app.labels.AppManager;
import app.labels.ResultCallback;

/**
 * 悬浮返回键用到的后台任务，用 {@code mode} 区分：
 * 0 = 在指定屏上直接关掉本应用的页面，1 = 取应用名后回调。
 */
public final class FloatTask implements Runnable {
    public final int mode;

    // mode 0：boolean[] 结果；mode 1：Context
    public final Object data;

    public final int displayId;

    // mode 0：Activity 类名；mode 1：包名
    public final String pkg;

    // mode 0：CountDownLatch；mode 1：ResultCallback
    public final Object extra;

    public FloatTask(Context context, int displayId, String pkg, ResultCallback cb) {
        this.mode = 1;
        this.data = context;
        this.displayId = displayId;
        this.pkg = pkg;
        this.extra = cb;
    }

    public FloatTask(boolean[] result, String pkg, int displayId, CountDownLatch latch) {
        this.mode = 0;
        this.data = result;
        this.pkg = pkg;
        this.displayId = displayId;
        this.extra = latch;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                CountDownLatch latch = (CountDownLatch) extra;
                try {
                    ((boolean[]) data)[0] = IxriViaManager.finishOwnActivity(displayId, pkg);
                } catch (Throwable t) {
                    Log.w("XpIxriVia", "直接关页失败 " + pkg + ": " + t);
                } finally {
                    // Counting down in finally releases the waiter even when finishing throws; in
                    // that case result[0] keeps whatever value it had.
                    latch.countDown();
                }
                return;
            }
            default: {
                String label = AppManager.getAppLabel((Context) data, pkg, displayId);
                ResultCallback cb = (ResultCallback) extra;
                // The callback is invoked on the thread running this task, with whatever
                // getAppLabel returned.
                cb.onResult(label);
                return;
            }
        }
    }
}
