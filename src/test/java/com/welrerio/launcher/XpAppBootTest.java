package com.welrerio.launcher;

import android.app.Application;
import android.os.Looper;

import com.welrerio.launcher.activation.LicenseWatchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import adb.AdbClient;
import adb.AdbHelper;
import app.diag.LinkTimings;
import app.launcher.CrashHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Application's boot (XpApp.onCreate → boot → bootTail on "xp-boot-tail") and what each part leaves behind. */
@RunWith(RobolectricTestRunner.class)
public class XpAppBootTest {
    /** The tail runs on its own thread; the car has booted once it is done. */
    static void awaitBootTail() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("xp-boot-tail".equals(t.getName())) t.join(60000);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void bootRunsEveryStepAndStartsTheLicenceWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof XpApp);
        // main-thread part: crash guard, session file, the ADB channel
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(read(new File(app.getFilesDir(), "session_start.txt")).startsWith("started="));
        assertTrue(AdbHelper.provider instanceof AdbClient);

        awaitBootTail();
        for (ShadowLog.LogItem li : ShadowLog.getLogsForTag("XpApp")) {
            assertFalse(li.msg, li.msg.startsWith("开机步骤失败"));
        }
        assertTrue(ShadowLog.getLogsForTag("XpApp").stream().anyMatch(li -> li.msg.contains("tampered=false license=none")));
        // boot:appReady goes to the timings file; the OTA step switches automatic updates on
        LinkTimings.writer.submit(() -> { }).get();
        assertTrue(read(new File(app.getFilesDir(), "link_timings.txt")).contains("boot:appReady="));
        assertTrue(app.getSharedPreferences("xp_update", 0).getBoolean("auto", false));
        // "授权守护": the licence watch starts 2.5 s after its step
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LicenseWatchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
