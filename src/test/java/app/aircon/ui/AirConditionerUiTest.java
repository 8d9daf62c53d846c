/*
 * Tests the air-conditioning controls: the settings dialog opened by AirConditionerUi, and the
 * aircon and ac cards on the home screen's card strip. Buttons and card hotspots either broadcast
 * an intent with a "type" and "state", or write strCar keys in Settings.Global and values in
 * CarSettingsBus. Temperature keys hold twice the degrees, so "44" reads as 22℃. Dialog views are
 * found by their text in the decor view tree. Cards get an exact size, layout and one draw before
 * synthetic taps land on their rectangles.
 */
package app.aircon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import adb.provider.CarSettingsBus;
import app.voice.VoiceCommandRouter;
import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.ui.AcCardView;
import com.welrerio.launcher.ui.DesktopGridView;
import perf.CardHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The "空调设置" dialog: its buttons reach the car (no speech service: the mirror path for the rest). */
@RunWith(RobolectricTestRunner.class)
public class AirConditionerUiTest {

    /**
     * A depth-first walk adds, in tree order, each TextView whose text equals the given string, so
     * repeated labels such as the two "−" buttons keep a stable index.
     */
    private static void collect(View v, String text, List<TextView> out) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
        }
    }

    private static TextView find(Dialog d, String text, int nth) {
        List<TextView> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), text, out);
        // With fewer than nth + 1 matches this throws IndexOutOfBoundsException, which fails the
        // test.
        return out.get(nth);
    }

    @Test
    public void dialogButtonsWriteTheCarKeys() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver cr = a.getContentResolver();
        // Both zones start at 44, which is 22℃.
        Settings.Global.putString(cr, "strCar1409", "44");
        Settings.Global.putString(cr, "strCar1410", "44");
        AirConditionerUi.showSettingsDialog(a);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(find(d, "空调设置", 0));
        assertEquals("22℃", find(d, "22℃", 0).getText().toString());

        // The first "+" belongs to the driver zone.
        find(d, "+", 0).performClick();
        // The driver temperature goes out as the car property (doubled); the car mirrors it back.
        List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
        Intent prop = sent.get(sent.size() - 1);
        assertEquals("MainTemp", prop.getStringExtra("type"));
        // Worked example: 22 + 1 = 23℃, sent as 23 × 2 = 46.
        assertEquals(46, prop.getIntExtra("state", -1));
        // Index 1 is the second "−" in the tree, the passenger zone.
        find(d, "−", 1).performClick();
        // the driver step carried the passenger to 23 (setDriverTemp follows once dual zone), so − gives 22
        assertEquals("44", Settings.Global.getString(cr, "strCar1410"));
        // The fan level button "3" writes that level to strCarAirWind.
        find(d, "3", 0).performClick();
        assertEquals("3", Settings.Global.getString(cr, "strCarAirWind"));
        find(d, "内循环", 0).performClick();
        sent = shadowOf(a.getApplication()).getBroadcastIntents();
        assertEquals("CarAirInner", sent.get(sent.size() - 1).getStringExtra("type"));
        // Inner circulation broadcasts state 2 while the bus records 1.
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra("state", -1));
        assertEquals(1, CarSettingsBus.instance.getValue("ac_inner"));
        find(d, "制冷", 0).performClick();
        // The mode button stores ac_mode 1 in the bus.
        assertEquals(1, CarSettingsBus.instance.getValue("ac_mode"));
        // Left alone for 5 s, the dialog closes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(d.isShowing());
    }

    private static View card(CardHost host, String id) {
        View v = ((ViewGroup) host.container.findViewWithTag(id)).getChildAt(0);
        // Exact 600×300 measure specs, a matching layout and a draw into a bitmap give the card a
        // size and one drawn frame before its rectangles are used.
        v.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 600, 300);
        v.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)));
        return v;
    }

    private static void tap(View v, RectF r) {
        // A DOWN then an UP at the rectangle's centre, both at time 0, act as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
    }

    @Test
    public void cardsShowTheCarKeysAndTheirHotspotsReachTheCar() {
        // The activity is only created, not set up. The card host just needs it as an owner.
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).get();
        ContentResolver cr = a.getContentResolver();
        Settings.Global.putString(cr, "strCarAirSwitch", "1");
        Settings.Global.putString(cr, "strCar1409", "44");
        // The home screen's card strip, as LauncherActivity builds it behind the licence gate.
        CardHost host = new CardHost(a, new DesktopGridView(a, null));
        host.reload();
        shadowOf(Looper.getMainLooper()).idle();

        AirConView air = (AirConView) card(host, "aircon");
        // strCarAirSwitch "1" reads as on, and 44 reads as 22℃ on the next line.
        assertTrue(air.state.on);
        assertEquals(22, air.state.temp);
        tap(air, air.powerRect);
        List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
        assertEquals("AirSwitch", sent.get(sent.size() - 1).getStringExtra("type"));
        assertEquals(1, sent.get(sent.size() - 1).getIntExtra("state", -1));
        tap(air, air.fanRect);
        // The fan hotspot opens the same settings dialog as the first test.
        assertNotNull(find(ShadowDialog.getLatestDialog(), "空调设置", 0));

        AcCardView ac = (AcCardView) card(host, "ac");
        assertEquals(22, ac.state.value);
        tap(ac, ac.modeRect);
        // The mode hotspot writes strCarAirStatus = 1.
        assertEquals("1", Settings.Global.getString(cr, "strCarAirStatus"));
        tap(ac, ac.tempUpRect);
        // Temperature up from 22℃ writes 23 × 2 = 46.
        assertEquals("46", Settings.Global.getString(cr, "strCar1409"));

        // Front defrost from the desktop's defrost badge, rear defrost by voice.
        a.toggleFrontDefrost();
        sent = shadowOf(a.getApplication()).getBroadcastIntents();
        assertEquals("FrontDefrost", sent.get(sent.size() - 1).getStringExtra("type"));
        assertEquals(1, sent.get(sent.size() - 1).getIntExtra("state", -1));
        // Voice rear defrost writes strCarRearDefrost = 1, where the front defrost above went out
        // as a broadcast.
        assertEquals("已下发：后除霜", VoiceCommandRouter.processVoiceText(a, "打开后除霜"));
        assertEquals("1", Settings.Global.getString(cr, "strCarRearDefrost"));
    }
}
