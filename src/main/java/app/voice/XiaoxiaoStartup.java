/*
 * Process-wide flag plus a main-thread Handler; started is volatile so startup attempts on other
 * threads see it.
 */
package app.voice;

import android.os.Handler;
import android.os.Looper;

/** 晓晓开机启动段（StartupTask 9）的进程内状态：只跑一次，延时任务排在主线程。 */
public final class XiaoxiaoStartup {
    public static volatile boolean started;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private XiaoxiaoStartup() {}
}
