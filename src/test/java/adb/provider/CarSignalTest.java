package adb.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;

import android.os.Looper;
import android.view.ViewGroup;

import app.launcher.CarStateStore;
import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.ui.DesktopGridView;
import com.welrerio.launcher.ui.TireCardView;
import perf.CardHost;
import perf.AdbChannelStatus;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.CarLog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Car signal stream from the car log: doors, tyres (to the tyre card), motion. */
@RunWith(RobolectricTestRunner.class)
public class CarSignalTest {

    @Test
    public void carLogMovesDoorsAndTyresAndMotionClosesDoors() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // A car left moving by an earlier test in this JVM would have the watchdog close the doors again.
        CarStateStore.speedTime = 0L;
        CarStateStore.mileage = -1f;
        CarSignal.lastMoveTime = 0L;
        CarSignal.startWatchdog(c);
        // The watchdog's first tick finds the stream not ready yet and pulls it once; wait for the new one.
        CarLog.await(() -> CarSignal.lastFaultLogTime > 0);
        Thread.sleep(300);
        CarLog.await(() -> CarStateStore.linkProcess != null && CarStateStore.linkProcess.isAlive());
        Thread.sleep(500);
        CarLog.write("V/zza( 900): node_name=DoorFL state=1",
                "I/CarControl( 900): singleTirePress=150 index=2 temperature=28",
                "I/CarControl( 900): eventId=9128 value=1");
        CarLog.await(() -> CarSignal.doorStates[0] == 1 && CarSignal.doorStates[5] == 1 && AdbChannelStatus.tires[2].pressure > 0f);
        assertEquals(28f, AdbChannelStatus.tires[2].temperature, 0f);
        // The tyre card of the home screen's card strip shows it, flagged low.
        CardHost host = new CardHost(Robolectric.buildActivity(LauncherActivity.class).get(), new DesktopGridView(c, null));
        host.reload();
        shadowOf(Looper.getMainLooper()).idle();
        TireCardView tire = (TireCardView) ((ViewGroup) host.container.findViewWithTag("tire")).getChildAt(0);
        assertEquals(150f, tire.data.tires.get(2).pressure, 0f);
        assertTrue(tire.data.tires.get(2).alert);

        // A name-only node pairs with a text line that follows it; a bad tyre index is ignored.
        CarSignal.parseSignal("node_name=DoorRR");
        CarSignal.parseSignal("setTextContent text=打开");
        assertEquals(1, CarSignal.doorStates[3]);
        CarSignal.parseSignal("singleTirePress=240 index=7");
        assertEquals(-1f, AdbChannelStatus.tires[3].pressure, 0f);

        // Moving (fresh speed above 3) forces the open doors closed.
        CarStateStore.speed = 20f;
        CarStateStore.speedTime = SystemClock.elapsedRealtime();
        CarSignal.updateMotionState();
        assertTrue(CarSignal.moving);
        assertEquals(0, CarSignal.doorStates[0]);
        assertEquals(0, CarSignal.doorStates[5]);

        // Tyres silent for more than 90 s: the watchdog pulls both streams, which come back by themselves.
        Process link = CarStateStore.linkProcess;
        AdbChannelStatus.lastTireTime = SystemClock.elapsedRealtime() - 91_000L;
        CarSignal.lastFaultLogTime = 0L;
        CarSignal.checkSignalFault();
        CarLog.await(() -> !link.isAlive());
        CarLog.await(() -> CarStateStore.linkProcess != link && CarStateStore.linkProcess.isAlive());
    }
}
