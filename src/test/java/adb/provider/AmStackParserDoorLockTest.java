package adb.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Door lock / unlock from the dock lock button and voice: the car signal and the remembered state. */
@RunWith(RobolectricTestRunner.class)
public class AmStackParserDoorLockTest {

    @Test
    public void lockAndUnlockSendTheSignalAndRememberTheState() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AmStackParser.setDoorLock(app, true));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.leapmotor.speech.tocarcontrol", last.getAction());
        assertEquals("VEHICLE_LOCK", last.getStringExtra("type"));
        assertEquals(1, last.getIntExtra("state", -1));
        assertTrue(app.getSharedPreferences("launcher_prefs", 0).getBoolean("lock_last", false));

        assertTrue(AmStackParser.setDoorLock(app, false));
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals(0, sent.get(sent.size() - 1).getIntExtra("state", -1));
        assertEquals(false, app.getSharedPreferences("launcher_prefs", 0).getBoolean("lock_last", true));
    }
}
