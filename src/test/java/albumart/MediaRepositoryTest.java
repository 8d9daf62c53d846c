/*
 * Checks how MediaRepository follows other apps' media sessions, played here by StandInPlayer.
 * refreshActiveSession chooses a session, turns its metadata and playback state into the TrackInfo
 * in repo.track, notifies listeners, and records the package in xp_last_playback. next and
 * togglePlay send transport commands to that session. When the player reports no position,
 * playback time is counted from Robolectric's clock, and a track with no title is named from its
 * file path.
 */
package albumart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.session.PlaybackState;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandInPlayer;

/** Track following: another app's media session becomes the current TrackInfo. */
@RunWith(RobolectricTestRunner.class)
public class MediaRepositoryTest {
    private Context ctx;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        MediaRepository.instance = new MediaRepository(ctx); // made at once, so a boot thread can't make it meanwhile
        // offsetMs is static, so each test resets it to 0.
        MediaRepository.offsetMs = 0;
    }

    @Test public void playingSessionBecomesTrackAndTransportActsOnIt() {
        new StandInPlayer(ctx, "com.other.paused", "Old|Someone|100000").setState(PlaybackState.STATE_PAUSED, 5000);
        // This navigation session is playing too, and the paused one is older, yet the assertions
        // expect the music session to be chosen.
        new StandInPlayer(ctx, "com.autonavi.minimap", "导航||").setState(PlaybackState.STATE_PLAYING, 1000);
        // Metadata strings read title|artist|duration, with an optional file path as a fourth
        // field. The second track is the one next moves to.
        StandInPlayer music = new StandInPlayer(ctx, "com.music.app", "晴天|周杰伦|269000", "稻香|周杰伦|223000")
                .setState(PlaybackState.STATE_PLAYING, 42_000);
        MediaRepository repo = MediaRepository.getInstance(ctx);
        List<TrackInfo> seen = new ArrayList<>();
        repo.addListener(seen::add);

        repo.refreshActiveSession();
        // Idling the main looper delivers listener callbacks posted there.
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo t = repo.track;
        assertEquals("com.music.app", t.packageName);
        assertEquals("晴天", t.title);
        assertEquals("周杰伦", t.artist);
        assertEquals(269_000, t.duration);
        assertTrue(t.isPlaying);
        // the booted app's own poller may publish the same snapshot again
        assertEquals("晴天", seen.get(seen.size() - 1).title);
        assertEquals("com.music.app", repo.appContext.getSharedPreferences("xp_last_playback", 0).getString("pkg", ""));

        repo.next();
        shadowOf(Looper.getMainLooper()).idle();
        // The session received next and moved to its second track, so a new refresh reads the new
        // title.
        repo.refreshActiveSession();
        assertEquals("稻香", repo.track.title);
        repo.togglePlay();
        shadowOf(Looper.getMainLooper()).idle();
        // calls records each command the session received, in order. togglePlay on a playing track
        // sends pause.
        assertEquals(List.of("next", "pause"), music.calls);
    }

    @Test public void positionIsCountedWhenThePlayerReportsNone() {
        new StandInPlayer(ctx, "com.music.app", "||").setState(PlaybackState.STATE_PLAYING, 0);
        MediaRepository repo = MediaRepository.getInstance(ctx);
        repo.refreshActiveSession();
        // no title and no media uri: nothing is guessed; the duration is unknown while playing
        assertEquals("", repo.track.title);
        // -1 marks an unknown duration.
        assertEquals(-1L, repo.track.duration);
        // The player reported position 0. Advancing the clock 2500 ms should make the counted
        // position 2500 ms on the next refresh.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        repo.refreshActiveSession();
        // within a few ms: the booted app's own threads may move Robolectric's clock meanwhile
        assertEquals(2500L, repo.track.playbackPositionMs, 50);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        // computePosition adds the time elapsed since the snapshot, so 500 ms later it is 500
        // above the stored position.
        assertEquals(repo.track.playbackPositionMs + 500, MediaRepository.computePosition(repo.track), 50);
    }

    @Test public void untitledTrackIsNamedFromItsFile() {
        // With title and artist empty, the file name before ".mp3" is split at " - " into artist
        // and title.
        new StandInPlayer(ctx, "com.music.app", "||200000|/sdcard/Music/2Pac - Changes.mp3").setState(PlaybackState.STATE_PLAYING, 1000);
        MediaRepository repo = MediaRepository.getInstance(ctx);
        repo.refreshActiveSession();
        assertEquals("2Pac", repo.track.artist);
        assertEquals("Changes", repo.track.title);
    }
}
