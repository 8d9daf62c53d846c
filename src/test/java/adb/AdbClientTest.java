package adb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdbdStandIn;

@RunWith(RobolectricTestRunner.class)
public class AdbClientTest {
    private AdbdStandIn adbd;

    @After
    public void tearDown() {
        if (adbd != null) adbd.stop();
    }

    private Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void shellChannelAuthenticatesWithItsKeptKeyAndRunsCommands() throws Exception {
        adbd = AdbdStandIn.start(0);
        AdbClient.port = adbd.port();
        AdbHelper.provider = new AdbClient();
        String id = AdbHelper.provider.getStoredValue(ctx(), "id");
        assertTrue(id, id.startsWith("uid=2000(shell)"));
        assertTrue(new File(ctx().getFilesDir(), "adbkey").isFile());
        assertFalse(adbd.trustedKeys.isEmpty());
        assertTrue(AdbHelper.INSTANCE.isReady(ctx()));
        assertEquals("", AdbHelper.provider.getStoredValue(ctx(), "settings put global changeSystemuiVisibility 1; "));
        assertEquals("1\n", AdbHelper.provider.getStoredValue(ctx(), "settings get global changeSystemuiVisibility"));

        // A new client on the same files signs with the kept key: no new prompt is needed.
        adbd.allowNewKeys = false;
        AdbClient second = new AdbClient();
        assertTrue(Worker.call(() -> second.isAutoBootstrap(ctx())));
    }

    @Test
    public void closedPortGivesNullAndALaterRetryConnects() throws Exception {
        int free;
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        AdbClient.port = free;
        AdbClient client = new AdbClient();
        assertNull(client.getStoredValue(ctx(), "id"));
        assertFalse(client.isConnected(ctx()));
        adbd = AdbdStandIn.start(free);
        // Inside the back-off nothing is tried; clearRetry lets the next use reconnect.
        assertNull(client.getStoredValue(ctx(), "id"));
        client.clearRetry();
        assertTrue(client.getStoredValue(ctx(), "id").startsWith("uid="));
        assertTrue(client.isConnected());

        // The car's adbd goes away (the link reads as down) and comes back: the next command reconnects on its own.
        adbd.stop();
        assertFalse(client.isConnected());
        adbd = AdbdStandIn.start(free);
        assertTrue(client.getStoredValue(ctx(), "id").startsWith("uid="));
    }

    @Test
    public void unansweredPromptLeavesTheChannelDown() throws Exception {
        adbd = AdbdStandIn.start(0);
        adbd.allowNewKeys = false;
        AdbClient.port = adbd.port();
        AdbClient.authWaitMs = 300;
        AdbClient client = new AdbClient();
        assertFalse(Worker.call(() -> client.isAutoBootstrap(ctx())));
        assertNull(client.getStoredValue(ctx(), "id"));
        // The user taps "一律允许" now: after the retry the key is accepted.
        adbd.allowNewKeys = true;
        client.clearRetry();
        assertTrue(Worker.call(() -> client.isAutoBootstrap(ctx())));
    }

    @Test
    public void onTheMainThreadTheCheckDoesNotBlockButConnectsInTheBackground() throws Exception {
        adbd = AdbdStandIn.start(0);
        AdbClient.port = adbd.port();
        AdbClient client = new AdbClient();
        assertFalse(client.isAutoBootstrap(ctx()));
        for (int i = 0; i < 100 && !client.isConnected(); i++) Thread.sleep(50);
        assertTrue(client.isAutoBootstrap(ctx()));
    }

    @Test
    public void bootWarmUpConnectsWhenTheCarAdbdListens() throws Exception {
        adbd = AdbdStandIn.start(0);
        AdbClient.port = adbd.port();
        AdbClient client = new AdbClient();
        AdbHelper.provider = client;
        AdbClient.warmUp(ctx(), false);
        for (int i = 0; i < 50 && !client.isConnected(); i++) Thread.sleep(100);
        assertTrue(client.isConnected());
    }

    @Test
    public void oemBarFallbackWritesTheBarSettingOverAdb() throws Exception {
        adbd = AdbdStandIn.start(0);
        AdbClient.port = adbd.port();
        AdbHelper.provider = new AdbClient();
        new app.adbwifi.DisplayTask(ctx(), 1, 0).run();
        assertEquals("1", adbd.global.get("changeSystemuiVisibility"));
    }
}
