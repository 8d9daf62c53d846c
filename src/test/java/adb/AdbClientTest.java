package adb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.welrerio.launcher.a11y.XpDialogClicker;
import com.welrerio.launcher.system.KeyControlService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    /** The car's "允许 USB 调试吗？" window as an accessibility service reads it; its "允许" button is returned. */
    private static AccessibilityNodeInfo prompt(AccessibilityService service, String fingerprint) {
        List<AccessibilityNodeInfo> lines = new ArrayList<>();
        for (String text : new String[] {"允许 USB 调试吗？", "这台计算机的 RSA 密钥指纹如下：\n" + fingerprint, "一律允许", "允许"}) {
            AccessibilityNodeInfo line = new AccessibilityNodeInfo();
            line.setText(text);
            lines.add(line);
        }
        lines.get(2).setCheckable(true);
        lines.get(3).setClickable(true);
        shadowOf(service).setRootInActiveWindow(new AccessibilityNodeInfo() {
            @Override public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
                List<AccessibilityNodeInfo> found = new ArrayList<>();
                for (AccessibilityNodeInfo line : lines) if (line.getText().toString().toLowerCase().contains(text.toLowerCase())) found.add(line);
                return found;
            }
        });
        return lines.get(3);
    }

    @Test
    public void usbPromptIsAllowedForTheLaunchersOwnKeyOnly() throws Exception {
        adbd = AdbdStandIn.start(0);
        AdbClient.port = adbd.port();
        assertTrue(Worker.call(() -> new AdbClient().isAutoBootstrap(ctx())));
        // the window shows the MD5 of the key as colon-separated hex
        String pub = new String(Files.readAllBytes(new File(ctx().getFilesDir(), "adbkey.pub").toPath()));
        StringBuilder own = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Base64.getDecoder().decode(pub.split(" ")[0]))) {
            own.append(own.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        // both accessibility services that answer the prompt, connected as the car binds them
        KeyControlService keys = Robolectric.setupService(KeyControlService.class);
        keys.onServiceConnected();
        XpDialogClicker clicker = Robolectric.setupService(XpDialogClicker.class);
        Method connected = XpDialogClicker.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(clicker);
        AccessibilityEvent shown = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        shown.setPackageName("com.android.systemui");
        shown.setClassName("com.android.systemui.usb.UsbDebuggingActivity");

        // another computer's prompt is left to the user
        List<AccessibilityNodeInfo> allow = List.of(prompt(keys, "3F:0A:9C:41:77:E2:5B:18:C6:2D:90:AF:04:6E:B3:D5"),
                prompt(clicker, "3F:0A:9C:41:77:E2:5B:18:C6:2D:90:AF:04:6E:B3:D5"));
        keys.onAccessibilityEvent(shown);
        clicker.onAccessibilityEvent(shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (AccessibilityNodeInfo button : allow) assertTrue(shadowOf(button).getPerformedActions().isEmpty());

        allow = List.of(prompt(keys, own.toString()), prompt(clicker, own.toString()));
        keys.onAccessibilityEvent(shown);
        clicker.onAccessibilityEvent(shown);
        shadowOf(Looper.getMainLooper()).idle();
        for (AccessibilityNodeInfo button : allow) assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(button).getPerformedActions());
    }
}
