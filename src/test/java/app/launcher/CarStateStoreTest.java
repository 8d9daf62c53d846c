/*
 * Checks CarStateStore, which reads two log streams held in streamProcess and linkProcess. It
 * parses speed, mileage, charge and percentage lines into static fields, hands matching raw lines
 * to signalListeners, and starts a new process when one dies. Lines are fed with CarLog.write and
 * awaited with CarLog.await. The second test scales the SOC system property, sees it reach getSoc
 * and the home screen's range card, and checks the number parsing of readSocProperty and
 * parseValue.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.ui.DesktopGridView;
import com.welrerio.launcher.ui.RangeCardView;
import perf.CardHost;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.CarLog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.concurrent.CopyOnWriteArrayList;

/** The car log streams, fed by the logcat stand-in (stubs/bin/logcat) from XP_CAR_LOG. */
@RunWith(RobolectricTestRunner.class)
public class CarStateStoreTest {

    @Test
    public void streamsFeedSpeedMileageSocAndListenersAndComeBackAfterBeingKilled() throws Exception {
        CopyOnWriteArrayList<String> seen = new CopyOnWriteArrayList<>();
        // The listener is registered before start, so lines from the first stream reads are not
        // missed.
        CarStateStore.signalListeners.add(seen::add);
        CarStateStore.start(RuntimeEnvironment.getApplication());
        // Waits until both processes exist. The sleep that follows gives them time to begin
        // reading before lines are written.
        CarLog.await(() -> CarStateStore.streamProcess != null && CarStateStore.linkProcess != null);
        Thread.sleep(500);

        // The booted app's watchdog may pull a stream that has not shown a line yet (CarSignal.checkSignalFault);
        // lines written while it is being pulled again are missed, so they are written until both streams saw them.
        for (int i = 0; i < 15 && !(seen.contains("V/C11CarXml( 812): setTextContent name=figure text=80%")
                && seen.contains("V/CarControl( 900): singleTirePress=236 index=1 temperature=31")); i++) {
            // The whole batch is written again each round, up to 15 rounds 700 ms apart, until
            // both marker lines have reached the listener. The last line has a tag that must be
            // filtered out.
            CarLog.write("V/VehicleDataHandler( 812): vehicleSpeed=42.5 gear=D",
                    "I/SomeIPMileageDatasource( 812): totalMileage=1234.56",
                    "D/C11CarSomeIp( 812): eventId=3160 value=81",
                    "V/C11CarXml( 812): setTextContent name=figure text=80%",
                    "V/CarControl( 900): singleTirePress=236 index=1 temperature=31",
                    "D/Unrelated( 1): speed=99");
            Thread.sleep(700);
        }
        // Five of the six lines are expected at least; the unrelated one is excluded.
        CarLog.await(() -> seen.size() >= 5);
        // The values come from these lines: vehicleSpeed=42.5 gives 42.5, totalMileage gives
        // 1234.56, eventId 3160 with value=81 gives the charge 81, and "text=80%" gives xmlPercent
        // 80.
        assertEquals(42.5f, CarStateStore.speed, 0.01f);
        assertTrue(CarStateStore.speedTime > 0);
        assertEquals(1234.56f, CarStateStore.mileage, 0.01f);
        assertEquals(81f, CarStateStore.socPercent, 0.01f);
        assertEquals(80f, CarStateStore.xmlPercent, 0.01f);
        assertTrue(CarStateStore.streamReady);
        assertTrue(seen.contains("V/CarControl( 900): singleTirePress=236 index=1 temperature=31"));
        // The unrelated line carries "speed=99" but is dropped by its tag, so it never reaches a
        // listener.
        assertTrue(seen.stream().noneMatch(l -> l.contains("Unrelated")));

        // A stream killed as silent (CarSignal.checkSignalFault) is pulled again by its own loop.
        Process old = CarStateStore.linkProcess;
        // Killing the process must make the stream's loop start a new one. The DoorFL line then
        // arrives through that new process.
        old.destroy();
        CarLog.await(() -> CarStateStore.linkProcess != old);
        Thread.sleep(500);
        CarLog.write("V/zza( 900): node_name=DoorFL state=1");
        CarLog.await(() -> seen.contains("V/zza( 900): node_name=DoorFL state=1"));
        assertNotSame(old, CarStateStore.linkProcess);
    }

    @Test
    public void socPropertyIsScaledAndTheNewestSourceWins() {
        ShadowSystemProperties.override("persist.sys.lp.config.SOCValue", "8550");
        // "8550" is divided by 100, giving 85.5.
        assertEquals(85.5f, CarStateStore.readSocProperty(), 0.001f);
        CarStateStore.refreshCarState();
        // refreshCarState marks the values as a static snapshot and makes the property value the
        // one getSoc returns.
        assertTrue(CarStateStore.staticSnapshot);
        assertEquals(85.5f, CarStateStore.getSoc(), 0.001f);
        // The range card of the home screen's card strip shows it.
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).get();
        CardHost host = new CardHost(a, new DesktopGridView(a, null));
        host.reload();
        shadowOf(Looper.getMainLooper()).idle();
        // The range card is the first child of the container tagged "range"; its data carries the
        // same 85.5.
        RangeCardView range = (RangeCardView) ((ViewGroup) host.container.findViewWithTag("range")).getChildAt(0);
        assertEquals(85.5f, range.data.batteryPercent, 0.001f);

        ShadowSystemProperties.override("persist.sys.lp.config.SOCValue", "abc");
        // A non-numeric property returns -1.
        assertEquals(-1f, CarStateStore.readSocProperty(), 0f);
        // parseValue returns -1 when there is no number and otherwise takes the number out of
        // surrounding text, so "约12.5%" gives 12.5.
        assertEquals(-1f, CarStateStore.parseValue("无"), 0f);
        assertEquals(12.5f, CarStateStore.parseValue("约12.5%"), 0f);
    }
}
