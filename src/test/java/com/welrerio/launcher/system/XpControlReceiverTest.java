/*
 * Sends control broadcasts addressed explicitly to XpControlReceiver and checks where each one
 * lands. Car commands are re-sent as broadcasts that carry a type name and an integer state. The
 * theme command flips dark mode, and mask commands write the mask preference and group. The
 * projection commands record and release the projected package for display 2. A helper turns
 * alternating key and value arguments into typed extras and idles the main looper after each send,
 * so the receiver has run before the assertions.
 */
package com.welrerio.launcher.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.labels.AppManager;
import app.labels.DashMask;
import app.launcher.ThemeColors;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The control broadcasts (com.welrerio.*) reach their targets through the manifest's XpControlReceiver. */
@RunWith(RobolectricTestRunner.class)
public class XpControlReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Needs an even number of arguments in key, value order: a Boolean or Integer value keeps its
     * type, and any other value is put as a String.
     */
    private void send(String action, Object... extras) {
        Intent i = new Intent(action).setClass(app, XpControlReceiver.class);
        for (int k = 0; k < extras.length; k += 2) {
            Object v = extras[k + 1];
            if (v instanceof Boolean) i.putExtra((String) extras[k], (Boolean) v);
            else if (v instanceof Integer) i.putExtra((String) extras[k], (Integer) v);
            else i.putExtra((String) extras[k], (String) v);
        }
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void carControlReachesTheCar() {
        // The four sends give "on" as a boolean true, the text 开, the integer 0 and the text "on".
        // The outgoing states 1, 1, 0 and 1 show that each form is read.
        send("com.welrerio.CAR_CONTROL", "what", "window", "on", true);
        send("com.welrerio.CAR_CONTROL", "what", "child", "on", "开");
        send("com.welrerio.CAR_CONTROL", "what", "pedestrian", "on", 0);
        send("com.welrerio.CAR_CONTROL", "what", "lamp", "type", "AMBIENT_LIGHT", "on", "on");
        // Keeps only the outgoing car-command broadcasts and renders each as type=state, with -1
        // when the state extra is absent, for example "WINDOW_LOCK=1".
        List<String> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.leapmotor.speech.tocarcontrol".equals(i.getAction()))
                .map(i -> i.getStringExtra("type") + "=" + i.getIntExtra("state", -1)).collect(Collectors.toList());
        assertEquals(List.of("WINDOW_LOCK=1", "CHILD_LOCK=1", "PEDESTRIANS_ALERT=0", "AMBIENT_LIGHT=1"), sent);
        // The child lock is also mirrored into a global setting as the string "1".
        assertEquals("1", Settings.Global.getString(app.getContentResolver(), "strCarChildLock"));
    }

    @Test public void themeMaskAndMaskGroups() {
        // The current theme is read first, so the check holds whichever theme the test starts in:
        // one theme command flips it.
        boolean dark = ThemeColors.isDark();
        send("com.welrerio.CAR_CONTROL", "what", "theme");
        assertEquals(!dark, ThemeColors.isDark());

        send("com.welrerio.CAR_CONTROL", "what", "mask", "on", false);
        assertFalse(DashMask.getMaskPrefs(app).getBoolean("dash_mask_enabled", true));

        // Group 9 is stored as 3, and NEXT after 3 gives 0, so the group index wraps after 3.
        send("com.welrerio.MASK_GROUP_SET", "group", 9);
        assertEquals(3, DashMask.getMaskGroup(app));
        send("com.welrerio.MASK_GROUP_NEXT");
        assertEquals(0, DashMask.getMaskGroup(app));
    }

    @Test public void naviProjectionIsRecordedAndStopClearsIt() throws Exception {
        // The navigation projection goes to display 2 and is recorded twice: in AppManager's
        // in-memory map and in the projection preferences under projected_2.
        send("com.welrerio.PROJECT_NAVI");
        assertEquals("com.autonavi.amapauto.lpmt", AppManager.getProjectedPackage(2));
        assertEquals("com.autonavi.amapauto.lpmt", AppManager.getProjectionPrefs(app).getString("projected_2", null));
        // The projection work runs on a thread named xp-project. Joining it for up to 5 s and then
        // idling lets its posted results finish before the stop is sent.
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("xp-project".equals(t.getName())) t.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        send("com.welrerio.PROJECT_STOP");
        // The stop empties the in-memory entry for display 2 to an empty string, not to null.
        assertEquals("", AppManager.getProjectedPackage(2));
        // only the mask comes off: the remembered projection stays for the next start
        assertEquals("com.autonavi.amapauto.lpmt", AppManager.getProjectionPrefs(app).getString("projected_2", null));
    }
}
