/*
 * Drives the ambient lamp through voice commands and through AmbientSync's tick, checking the car
 * keys in Settings.Global and the setlamp broadcast. strCar1800 holds on (1) or off (2), and
 * strCar8867 holds the colour index. AmbientLamp's preferences keep the manual colour and the
 * mode. The tick reads static state: the theme mode, whether the current track is playing, and
 * AudioEffectsManager's capture and bands. The second test therefore sets these by hand and
 * restores them in finally.
 */
package ambient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import albumart.MediaRepository;
import app.launcher.ThemeColors;
import app.voice.VoiceCommandRouter;
import audio.AudioEffectsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Ambient lamp: on/off and colour by voice, music light show and follow-theme, through the car keys and the setlamp broadcast. */
@RunWith(RobolectricTestRunner.class)
public class AmbientLampTest {

    @Test
    public void lampOnOffAndColourByVoiceLandInTheCarKeys() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Turning on writes strCar1800 = 1, sets colour "3" and broadcasts setlamp with value 1.
        assertEquals("已下发：开氛围灯", VoiceCommandRouter.processVoiceText(app, "打开氛围灯"));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "strCar1800"));
        assertEquals("3", Settings.Global.getString(app.getContentResolver(), "strCar8867"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.leapmotor.carcontrol.setlamp", last.getAction());
        assertEquals(1, last.getIntExtra("value", -1));
        assertTrue(AmbientLamp.isAmbientOn(app));

        assertEquals("已下发：氛围灯蓝色", VoiceCommandRouter.processVoiceText(app, "氛围灯换成天蓝色"));
        // The sky-blue request is stored as colour index 10.
        assertEquals(10, Settings.Global.getInt(app.getContentResolver(), "strCar8867"));
        // An unsupported colour name returns false.
        assertFalse(AmbientLamp.setManualColor(app, "粉"));

        assertEquals("已下发：关氛围灯", VoiceCommandRouter.processVoiceText(app, "关闭氛围灯"));
        assertEquals(2, Settings.Global.getInt(app.getContentResolver(), "strCar1800"));
        assertFalse(AmbientLamp.isAmbientOn(app));
        // Turning off also resets manual_color to -1.
        assertEquals(-1, AmbientLamp.getPrefs(app).getInt("manual_color", 0));
    }

    @Test
    public void musicLightShowFollowsTheSpectrumAndFollowThemeTurnsTheLampOffWhenLight() {
        Application app = RuntimeEnvironment.getApplication();
        // The boot's ticker (StartupTask 8) is held still; the ticks below are its PolicyTask 10 run by hand.
        AmbientSync.start(app);
        // cancel(false) stops later scheduled ticks without interrupting one in progress, so only
        // the hand-run ticks below write the keys.
        AmbientSync.instance.tickFuture.cancel(false);
        // A separate instance whose tick runnable is called directly.
        AmbientSync sync = new AmbientSync(app);
        AudioEffectsManager aem = AudioEffectsManager.getInstance();
        int themeMode = ThemeColors.themeMode;
        try {
            ThemeColors.themeMode = 2;
            MediaRepository.getInstance(app).track.isPlaying = true;
            // A non-null visualizer lets the tick treat spectrum capture as available.
            aem.visualizer = new Visualizer(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // colour writes are 200 ms apart at most
            // Setting lastCapture to now marks the spectrum as current, and every band at 1 is the
            // loudest possible reading.
            aem.lastCapture = SystemClock.uptimeMillis();
            Arrays.fill(aem.bands, 1f);
            aem.timestamp = 7; // a fresh beat
            sync.tick.run();
            assertEquals("1", Settings.Global.getString(app.getContentResolver(), "strCar1800"));
            assertEquals("0", Settings.Global.getString(app.getContentResolver(), "strCar8867")); // loud beat: red

            // commit writes synchronously, so the next tick already reads mode 1.
            AmbientLamp.getPrefs(app).edit().putInt("mode", 1).commit();
            ThemeColors.themeMode = 1; // light theme
            sync.tick.run();
            // Mode 1 with the light theme is expected to switch the lamp off (2) and broadcast
            // setlamp value 0.
            assertEquals(2, Settings.Global.getInt(app.getContentResolver(), "strCar1800", 0));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(0, sent.get(sent.size() - 1).getIntExtra("value", -1));
        } finally {
            // The statics are restored so that later tests in the same JVM see their usual values.
            ThemeColors.themeMode = themeMode;
            MediaRepository.getInstance(app).track.isPlaying = false;
            aem.visualizer = null;
        }
    }
}
