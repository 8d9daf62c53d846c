/*
 * Exercises the Camera360 rules. Door signals parsed from XML strings can play a door voice, a
 * settings watcher undoes a car change to camera_overspeed, and a log watcher remembers the app in
 * front when the 360 camera starts and relaunches it when the camera finishes. Effects are seen
 * through the XpSpace log tag, Settings.Global and started-activity intents, and CarLog both
 * writes the lines the watcher reads and polls conditions.
 */
package app.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import adb.provider.CarSignal;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.CarLog;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** XP space rules (Camera360/CarCheck): door-open voice, any-speed 360, back from the 360 camera. */
@RunWith(RobolectricTestRunner.class)
public class Camera360Test {

    @Test
    public void doorOpenRulePlaysTheDoorVoiceOnlyWhileSwitchedOn() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Camera360 cam = new Camera360(c);
        Camera360.instance = cam;
        cam.init();
        File voice = File.createTempFile("door_open", ".mp3");
        CarCheck.prefs(c).edit().putString("door_voice_1", voice.getAbsolutePath()).commit();
        // Gives the shadow player a 100 ms media entry for the voice file, so preparing and
        // playing it can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(100, 0));

        // The rule is still off here. The door opens, 300 ms pass, and no log line may name the
        // voice file.
        CarSignal.parseSignal("xmlStr=<DoorFR>1</DoorFR>");
        Thread.sleep(300);
        assertFalse(ShadowLog.getLogsForTag("XpSpace").stream().anyMatch(l -> l.msg.contains(voice.getName())));

        CarCheck.set(c, "door_open_voice", true);
        // The door is closed first so the next 1 is a fresh opening.
        CarSignal.parseSignal("xmlStr=<DoorFR>0</DoorFR>");
        CarSignal.parseSignal("xmlStr=<DoorFR>1</DoorFR>");
        CarLog.await(() -> ShadowLog.getLogsForTag("XpSpace").stream().anyMatch(l -> l.msg.equals("播放 " + voice)));

        // enable_any_speed_360: the car setting it back is undone while the rule is on.
        CarCheck.set(c, "enable_any_speed_360", true);
        // The car writes 30 and notifies observers. After the looper idles, the rule has put the
        // value back to 0.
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
        // display_0_resume names the activity in front before the camera starts.
        Settings.Global.putString(c.getContentResolver(), "display_0_resume", "com.music/com.music.Main");
        Camera360 cam = new Camera360(c);
        cam.init();
        // Gives init's background work time to start before the first log line is written.
        Thread.sleep(1500);

        CarLog.write("I/ActivityTaskManager( 1): START u0 {cmp=com.leapmotor.cameraaround/.MainActivity}");
        CarLog.await(() -> cam.cameraOn);
        assertEquals("com.music", cam.returnPackage);
        // The camera is in front when it finishes, and the remembered package is the one to return
        // to.
        Settings.Global.putString(c.getContentResolver(), "display_0_resume", "com.leapmotor.cameraaround/.MainActivity");
        CarLog.write("I/ActivityTaskManager( 1): finish com.leapmotor.cameraaround");
        CarLog.await(() -> !cam.cameraOn);
        // Idling 400 ms of looper time lets a delayed return launch run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent back = shadowOf((Application) c).getNextStartedActivity();
        // Skips other started activities until the one for com.music.
        while (back != null && !"com.music".equals(back.getComponent().getPackageName())) {
            back = shadowOf((Application) c).getNextStartedActivity();
        }
        assertEquals(music, back.getComponent());
    }
}
