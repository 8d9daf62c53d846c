/*
 * Drives the seat card's settings dialog and SeatControl's direct calls. What went out is read
 * from the broadcasts Robolectric records, and what the app holds is read from CarSettingsBus. A
 * registered speech-service package is the precondition for any command: without it, or for seat 7
 * or -1, the calls return false and nothing is broadcast. The first test also feeds a car log line
 * through CarStateStore and PollingMonitor, showing that a level just sent outlasts a contrary
 * read-back while an untouched key takes the logged value.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import adb.provider.CarSettingsBus;
import adb.provider.PollingMonitor;
import com.welrerio.launcher.XpApp;
import com.welrerio.launcher.LauncherActivity;
import perf.SeatCardView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Seats: the seat card's "座椅设置" panel and SeatControl commands to the speech service. */
@RunWith(RobolectricTestRunner.class)
public class SeatControlTest {

    /**
     * Registers a PackageInfo for the speech service with the shadow package manager, so
     * SeatControl finds it installed for the rest of the test.
     */
    private static Application withSpeechService() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.leapmotor.leapmotoriflyspeechservice";
        shadowOf(app.getPackageManager()).installPackage(pi);
        return app;
    }

    /**
     * Takes the newest recorded broadcast, requires the speech action, and parses the "semantic"
     * object from the JSON in its "value" extra; this throws if nothing has been broadcast yet.
     */
    private static JSONObject lastSemantic(Application app) throws Exception {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent i = sent.get(sent.size() - 1);
        assertEquals("com.iflytek.autofly.handMessage", i.getAction());
        return new JSONObject(i.getStringExtra("value")).getJSONObject("semantic");
    }

    /**
     * Depth-first walk that adds every TextView whose text equals the label, in view-tree order,
     * so click's index can pick among repeated labels such as level digits.
     */
    private static void collect(View v, String text, List<TextView> out) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
        }
    }

    /**
     * An IndexOutOfBoundsException here means the dialog shows fewer than nth+1 views with that
     * label.
     */
    private static void click(Dialog d, String text, int nth) {
        List<TextView> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), text, out);
        out.get(nth).performClick();
    }

    @Test
    public void seatPanelSendsVentAndMassageAndTheBusFollows() throws Exception {
        Application app = withSpeechService();
        // The card as the home screen's card strip builds it (the desktop runs behind the licence gate).
        SeatCardView card = new SeatCardView(Robolectric.buildActivity(LauncherActivity.class).get());
        // An exact 471x223 measure and layout give the card real bounds, so the tap at its centre
        // (235,111) lands inside it.
        card.measure(View.MeasureSpec.makeMeasureSpec(471, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(223, View.MeasureSpec.EXACTLY));
        card.layout(0, 0, 471, 223);
        card.draw(new Canvas(Bitmap.createBitmap(471, 223, Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 235, 111, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 235, 111, 0));
        // The tap is expected to have opened a Dialog; ShadowDialog returns the most recent one
        // shown.
        Dialog d = ShadowDialog.getLatestDialog();

        click(d, "3", 3); // rows: 主驾 heat, 主驾 vent, 副驾 heat, 副驾 vent
        JSONObject sem = lastSemantic(app);
        assertEquals("座椅通风", sem.getString("mode"));
        assertEquals("副驾座椅", sem.getString("name"));
        assertEquals("3", sem.getString("nameValue"));
        // The bus already holds the sent level, before any read-back from the car.
        assertEquals(3, CarSettingsBus.instance.getValue("seat_fr_vent"));
        // Read-back from the car log (boot step 0 hangs it on the car stream): a level just sent is held 4 s.
        new StartupTask((XpApp) app, 0).run();
        // The line reports front-right vent 1 and rear-left heat 2; after the poll the recent send
        // of 3 still wins, while rear-left heat, never sent, takes 2.
        CarStateStore.onLine("D/C11SmartContrl( 812): seat_fr_vent=1 seat_rl_heat=2");
        PollingMonitor.poll();
        assertEquals(3, CarSettingsBus.instance.getValue("seat_fr_vent"));
        assertEquals(2, CarSettingsBus.instance.getValue("seat_rl_heat"));

        click(d, "腰部", 0);
        assertEquals("腰部", lastSemantic(app).getString("nameValue"));
        // Picking 腰部 is expected to set seat 0's preset index to 3.
        assertEquals(3, SeatControl.currentPresetIndex(0));
        click(d, "关", 2); // 主驾 massage off
        assertEquals("CLOSE", lastSemantic(app).getString("operation"));
        // Massage off goes out as operation CLOSE and is stored as Boolean.FALSE, not as a level
        // number.
        assertEquals(Boolean.FALSE, CarSettingsBus.instance.getValue("seat_fl_massage"));
    }

    @Test
    public void badSeatIsRefusedAndNothingGoesOutWithoutTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // The count taken first lets the final check see only broadcasts that these refused calls
        // might add.
        int before = shadowOf(app).getBroadcastIntents().size();
        // Refused because the speech service is not registered yet in this test.
        assertFalse(SeatControl.sendSeatCommand(app, 2, false, 1));
        withSpeechService();
        // With the service registered, seat 7 here and seat -1 below are still refused.
        assertFalse(SeatControl.sendSeatCommand(app, 7, false, 2));
        assertFalse(SeatControl.applySeatLevel(app, -1, true, true));
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());
        // Voice "SEAT:s:vent|heat:l" (task actions) goes through the same command.
        new VoiceActionTask(0, "SEAT:3:heat:2").run();
        // Seat 3 with heat level 2 from the voice action lands on the seat_rr_heat key.
        assertEquals(2, CarSettingsBus.instance.getValue("seat_rr_heat"));
    }
}
