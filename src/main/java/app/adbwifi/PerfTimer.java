/*
 * Logs elapsed uptime for named startup steps. startTime is fixed when the class initializes and
 * can be passed to mark as the reference point.
 */
package app.adbwifi;

import android.os.SystemClock;
import android.util.Log;

/** 桌面启动各步耗时：相对 startTime（进程加载本类的时刻）打点。 */
public final class PerfTimer {
    public static long startTime = SystemClock.uptimeMillis();

    private PerfTimer() {}

    /**
     * Elapsed time is measured from the start argument, which need not be startTime. The uptime
     * clock does not count deep sleep.
     */
    public static void mark(String step, long start) {
        Log.i("XpPerf", step + " +" + (SystemClock.uptimeMillis() - start) + "ms");
    }
}
