package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import adb.provider.CarSettingsBus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Seat heat / vent / massage commands to the speech service. */
@RunWith(RobolectricTestRunner.class)
public class SeatControlTest {

    private static Application withSpeechService() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.leapmotor.leapmotoriflyspeechservice";
        shadowOf(app.getPackageManager()).installPackage(pi);
        return app;
    }

    private static JSONObject lastSemantic(Application app) throws Exception {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent i = sent.get(sent.size() - 1);
        assertEquals("com.iflytek.autofly.handMessage", i.getAction());
        return new JSONObject(i.getStringExtra("value")).getJSONObject("semantic");
    }

    @Test
    public void seatCommandsGoOutAndLandOnTheBus() throws Exception {
        Application app = withSpeechService();
        assertTrue(SeatControl.sendSeatCommand(app, 1, true, 5));
        JSONObject sem = lastSemantic(app);
        assertEquals("座椅通风", sem.getString("mode"));
        assertEquals("副驾座椅", sem.getString("name"));
        assertEquals("3", sem.getString("nameValue"));
        assertEquals(3, CarSettingsBus.instance.getValue("seat_fr_vent"));

        assertTrue(SeatControl.setMassageMode(app, "腰部", 0));
        assertEquals("腰部", lastSemantic(app).getString("nameValue"));
        assertEquals(3, SeatControl.currentPresetIndex(0));
        assertTrue(SeatControl.readMassageState(0));
        assertTrue(SeatControl.setMassage(0, app, false));
        assertEquals("CLOSE", lastSemantic(app).getString("operation"));
        assertEquals(Boolean.FALSE, CarSettingsBus.instance.getValue("seat_fl_massage"));
    }

    @Test
    public void badSeatIsRefusedAndNothingGoesOutWithoutTheService() {
        Application app = RuntimeEnvironment.getApplication();
        int before = shadowOf(app).getBroadcastIntents().size();
        assertFalse(SeatControl.sendSeatCommand(app, 2, false, 1));
        withSpeechService();
        assertFalse(SeatControl.sendSeatCommand(app, 7, false, 2));
        assertFalse(SeatControl.applySeatLevel(app, -1, true, true));
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());
    }
}
