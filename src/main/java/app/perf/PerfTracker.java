/*
 * Records the uptime baseline that later PerfTimer marks measure elapsed startup time against.
 */
package app.perf;

import android.os.SystemClock;

import app.adbwifi.PerfTimer;

/**
 * 启动耗时打点的起点：Application 开机时调用，桌面 onCreate 的各步（PerfTimer.mark）都相对它计时。
 */
public final class PerfTracker {
    public static void start() {
        PerfTimer.startTime = SystemClock.uptimeMillis();
    }
}
