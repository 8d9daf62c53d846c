/*
 * Runs FeatureToggle.setFeatureEnabled against an AdbdStandIn server, reached through a fresh
 * AdbClient installed as AdbHelper.provider. Worker.call returns null on success or an error
 * message otherwise. The first test checks the services and broadcasts that the server records and
 * the state kept under the feature name in the xp_orig preferences. The second checks that an
 * unknown feature, an am error and a stopped server return messages, and that the am error leaves
 * nothing stored.
 */
package app.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import adb.AdbClient;
import adb.AdbHelper;
import adb.Worker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdbdStandIn;

@RunWith(RobolectricTestRunner.class)
public class FeatureToggleTest {
    /**
     * The component that "cards" starts and stops, checked through adbd.runningServices.
     */
    private static final String SOMEIP = "com.rightware.kanzi.c11smartcontrl/.SomeIpService";
    private AdbdStandIn adbd;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port. The chosen port is read back for AdbClient.port
        // so the client connects to this server.
        adbd = AdbdStandIn.start(0);
        AdbClient.port = adbd.port();
        AdbHelper.provider = new AdbClient();
    }

    @After
    public void tearDown() {
        // Stops the server after each test. The failure test also stops it early to simulate a
        // lost connection.
        adbd.stop();
    }

    @Test
    public void switchesSendAmCommandsAndStoreTheResult() throws Exception {
        SharedPreferences orig = ctx.getSharedPreferences("xp_orig", 0);
        assertNull(Worker.call(() -> FeatureToggle.setFeatureEnabled(ctx, "cards", true)));
        assertTrue(adbd.runningServices.contains(SOMEIP));
        assertTrue(orig.getBoolean("cards", false));
        assertNull(Worker.call(() -> FeatureToggle.setFeatureEnabled(ctx, "cards", false)));
        assertFalse(adbd.runningServices.contains(SOMEIP));
        assertFalse(orig.getBoolean("cards", true));

        assertNull(Worker.call(() -> FeatureToggle.setFeatureEnabled(ctx, "media", true)));
        // "media" on goes out as a broadcast to a receiver component rather than as a service
        // start; the first recorded broadcast must name it.
        assertTrue(adbd.broadcasts.get(0).endsWith("com.leapmotor.mediaclient/.receiver.LaunchReceiver"));
    }

    @Test
    public void failuresKeepTheStoredState() throws Exception {
        // A feature name that FeatureToggle does not handle returns "未知功能" (unknown feature).
        assertEquals("未知功能", Worker.call(() -> FeatureToggle.setFeatureEnabled(ctx, "radio", true)));
        // The car lacks the package: am answers with an error and nothing is stored.
        adbd.packages.remove("com.rightware.kanzi.c11smartcontrl");
        String err = Worker.call(() -> FeatureToggle.setFeatureEnabled(ctx, "cards", true));
        // With the package removed, am's "Error" output is passed back after the "切换失败：" prefix.
        assertTrue(err, err.startsWith("切换失败：Error"));
        assertFalse(ctx.getSharedPreferences("xp_orig", 0).contains("cards"));
        adbd.stop();
        // A new AdbClient pointed at the stopped server yields the not-connected message for the
        // "cast" switch.
        AdbHelper.provider = new AdbClient();
        assertEquals("本机 ADB 未连接", Worker.call(() -> FeatureToggle.setFeatureEnabled(ctx, "cast", false)));
    }
}
