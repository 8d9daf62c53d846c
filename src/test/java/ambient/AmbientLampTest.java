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
import audio.AudioEffectsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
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

    @Test
    public void musicLightShowFollowsTheSpectrumAndFollowThemeTurnsTheLampOffWhenLight() {
        Application app = RuntimeEnvironment.getApplication();
        // The boot's ticker (StartupTask 8) is held still; the ticks below are its PolicyTask 10 run by hand.
        AmbientSync.start(app);
        AmbientSync.instance.tickFuture.cancel(false);
        AmbientSync sync = new AmbientSync(app);
        AudioEffectsManager aem = AudioEffectsManager.getInstance();
        int themeMode = ThemeColors.themeMode;
        try {
            ThemeColors.themeMode = 2;
            MediaRepository.getInstance(app).track.isPlaying = true;
            aem.visualizer = new Visualizer(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // colour writes are 200 ms apart at most
            aem.lastCapture = SystemClock.uptimeMillis();
            Arrays.fill(aem.bands, 1f);
            aem.timestamp = 7; // a fresh beat
            sync.tick.run();
            assertEquals("1", Settings.Global.getString(app.getContentResolver(), "strCar1800"));
            assertEquals("0", Settings.Global.getString(app.getContentResolver(), "strCar8867")); // loud beat: red

            AmbientLamp.getPrefs(app).edit().putInt("mode", 1).commit();
            ThemeColors.themeMode = 1; // light theme
            sync.tick.run();
            assertEquals(2, Settings.Global.getInt(app.getContentResolver(), "strCar1800", 0));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(0, sent.get(sent.size() - 1).getIntExtra("value", -1));
        } finally {
            ThemeColors.themeMode = themeMode;
            MediaRepository.getInstance(app).track.isPlaying = false;
            aem.visualizer = null;
        }
    }
}
