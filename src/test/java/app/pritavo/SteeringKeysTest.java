package app.pritavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.provider.Settings;

import com.welrerio.launcher.system.KeyControlService;
import com.welrerio.launcher.system.SteeringBroadcastReceiver;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInPlayer;

/** Steering-wheel keys: the car's broadcasts and its log lines become transport actions on the taken-over player. */
@RunWith(RobolectricTestRunner.class)
public class SteeringKeysTest {
    private Context ctx;
    private StandInPlayer player;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        MediaKeyReceiver.sRegistered = false;
        SteeringBroadcastReceiver.registered = false;
        AntiOverrideGuard.pinnedSession = null;
        // the clock starts again with each test, the process-wide dedupe windows don't
        AntiOverrideGuard.lastCommand = MediaKeyReceiver.sLastCmd = SteeringBroadcastReceiver.lastKey = null;
        player = new StandInPlayer(ctx, "com.music.app", "A|x|100000", "B|x|100000", "C|x|100000")
                .setState(PlaybackState.STATE_PLAYING, 1000);
        KeyHelper.getPrefs(ctx).edit().putStringSet("takeover_pkgs", Set.of("com.music.app")).commit();
    }

    private void wheel(String value) {
        ctx.sendBroadcast(new Intent("car.hmi.music.BROADCAST").putExtra("keyEventType", "steeringWheel").putExtra("value", value));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test public void wheelBroadcastsReachThePlayerOncePerPress() {
        // both receivers are registered, as when the home screen and the key service both run
        MediaKeyReceiver.registerReceiverOnce((android.content.ContextWrapper) ctx);
        Robolectric.setupService(KeyControlService.class).onServiceConnected();

        wheel("2");
        wheel("3");
        assertEquals(List.of("next", "pause"), player.calls);

        // an app not taken over keeps the car's own handling, unless the route is pinned to the launcher (13)
        KeyHelper.getPrefs(ctx).edit().putStringSet("takeover_pkgs", Set.of()).commit();
        wheel("1");
        assertEquals(2, player.calls.size());
        Settings.Global.putInt(ctx.getContentResolver(), "LAST_PLAY_MEDIA_TYPE", 13);
        wheel("1");
        assertEquals("previous", player.calls.get(2));

        // the steering switch off: nothing is sent
        KeyHelper.getPrefs(ctx).edit().putBoolean("enabled", false).commit();
        wheel("2");
        assertEquals(3, player.calls.size());

        // a media button broadcast reaches the inert receiver only
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("XpMediaKey").stream().anyMatch(l -> l.msg.contains("ACTION_MEDIA_BUTTON")));
        assertEquals(3, player.calls.size());
    }

    @Test public void keyServiceAloneSendsPlayPauseUnlessTheCarAlreadyDid() {
        // only the key service's receiver: play/pause waits 600 ms for the car's own switch
        Robolectric.setupService(KeyControlService.class).onServiceConnected();
        wheel("3");
        assertEquals(List.of("pause"), player.calls);
        ctx.sendBroadcast(new Intent("car.hmi.music.BROADCAST").putExtra("keyEventType", "steeringWheel").putExtra("value", "3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        player.setState(PlaybackState.STATE_PLAYING, 2000); // the car's native path resumed it meanwhile
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("pause"), player.calls);
    }

    @Test public void logcatFallbackSendsWhatNoBroadcastDid() throws Exception {
        MediaKeyReceiver.registerReceiverOnce((android.content.ContextWrapper) ctx);
        wheel("2");
        long now = System.currentTimeMillis();
        SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT);
        try (FileWriter w = new FileWriter(System.getenv("XP_CAR_LOG"), true)) {
            // the same press, logged by the car: already sent by the broadcast
            w.write(f.format(new Date(now)) + "  812  830 I MediaTlog - CtrlService: wheelService music : 2\n");
            // a press whose broadcast never came
            w.write(f.format(new Date(now + 1500)) + "  812  830 I MediaTlog - CtrlService: wheelService music : 1\n");
        }
        WheelLogcatScanner.scanLogcat(ctx);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("next", "previous"), player.calls);
    }
}
