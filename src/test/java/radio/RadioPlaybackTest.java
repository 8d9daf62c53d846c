package radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Internet radio by CAR_CONTROL what=radio: play, next station, stop; a failing stream is retried once. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlaybackTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private void radio(String action, int wantState, String station) throws InterruptedException {
        ctx.sendBroadcast(new Intent("com.welrerio.CAR_CONTROL").putExtra("what", "radio").putExtra("action", action));
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the stream prepares in 100 ms
            RadioState r = RadioState.current();
            if (r.state == wantState && (station == null || station.equals(r.channel.name))) break;
            Thread.sleep(20);
        }
        assertEquals(wantState, RadioState.current().state);
        if (station != null) assertEquals(station, RadioState.current().channel.name);
    }

    @Test public void playNextStop() throws Exception {
        RadioStations.cache = RadioStations.stations = null;
        RadioState.current().stop();
        for (ChannelInfo c : RadioStations.BUILTIN) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.url), new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        }

        radio("play", 2, "中国之声");
        assertTrue(shadowOf(RadioState.current().player).isReallyPlaying());

        radio("next", 2, "经济之声");
        assertEquals(RadioStations.BUILTIN[1].url, ctx.getSharedPreferences("xp_radio", 0).getString("last", ""));

        radio("stop", 3, null);
        assertNull(RadioState.current().player);

        // played again, the last station; its stream dies twice: one reconnect, then the error state
        radio("play", 2, "经济之声");
        shadowOf(RadioState.current().player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(1, RadioState.current().state);
        shadowOf(RadioState.current().player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, -1004);
        assertEquals(4, RadioState.current().state);
        assertEquals("播放失败(100/-1004)", RadioState.current().message);
        assertNull(RadioState.current().player);
    }
}
