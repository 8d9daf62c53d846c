package adb.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.provider.Settings;

import android.os.Looper;
import android.view.ViewGroup;

import app.launcher.CarStateStore;
import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.ui.DesktopGridView;
import com.welrerio.launcher.ui.TireCardView;
import perf.CardHost;
import app.toast.Camera360;
import app.toast.CarCheck;
import perf.AdbChannelStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

/** Car signal stream (doors, tyres, motion) and the XP space rules it fires. */
@RunWith(RobolectricTestRunner.class)
public class CarSignalTest {

    private static void carLog(String... lines) throws Exception {
        try (FileWriter w = new FileWriter(System.getenv("XP_CAR_LOG"), true)) {
            for (String l : lines) w.write(l + "\n");
        }
    }

    private static void await(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(cond.getAsBoolean());
    }

    @Test
    public void carLogMovesDoorsAndTyresAndMotionClosesDoors() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        CarSignal.startWatchdog(c);
        // The watchdog's first tick finds the stream not ready yet and pulls it once; wait for the new one.
        await(() -> CarSignal.lastFaultLogTime > 0);
        Thread.sleep(300);
        await(() -> CarStateStore.linkProcess != null && CarStateStore.linkProcess.isAlive());
        Thread.sleep(500);
        carLog("V/zza( 900): node_name=DoorFL state=1",
                "I/CarControl( 900): singleTirePress=150 index=2 temperature=28",
                "I/CarControl( 900): eventId=9128 value=1");
        await(() -> CarSignal.doorStates[0] == 1 && CarSignal.doorStates[5] == 1 && AdbChannelStatus.tires[2].pressure > 0f);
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
    }

    @Test
    public void doorOpenRulePlaysTheDoorVoiceOnlyWhileSwitchedOn() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Camera360 cam = new Camera360(c);
        Camera360.instance = cam;
        cam.init();
        File voice = File.createTempFile("door_open", ".mp3");
        CarCheck.prefs(c).edit().putString("door_voice_1", voice.getAbsolutePath()).commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(100, 0));

        CarSignal.parseSignal("xmlStr=<DoorFR>1</DoorFR>");
        Thread.sleep(300);
        assertFalse(ShadowLog.getLogsForTag("XpSpace").stream().anyMatch(l -> l.msg.contains(voice.getName())));

        CarCheck.set(c, "door_open_voice", true);
        CarSignal.parseSignal("xmlStr=<DoorFR>0</DoorFR>");
        CarSignal.parseSignal("xmlStr=<DoorFR>1</DoorFR>");
        await(() -> ShadowLog.getLogsForTag("XpSpace").stream().anyMatch(l -> l.msg.equals("播放 " + voice)));

        // enable_any_speed_360: the car setting it back is undone while the rule is on.
        CarCheck.set(c, "enable_any_speed_360", true);
        Settings.Global.putString(c.getContentResolver(), "camera_overspeed", "30");
        c.getContentResolver().notifyChange(Settings.Global.getUriFor("camera_overspeed"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", Settings.Global.getString(c.getContentResolver(), "camera_overspeed"));
    }

    @Test
    public void the360LogRemembersTheAppInFrontAndReturnsToItWhenThe360Closes() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ComponentName music = new ComponentName("com.music", "com.music.Main");
        shadowOf(c.getPackageManager()).addActivityIfNotPresent(music);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(c.getPackageManager()).addIntentFilterForActivity(music, launcher);
        Settings.Global.putString(c.getContentResolver(), "display_0_resume", "com.music/com.music.Main");
        Camera360 cam = new Camera360(c);
        cam.init();
        Thread.sleep(1500);

        carLog("I/ActivityTaskManager( 1): START u0 {cmp=com.leapmotor.cameraaround/.MainActivity}");
        await(() -> cam.cameraOn);
        assertEquals("com.music", cam.returnPackage);
        Settings.Global.putString(c.getContentResolver(), "display_0_resume", "com.leapmotor.cameraaround/.MainActivity");
        carLog("I/ActivityTaskManager( 1): finish com.leapmotor.cameraaround");
        await(() -> !cam.cameraOn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent back = shadowOf((android.app.Application) c).getNextStartedActivity();
        while (back != null && !"com.music".equals(back.getComponent().getPackageName())) {
            back = shadowOf((android.app.Application) c).getNextStartedActivity();
        }
        assertEquals(music, back.getComponent());
    }
}
