/*
 * Checks PassengerLyricOverlay on a second Robolectric display: a CAR_CONTROL broadcast opens or
 * closes it, and the tests read its static views and preferences to see the display it landed on,
 * the title, the loaded lyric lines, the current line and the remembered window type. The two
 * display tests add display 1, start a playing media session and refresh MediaRepository's active
 * session before switching the window on. Because the overlay's views and the repository live in
 * statics, setUp hides any window and builds a new repository, and the after-hook hides the window
 * again, so no test sees another's state.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.os.Looper;

import albumart.MediaRepository;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;

import standin.StandInHttps;
import standin.StandInPlayer;

/** The passenger-screen lyric window on display 1, switched by the setting and by CAR_CONTROL what=passlyric. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PassengerLyricOverlayTest {
    private Context ctx;

    @BeforeClass public static void sites() throws Exception {
        StandInHttps.start();
    }

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // the spinning disc asks for every frame: frames come as the clock moves, not at once
        ShadowChoreographer.setPaused(true);
        // Closes a window an earlier test may have left, since sRoot and the other views are
        // static and outlive a test.
        PassengerLyricOverlay.hide("test");
        MediaRepository.instance = new MediaRepository(ctx); // made at once, so a boot thread can't make it meanwhile
        ShadowSettings.setCanDrawOverlays(true);
    }

    @org.junit.After public void off() {
        PassengerLyricOverlay.hide("test end");
    }

    /**
     * Sends the on/off broadcast and runs one 16 ms frame of the main looper, so the receiver and
     * the window change it starts have run before the caller asserts.
     */
    private void passlyric(String on) {
        ctx.sendBroadcast(new Intent("com.welrerio.CAR_CONTROL").putExtra("what", "passlyric").putExtra("on", on));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test public void wholeLyricOnThePassengerScreenFollowsThePlayer() throws Exception {
        // addDisplay returns the new display's id; asserting 1 makes sure the display the overlay
        // is meant for exists, sized 1280x480 dp by the qualifier string.
        assertEquals(1, ShadowDisplayManager.addDisplay("w1280dp-h480dp"));
        new StandInPlayer(ctx, "com.music.app", "海边的风|林小舟|200000").setState(PlaybackState.STATE_PLAYING, 20_000);
        MediaRepository.getInstance(ctx).refreshActiveSession();

        passlyric("1");
        assertTrue(PassengerLyricOverlay.sRoot.isAttachedToWindow());
        assertEquals(1, PassengerLyricOverlay.sRoot.getContext().getDisplay().getDisplayId());
        assertEquals("海边的风", PassengerLyricOverlay.sTitle.getText().toString());
        // Polls up to 200 times with 50 ms of real sleep and one 16 ms frame each, so both work on
        // other threads and work posted to the looper can advance until six lyric lines are
        // loaded.
        for (int i = 0; i < 200 && PassengerLyricOverlay.sLyrics.size() < 6; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); // one frame
        }
        assertEquals(6, PassengerLyricOverlay.sLyricView.lines.size());
        // Advancing the looper clock a further 1.3 s moves the current line on to the one asserted
        // next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("浪花把脚印轻轻抹平", PassengerLyricOverlay.sCurrentLine);
        // the window type that showed is remembered
        assertEquals(2038, PassengerLyricOverlay.getPrefs(ctx).getInt("win_type", 0));

        // Turning off both drops sRoot to null and stores lyric_on as false, so the off state is
        // persisted rather than only the window closed.
        passlyric("0");
        assertNull(PassengerLyricOverlay.sRoot);
        assertEquals(false, PassengerLyricOverlay.getPrefs(ctx).getBoolean("lyric_on", true));
    }

    /** Waits for the overlay's cover (a lookup on the xp-albumart thread, handed over on the main looper). */
    private static boolean cover() throws InterruptedException {
        // Gives up after 200 rounds, about 10 s of wall time, and then returns false so the
        // caller's assert fails.
        for (int i = 0; i < 200 && PassengerLyricOverlay.sAlbumArt.albumArt == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        return PassengerLyricOverlay.sAlbumArt.albumArt != null;
    }

    @Test public void coverComesBackAfterOffAndOn() throws Exception {
        assertEquals(1, ShadowDisplayManager.addDisplay("w1280dp-h480dp"));
        new StandInPlayer(ctx, "com.music.app", "海边的风|林小舟|200000").setState(PlaybackState.STATE_PLAYING, 20_000);
        MediaRepository.getInstance(ctx).refreshActiveSession();
        passlyric("1");
        assertTrue(cover());
        // Off then on builds a new window, so cover() checks a fresh sAlbumArt view rather than
        // the one already filled.
        passlyric("0");
        passlyric("1");
        // a new window: this time the cover comes from the album-art cache file
        assertTrue(cover());
    }

    @Test public void noPassengerScreenNoWindow() {
        // No display is added in this test, so display 1 does not exist; the request must leave
        // sRoot null and the status text must say so.
        passlyric("on");
        assertNull(PassengerLyricOverlay.sRoot);
        assertEquals("没检测到副驾屏（display 1）", PassengerLyricOverlay.getStatusText(ctx));
    }
}
