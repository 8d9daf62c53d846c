/*
 * Checks the door-lock command two ways: a direct call to AmStackParser.setDoorLock, and a click
 * on the dock lock button of the desktop reached through the activation gate. Each command is
 * expected to broadcast an intent whose "type" is VEHICLE_LOCK and whose "state" is 1 to lock or 0
 * to unlock. Each command also stores the requested state under lock_last in launcher_prefs. The
 * dock icon's description follows the strCarVehicleLock global setting rather than the command, so
 * the test writes that setting and notifies observers to play the car's report.
 */
package adb.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.welrerio.launcher.ActivationActivity;
import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Door lock / unlock from the dock lock button and voice: the car signal and the remembered state. */
@RunWith(RobolectricTestRunner.class)
public class AmStackParserDoorLockTest {

    @Test
    public void lockAndUnlockSendTheSignalAndRememberTheState() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AmStackParser.setDoorLock(app, true));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Robolectric keeps broadcasts in sending order, so the newest entry is the one
        // setDoorLock just sent.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.leapmotor.speech.tocarcontrol", last.getAction());
        assertEquals("VEHICLE_LOCK", last.getStringExtra("type"));
        assertEquals(1, last.getIntExtra("state", -1));
        // With a default of false, this passes only if setDoorLock actually wrote true.
        assertTrue(app.getSharedPreferences("launcher_prefs", 0).getBoolean("lock_last", false));

        assertTrue(AmStackParser.setDoorLock(app, false));
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals(0, sent.get(sent.size() - 1).getIntExtra("state", -1));
        // With a default of true, this passes only if lock_last was written as false.
        assertEquals(false, app.getSharedPreferences("launcher_prefs", 0).getBoolean("lock_last", true));
    }

    @Test
    public void dockLockButtonSendsTheCommandAndTheIconFollowsTheCar() throws Exception {
        // The desktop behind the gate, reached through the trial button.
        ActivationActivity gate = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        // The trial button starts the launcher, and its started intent is handed to buildActivity
        // so the desktop gets the same extras.
        gate.findViewById(R.id.btn_trial_later).performClick();
        ActivityController<LauncherActivity> desk = Robolectric.buildActivity(LauncherActivity.class, shadowOf(gate).getNextStartedActivity()).setup();
        LauncherActivity home = desk.get();
        // Draining the main looper lets setup work posted there finish before the button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        Application app = home.getApplication();
        // With "0" the car starts unlocked, so the click is expected to ask for locking (state 1).
        Settings.Global.putString(app.getContentResolver(), "strCarVehicleLock", "0");

        View lock = home.findViewById(R.id.dock_lock);
        int before = shadowOf(app).getBroadcastIntents().size();
        lock.performClick();
        // The click's broadcast can come from another thread, so the count is polled every 100 ms
        // for at most 50 tries (5 s).
        for (int i = 0; i < 50 && shadowOf(app).getBroadcastIntents().size() == before; i++) Thread.sleep(100);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("VEHICLE_LOCK", sent.get(sent.size() - 1).getStringExtra("type"));
        assertEquals(1, sent.get(sent.size() - 1).getIntExtra("state", -1));

        // The car reports the new state: icon and description follow strCarVehicleLock.
        Settings.Global.putString(app.getContentResolver(), "strCarVehicleLock", "1");
        // The explicit notifyChange, followed by idling the looper, delivers the change to the
        // dock's observer before the description is read.
        app.getContentResolver().notifyChange(Settings.Global.getUriFor("strCarVehicleLock"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("车门已上锁", lock.getContentDescription().toString());
        Settings.Global.putString(app.getContentResolver(), "strCarVehicleLock", "0");
        app.getContentResolver().notifyChange(Settings.Global.getUriFor("strCarVehicleLock"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("车门已解锁", lock.getContentDescription().toString());
        desk.pause().stop().destroy(); // no desktop views left running for later tests in this JVM
    }
}
