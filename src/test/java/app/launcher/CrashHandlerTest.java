/*
 * Checks the crash handler that XpApp installs as the process default. A second CrashHandler is
 * built on the same context with a null next handler, so these test crashes go no further, and
 * three crashes are driven through it. Each crash must reach the crash log and the app log under
 * the files directory. The first starts the launcher activity as a cleared home task, the second,
 * right after it, starts nothing, and the third starts it again once the shared restart time is
 * pushed back.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.welrerio.launcher.XpApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.diag.ErrorLogger;

/** 崩溃兜底：XpApp 装上的处理器把崩溃写进崩溃文件与运行日志，把桌面拉回前台，3 秒内只拉一次。 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void crashIsRecordedAndTheDesktopComesBackAtMostOncePerThreeSeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cast throws ClassCastException unless the default uncaught handler is a
        // CrashHandler.
        CrashHandler installed = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed.appContext == app);
        // 同一个处理器，不再往下交给系统的默认处理（那会结束进程）
        CrashHandler guard = new CrashHandler(installed.appContext, null);
        // Zeroing the shared restart time keeps the first crash outside any window left by earlier
        // code.
        XpApp.sCrashRestartAt = 0;

        guard.uncaughtException(new Thread("xp-worker"), new IllegalStateException("boom one"));
        String crash = read(new File(app.getFilesDir(), ErrorLogger.CRASH_LOG));
        // The entry is expected to end one line with FATAL and the thread name, and to start the
        // next line with the exception's toString.
        assertTrue(crash, crash.contains(" FATAL xp-worker\njava.lang.IllegalStateException: boom one"));
        assertTrue(read(new File(app.getFilesDir(), ErrorLogger.APP_LOG)).contains("IllegalStateException: boom one"));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("com.welrerio.launcher.LauncherActivity", home.getComponent().getClassName());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());

        // 拉起后马上又崩：照样记下，但不再拉
        guard.uncaughtException(new Thread("xp-worker"), new IllegalStateException("boom two"));
        assertTrue(read(new File(app.getFilesDir(), ErrorLogger.CRASH_LOG)).contains("boom two"));
        // getNextStartedActivity removes the intent it returns, so null means this crash queued no
        // new start.
        assertNull(shadowOf(app).getNextStartedActivity());

        // 上次拉起已过 3 秒
        XpApp.sCrashRestartAt -= 3001;
        // Moving the stored time back 3001 ms, 1 ms past the 3 s window, replaces a real wait.
        guard.uncaughtException(new Thread("main"), new RuntimeException("boom three"));
        assertEquals("com.welrerio.launcher.LauncherActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
