package com.welrerio.launcher.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import app.license.OnlineLicense;

import com.welrerio.launcher.license.LicenseManager;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

import com.welrerio.launcher.Pages;

import standin.StandInHttps;

/** The licence watch: started by the app's boot, it asks the licence server stand-in (which refuses) and shows the verdict. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LicenseWatchServiceTest {

    @BeforeClass public static void server() throws Exception {
        StandInHttps.start();
    }

    @Test public void bootStartsTheWatchWhichShowsTheRefusal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // XpApp's boot tail (its own thread) reaches the step 授权守护, which starts the watch 2.5 s later
        ComponentName watch = new ComponentName(app, LicenseWatchService.class);
        Intent[] started = {null};
        Pages.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) if (watch.equals(i.getComponent())) started[0] = i;
            return started[0] != null;
        });

        ServiceController<LicenseWatchService> c = Robolectric.buildService(LicenseWatchService.class, started[0]).create().startCommand(0, 1);
        SharedPreferences p = OnlineLicense.getLicensePrefs(app);
        // one round: the refused decision, the device report (answered 200) and the policy fetch
        Pages.until(() -> p.getLong("checked_at", 0L) > 0L && p.getLong("report_at", 0L) > 0L);
        Pages.until(() -> text(app).startsWith("未激活：授权服务器未开通本机"));
        assertFalse(LicenseManager.isActivated(app));
        // the stand-in's feature policy is not signed: it is not taken (it would switch radio off)
        assertEquals("", app.getSharedPreferences("xp_feature_policy", 0).getString("payload", ""));
        assertTrue(OnlineLicense.isFeatureEnabled(app, "radio"));

        // a network change wakes the watch for a forced full decision
        long first = p.getLong("checked_at", 0L);
        Thread.sleep(5);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Pages.until(() -> p.getLong("checked_at", 0L) > first);

        c.destroy();
        assertNull(LicenseWatchService.instance);
    }

    private static String text(Context ctx) {
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1002);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
