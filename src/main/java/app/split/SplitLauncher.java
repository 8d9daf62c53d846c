/*
 * Throttles split-screen launches: a lock-guarded flag and start time reject a new request while
 * one is in progress, and accepted requests go to SplitManager.launchSplit.
 */
package app.split;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

public abstract class SplitLauncher {

    public static final Object lock = new Object();
    public static volatile boolean launchInProgress;
    public static volatile long launchStartTime;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 上一次启动不到 15 秒且仍在进行时忽略本次请求；4 秒后清除进行中标记。
    public static void startSplit(Context ctx, List<String> pkgs, List<String> labelList) {
        if (ctx == null || pkgs == null || pkgs.size() < 2) return;
        synchronized (lock) {
            long now = SystemClock.uptimeMillis();
            // Example: a launch at 1000 ms blocks a call at 3000 ms; the flag is cleared at about
            // 5000 ms by SplitEdgeTask(0), and even if that never runs, a call at 16000 ms or
            // later passes.
            if (launchInProgress && now - launchStartTime < 15000) {
                Log.w("XpSplit", "上一次分屏还在启动，忽略本次请求");
                return;
            }
            launchInProgress = true;
            launchStartTime = now;
        }
        mainHandler.postDelayed(new SplitEdgeTask(0), 4000);
        SplitManager.launchSplit(ctx, pkgs, labelList, -1);
    }

}
