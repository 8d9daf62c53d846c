/*
 * Wraps a context together with a main-looper Handler and the status TextView, so background work
 * can post its result back onto the UI thread.
 */
package app.launcher;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * 本机 ADB 探测的面板：它的上下文、主线程 handler 和状态文字。TaskRunnable 28 在后台读 adb id，
 * 结果由 UiTask 7 写进 statusText；TaskRunnable 26 按它的上下文刷新任务栈。
 */
public final class ContextHolder {
    public final Panel activity;

    public ContextHolder(Context context, TextView statusText) {
        this.activity = new Panel(context, statusText);
    }

    public static final class Panel extends ContextWrapper {
        /**
         * Bound to the main looper whichever thread builds the panel, so runnables posted here
         * always run on the UI thread.
         */
        public final Handler mainHandler = new Handler(Looper.getMainLooper());
        public final TextView statusText;

        Panel(Context base, TextView statusText) {
            super(base);
            this.statusText = statusText;
        }
    }
}
