package ambient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Ambient lamp: on/off, colour and the user switch, through the car keys and the setlamp broadcast. */
@RunWith(RobolectricTestRunner.class)
public class AmbientLampTest {

    @Test
    public void lampOnOffAndColourLandInTheCarKeys() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AmbientLamp.applyUserSwitch(app, true));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "strCar1800"));
        assertEquals("3", Settings.Global.getString(app.getContentResolver(), "strCar8867"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.leapmotor.carcontrol.setlamp", last.getAction());
        assertEquals(1, last.getIntExtra("value", -1));
        assertTrue(AmbientLamp.isAmbientOn(app));

        assertTrue(AmbientLamp.setManualColor(app, "天蓝"));
        assertEquals(10, Settings.Global.getInt(app.getContentResolver(), "strCar8867"));
        assertFalse(AmbientLamp.setManualColor(app, "粉"));

        assertTrue(AmbientLamp.applyUserSwitch(app, false));
        assertEquals(2, Settings.Global.getInt(app.getContentResolver(), "strCar1800"));
        assertFalse(AmbientLamp.isAmbientOn(app));
        assertEquals(-1, AmbientLamp.getPrefs(app).getInt("manual_color", 0));
    }
}
