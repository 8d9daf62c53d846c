/*
 * Tests the ADB-dependent work of AppWindowIndex. poll should grant the app's permissions only
 * once an ADB channel answers. restore should write policy_control back, or throw when ADB cannot
 * be reached. AdbClient.port and AdbHelper.provider are static, so each test sets them and builds
 * a new provider after each change of channel.
 */
package adb.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import adb.AdbClient;
import adb.AdbHelper;
import adb.Worker;

import java.net.ServerSocket;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdbdStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppWindowIndexTest {
    private AdbdStandIn adbd;

    @After
    public void tearDown() {
        if (adbd != null) adbd.stop();
    }

    @Test
    public void bootGrantWatchGrantsOverAdbOnceTheChannelIsUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        int free;
        // Binding port 0 and closing the socket at once gives a port with no listener, so the
        // first poll finds no ADB.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        AdbClient.port = free;
        AdbHelper.provider = new AdbClient();
        // invalidate clears any grant left from earlier work, so poll starts from nothing.
        AppWindowIndex.invalidate();
        Worker.call(() -> { AppWindowIndex.poll(ctx); return null; });
        assertFalse(AppWindowIndex.granted);

        adbd = AdbdStandIn.start(free);
        AdbHelper.provider = new AdbClient();
        Worker.call(() -> { AppWindowIndex.poll(ctx); return null; });
        assertTrue(AppWindowIndex.granted);
        Set<String> perms = adbd.packages.get(ctx.getPackageName());
        assertTrue(perms.contains("android.permission.WRITE_SECURE_SETTINGS"));
        assertTrue(perms.contains("android.permission.READ_LOGS"));
        assertEquals("allow", adbd.global.get("appops:" + ctx.getPackageName() + ":SYSTEM_ALERT_WINDOW"));
    }

    @Test
    public void policyControlIsRestoredOrKeptForTheNextStart() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        adbd = AdbdStandIn.start(0);
        AdbClient.port = adbd.port();
        AdbHelper.provider = new AdbClient();
        Worker.call(() -> { AppWindowIndex.restore(ctx, "immersive.full=*"); return null; });
        assertEquals("immersive.full=*", adbd.global.get("policy_control"));
        adbd.stop();
        AdbHelper.provider = new AdbClient();
        try {
            Worker.call(() -> { AppWindowIndex.restore(ctx, "null"); return null; });
            fail("restore without ADB must throw so the backup is kept");
        } catch (java.util.concurrent.ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }
}
