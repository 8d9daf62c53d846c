/*
 * Drives the app from the activation screen's trial button to the launcher desktop, then checks
 * that the dock's media area follows a StandInPlayer session. It also checks that the dock's
 * buttons act on that player and that the lyric tap opens the lyric page. The player and the
 * repository exist before any activity is built. The gate's next started intent is handed to the
 * launcher. The main looper is idled after each step, so posted UI updates land before the
 * assertions.
 */
package com.welrerio.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.session.PlaybackState;
import android.widget.TextView;

import albumart.MediaRepository;

import com.welrerio.launcher.lyric.ImmersiveLyricActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import standin.StandInPlayer;

/** The home screen (reached through the trial): the dock shows the playing song, its buttons act on the player, a lyric tap opens the lyric page. */
@RunWith(RobolectricTestRunner.class)
public class LauncherMediaTest {
    @Test public void dockFollowsThePlayerAndLyricTapOpensTheLyricPage() {
        ShadowChoreographer.setPaused(true);
        // The repository is set before any activity is built, so every later getInstance call
        // returns this one.
        MediaRepository.instance = new MediaRepository(RuntimeEnvironment.getApplication()); // made at once, so a boot thread can't make it meanwhile
        // The first song in the list is the one the dock is expected to show, and the player
        // starts out playing.
        StandInPlayer music = new StandInPlayer(RuntimeEnvironment.getApplication(), "com.music.app",
                "海边的风|林小舟|200000", "Night Drive|The Ferries|185000").setState(PlaybackState.STATE_PLAYING, 5000);
        ActivationActivity gate = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        gate.findViewById(R.id.btn_trial_later).performClick();
        Pages.idle();
        Intent home = shadowOf(gate).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, home).setup().get();

        // Re-reading the active session makes the repository pick up the player built above; the
        // idle lets the result reach the dock's views.
        MediaRepository.getInstance(launcher).refreshActiveSession();
        Pages.idle();
        assertEquals("海边的风", ((TextView) launcher.findViewById(R.id.dock_media_name)).getText().toString());
        launcher.findViewById(R.id.dock_next).performClick();
        launcher.findViewById(R.id.dock_play).performClick();
        Pages.idle();
        // The next tap comes before the play tap. Because the player is playing, the play button
        // sends pause, and the list records both calls in tap order.
        assertEquals(List.of("next", "pause"), music.calls);

        launcher.findViewById(R.id.desktop_lyrics).performClick();
        assertEquals(ImmersiveLyricActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
