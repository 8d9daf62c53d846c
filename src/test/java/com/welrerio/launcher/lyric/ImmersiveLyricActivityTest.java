package com.welrerio.launcher.lyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import albumart.MediaRepository;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;

import standin.StandInHttps;
import standin.StandInPlayer;

/** The full-screen lyric page: the playing song's whole lyric, its source, the cover and the current line. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ImmersiveLyricActivityTest {
    private Context ctx;
    private org.robolectric.android.controller.ActivityController<ImmersiveLyricActivity> page;
    private StandInPlayer player; // held, so its session lives to hear a skip

    @BeforeClass public static void sites() throws Exception {
        StandInHttps.start();
    }

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // the spinning disc asks for every frame: frames come as the clock moves, not at once
        ShadowChoreographer.setPaused(true);
        MediaRepository.instance = new MediaRepository(ctx); // made at once, so a boot thread can't make it meanwhile
    }

    /** The page closes: its spinning disc leaves the window and asks for no more frames. */
    @org.junit.After public void close() {
        page.pause().stop().destroy();
        org.junit.Assert.assertFalse(page.get().mLyricView.isAttachedToWindow());
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16)); // one frame
        }
    }

    private ImmersiveLyricActivity open(String... tracks) throws Exception {
        player = new StandInPlayer(ctx, "com.music.app", tracks).setState(PlaybackState.STATE_PLAYING, 20_000);
        MediaRepository.getInstance(ctx).refreshActiveSession();
        page = Robolectric.buildActivity(ImmersiveLyricActivity.class).setup();
        ImmersiveLyricActivity a = page.get();
        await(() -> a.statusView.getVisibility() == View.VISIBLE);
        return a;
    }

    @Test public void wholeLyricWithItsSourceCoverAndLine() throws Exception {
        ImmersiveLyricActivity a = open("海边的风|林小舟|200000");
        assertEquals("海边的风", a.titleView.getText().toString());
        assertEquals("歌词来源：netease · 6 行", a.statusView.getText().toString());
        assertEquals(6, a.lyricView.lines.size());
        assertEquals("", a.lyricView.hint);
        // at 20 s the second line (18.6 s) is the active one
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(1, a.lyricView.getActiveIndex());
        await(() -> a.mLyricView.albumArt != null);
        assertNotNull(a.mLyricView.albumArt);
    }

    /** The user drags the lyric, and the next song starts at once: its lyric follows the playback. */
    @Test public void nextSongsLyricFollowsAfterADrag() throws Exception {
        ImmersiveLyricActivity a = open("海边的风|林小舟|200000", "Night Drive|The Ferries|185000");
        a.lyricView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 400f, 0));
        a.lyricView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50f, 200f, 0));
        a.lyricView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50f, 200f, 0));
        MediaRepository.instance.next();
        shadowOf(Looper.getMainLooper()).idle();
        MediaRepository.instance.refreshActiveSession();
        await(() -> "Night Drive".equals(a.titleView.getText().toString()) && a.statusView.getVisibility() == View.VISIBLE);
        assertEquals("Night Drive", a.titleView.getText().toString());
        // 16 s into the song a later line (14.2 s on) is the current one, scrolled (or scrolling) to
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        org.junit.Assert.assertTrue(a.lyricView.getActiveIndex() > 0);
        assertEquals(a.lyricView.getActiveIndex() * a.lyricView.lineHeight,
                a.lyricView.scrollOffset + a.lyricView.targetOffset, 1f);
    }

    @Test public void songWithoutLyricsSaysSo() throws Exception {
        ImmersiveLyricActivity a = open("空白练习曲|安静|120000");
        assertEquals("这首歌暂无歌词", a.statusView.getText().toString());
        assertEquals("这首歌暂无歌词", a.lyricView.hint);
    }
}
