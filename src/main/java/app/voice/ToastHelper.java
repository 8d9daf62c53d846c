/*
 * Static holder for the HUD window's shared state. show posts a DispatchTask to the main thread,
 * so every view change happens on that one thread. The window manager and text view fields live
 * here so the same view can be found again later, and hideTask removes it.
 */
package app.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 语音浮窗（HUD）：屏幕中上方一块不抢焦点的文字窗，显示「正在听…」「听到：…」这类状态。
 * 视图和窗口管理器只建一次（DispatchTask kind 0），hideTask（TaskRunnable2 3）把它移除。
 */
public final class ToastHelper {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 显示与隐藏都排在主线程，和 mainHandler 是同一个队列。 */
    public static final Handler handler = mainHandler;
    public static final TaskRunnable2 hideTask = new TaskRunnable2(3);
    public static WindowManager windowManager;
    public static TextView toastView;

    private ToastHelper() {}

    /** 显示 text，hideAfterMs 毫秒后隐藏；0 表示一直显示到下一次 show 或隐藏。 */
    public static void show(Context ctx, String text, long hideAfterMs) {
        if (ctx == null || text == null) return;
        mainHandler.post(new DispatchTask(ctx.getApplicationContext(), text, hideAfterMs));
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 1.5 gives 15 px.
     */
    public static int dp(Context ctx, float dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
}
