/*
 * Handles an uncaught exception in three steps. It writes a timestamped stack trace to the log and
 * the crash file through ErrorLogger. It then relaunches LauncherActivity as the home task, unless
 * a relaunch already happened within the last three seconds. Last, it passes the exception to the
 * handler it wrapped. The throttle timestamp lives in the static XpApp.sCrashRestartAt, so every
 * thread that crashes in this process shares it.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.diag.ErrorLogger;
import com.welrerio.launcher.XpApp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/** 全局崩溃兜底：记到崩溃文件 + 把桌面拉回前台。 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;
    public final Context appContext;
    public CrashHandler(Context c, Thread.UncaughtExceptionHandler a) { this.appContext = c; this.defaultHandler = a; }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        Context ctx = this.appContext;
        try {
            StringWriter buf = new StringWriter();
            buf.write(new Date() + " FATAL " + t.getName() + "\n");
            e.printStackTrace(new PrintWriter(buf));
            ErrorLogger.appendLog(ctx, buf.toString());
            ErrorLogger.saveCrash(ctx, buf.toString());
        } catch (Throwable th) {}
        try {
            long now = System.currentTimeMillis();
            // A crash at 10000 ms after a relaunch at 8000 ms gives 2000, which is not above 3000,
            // so no second launch happens.
            if (now - XpApp.sCrashRestartAt > 3000) {
                XpApp.sCrashRestartAt = now;
                Intent it = new Intent(Intent.ACTION_MAIN);
                it.addCategory(Intent.CATEGORY_HOME);
                it.setClassName(ctx.getPackageName(), "com.welrerio.launcher.LauncherActivity");
                // NEW_TASK lets startActivity work from a context that isn't an activity;
                // CLEAR_TASK empties any existing task first.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ctx.startActivity(it);
                Log.e("XpApp", "崩溃已记录，正在把桌面拉回前台");
            }
        } catch (Throwable th) {}
        // With no wrapped handler, the method simply returns after recording and relaunching.
        if (defaultHandler != null) defaultHandler.uncaughtException(t, e);
    }
}
