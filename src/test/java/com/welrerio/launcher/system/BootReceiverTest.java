/*
 * Sends BOOT_COMPLETED to the application and checks the receiver's two timed effects. The
 * launcher activity starts at once with FLAG_ACTIVITY_NEW_TASK, and the licence watch service
 * starts only after 2.5 s of main-looper time. With the user's storage still locked, neither one
 * starts. A setup step first lets the app's own startup finish and drains the services that
 * startup began, so any service seen afterwards comes from the broadcast.
 */
package com.welrerio.launcher.system;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.UserManager;

import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.activation.LicenseWatchService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BOOT_COMPLETED (the manifest receiver): the desktop starts, and 2.5 s later the licence watch. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app's own boot has finished (its licence watch started) before the broadcast comes. */
    @Before
    public void booted() throws InterruptedException {
        // Waits up to 60 s for the app's own boot thread, if one is running, then advances the
        // looper 3 s so the delayed work of that boot runs too.
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("xp-boot-tail".equals(t.getName())) t.join(60000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Each getNextStartedService call removes one recorded service, so looping until null
        // empties the queue.
        while (shadowOf(app).getNextStartedService() != null) { }
    }

    @Test
    public void bootStartsTheDesktopAndThenTheLicenceWatch() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idle() runs only work that is due now, so the delayed licence-watch start is still
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
        Intent desk = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), desk.getComponent().getClassName());
        assertTrue((desk.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // peek looks without removing; nothing is there yet because the service start is delayed.
        assertNull(shadowOf(app).peekNextStartedService());
        // Advancing exactly 2500 ms makes the delayed start due, which shows the delay is no
        // longer than 2.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(LicenseWatchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootWhileStorageIsLockedLeavesTheDesktopToTheSystem() {
        // The UserManager shadow now reports the user as locked.
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Three seconds covers the 2.5 s delay, so a missing service means it was never scheduled,
        // not that it is late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
