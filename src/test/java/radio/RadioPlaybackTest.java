/*
 * Exercises RadioState through CAR_CONTROL radio broadcasts and through the long-press station
 * picker of a DockState card, checking state codes, station names, the player and saved
 * preferences. Streams are registered with ShadowMediaPlayer as one-hour media that prepare in 100
 * ms, so every wait advances the main looper in steps long enough for preparing to finish. setUp
 * clears AdbDisplayHelper's static instance by reflection, drops both station lists and stops any
 * radio, as all of these otherwise carry over between tests. Two helpers walk a dialog's view tree
 * to find a row by its text and click it.
 */
package radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import perf.DockState;
import standin.StandInHttps;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Internet radio by CAR_CONTROL what=radio (play, next, stop; a failing stream is retried once) and by the radio card's station picker. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RadioPlaybackTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @org.junit.Before public void setUp() throws Exception {
        // the controller keeps the first application it was given, which an earlier test's is
        java.lang.reflect.Field f = AdbDisplayHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Both station lists are set to null so each test builds them again instead of reusing an
        // earlier test's.
        RadioStations.cache = RadioStations.stations = null;
        RadioState.current().stop();
    }

    /**
     * Sends one radio action, then for up to 300 rounds advances the looper 100 ms and sleeps 20
     * ms until the state code is wantState and, when station is given, the current channel has
     * that name; the asserts after the loop fail the test if it ran out. Codes seen in these
     * tests: 2 after play or next, 3 after stop, 1 after a first stream error, 4 after a second.
     */
    private void radio(String action, int wantState, String station) throws InterruptedException {
        ctx.sendBroadcast(new Intent("com.welrerio.CAR_CONTROL").putExtra("what", "radio").putExtra("action", action));
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the stream prepares in 100 ms
            RadioState r = RadioState.current();
            if (r.state == wantState && (station == null || station.equals(r.channel.name))) break;
            Thread.sleep(20);
        }
        assertEquals(wantState, RadioState.current().state);
        if (station != null) assertEquals(station, RadioState.current().channel.name);
    }

    @Test public void playNextStop() throws Exception {
        for (ChannelInfo c : RadioStations.BUILTIN) {
            // Each built-in URL becomes a 3 600 000 ms stream with a 100 ms prepare delay,
            // matching the 100 ms steps of the wait loop.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.url), new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        }

        radio("play", 2, "中国之声");
        assertTrue(shadowOf(RadioState.current().player).isReallyPlaying());

        radio("next", 2, "经济之声");
        // next moved to BUILTIN[1], and its URL is saved under last in the xp_radio preferences,
        // which is why the later play returns to that station.
        assertEquals(RadioStations.BUILTIN[1].url, ctx.getSharedPreferences("xp_radio", 0).getString("last", ""));

        radio("stop", 3, null);
        assertNull(RadioState.current().player);

        // played again, the last station; its stream dies twice: one reconnect, then the error state
        radio("play", 2, "经济之声");
        // The first server-died error leaves state 1 while one reconnect is tried; the second,
        // with extra -1004, ends in state 4 with both codes in the message and the player
        // released.
        shadowOf(RadioState.current().player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(1, RadioState.current().state);
        shadowOf(RadioState.current().player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, -1004);
        assertEquals(4, RadioState.current().state);
        assertEquals("播放失败(100/-1004)", RadioState.current().message);
        assertNull(RadioState.current().player);
    }

    /**
     * Depth-first search for the first view of the given class whose text equals text, or any such
     * view when text is null; the cast to TextView means text must only be given when kind is a
     * TextView class.
     */
    static View find(View v, Class<?> kind, String text) {
        if (kind.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), kind, text);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Taps a row or button of the dialog on top, after typing into its field when input is given. */
    static void dialog(String input, String tap) {
        // Only the latest dialog is searched, so each tap must follow the dialog it targets. Row
        // text is often drawn by a child of the clickable view, hence the climb through parents to
        // one with a click listener; a text that is not found, or no clickable ancestor, throws.
        View root = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        if (input != null) ((EditText) find(root, EditText.class, null)).setText(input);
        View v = find(root, TextView.class, tap);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void stationPickerTunesAddsAndUpdates() throws Exception {
        StandInHttps.start();
        // Only BUILTIN[2] gets media info, the station the picker taps first below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RadioStations.BUILTIN[2].url), new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // DockState(a, 0) serves as the radio card here; long-pressing it opens the station picker
        // dialog.
        DockState card = new DockState(a, 0);
        a.setContentView(card);

        card.performLongClick();
        dialog(null, "音乐之声");
        // 200 ms covers the 100 ms prepare delay, so the state has reached 2 by the assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, RadioState.current().state);
        assertEquals("音乐之声", RadioState.current().channel.name);

        card.performLongClick();
        dialog(null, "自定义电台…");
        dialog("radio.stand-in.test/mine.mp3", "下一步");
        dialog(null, "保存"); // the name offered is the host
        assertEquals("已添加", ShadowToast.getTextOfLatestToast());
        assertTrue(RadioStations.load(a).stream().anyMatch(c -> c.url.equals("http://radio.stand-in.test/mine.mp3")));

        card.performLongClick();
        dialog(null, "更新电台列表");
        // Polls up to 500 times, 20 ms of real sleep plus an idle of the looper each, so the
        // update can finish off the looper and its toast be posted.
        for (int i = 0; i < 500 && !"已更新 3 个台".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("已更新 3 个台", ShadowToast.getTextOfLatestToast());
        // the picker now offers the user's station and the directory's
        card.performLongClick();
        // A fresh long press builds a new picker; both the custom station's host and a directory
        // station must appear in it.
        View list = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(find(list, TextView.class, "radio.stand-in.test") != null);
        assertTrue(find(list, TextView.class, "轻音乐台") != null);
    }
}
