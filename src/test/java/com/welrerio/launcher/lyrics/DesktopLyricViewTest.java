package com.welrerio.launcher.lyrics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.session.PlaybackState;
import android.os.Looper;

import albumart.MediaRepository;
import app.floatwindow.FloatWindowUtils;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInHttps;
import standin.StandInPlayer;

/** The desktop lyric strip: the playing song's lyric, one line at a time as the position moves. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DesktopLyricViewTest {

    @BeforeClass public static void sites() throws Exception {
        StandInHttps.start();
    }

    /** The strip on a desktop while the player plays its first track (20 s in), its lyric loaded. */
    private static void playing() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MediaRepository.instance = new MediaRepository(ctx); // made at once, so a boot thread can't make it meanwhile
        FloatWindowUtils.enabled = true; // the home screen has the focus
        new StandInPlayer(ctx, "com.music.app", "海边的风|林小舟|200000", "空白练习曲|安静|120000")
                .setState(PlaybackState.STATE_PLAYING, 20_000);
        MediaRepository.getInstance(ctx).refreshActiveSession();

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        DesktopLyricView v = new DesktopLyricView(a);
        a.setContentView(v);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && v.lines.size() < 6; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(6, v.lines.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("浪花把脚印轻轻抹平", DesktopLyricView.centerLabel);
        assertEquals(1, DesktopLyricView.lineIndex);
    }

    @Test public void stripFollowsThePosition() throws Exception {
        playing();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("我们沿着灯光往前走", DesktopLyricView.centerLabel);
        assertEquals(31_400 - 25_050, DesktopLyricView.lineDuration);
    }

    @Test public void songChangeClearsTheLine() throws Exception {
        playing();
        MediaRepository.instance.next(); // the dock's next: a song no lyric site knows
        shadowOf(Looper.getMainLooper()).idle();
        MediaRepository.instance.refreshActiveSession();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("", DesktopLyricView.centerLabel);
        assertEquals(-1, DesktopLyricView.lineIndex);
        assertEquals(0, DesktopLyricView.lineDuration);
    }
}
