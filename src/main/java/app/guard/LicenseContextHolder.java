/*
 * Holds the application context and one Runnable that starts LicenseWatchService with it. The
 * private constructor makes resumeTask the only instance, and running it before appContext is set
 * does nothing.
 */
package app.guard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welrerio.launcher.activation.LicenseWatchService;

/**
 * 授权守护的启动点：开机 / 启动流程记下 appContext，把 resumeTask 延后 2.5 s 投到 handler，
 * resumeTask 拉起 LicenseWatchService。
 */
public final class LicenseContextHolder implements Runnable {
    public static volatile Context appContext;
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final Runnable resumeTask = new LicenseContextHolder();

    private LicenseContextHolder() {}

    @Override
    public void run() {
        Context ctx = appContext;
        if (ctx != null) {
            LicenseWatchService.startWatch(ctx);
        }
    }
}
