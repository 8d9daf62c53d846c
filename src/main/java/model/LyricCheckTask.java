/*
 * Background runnable for the immersive lyric page. It fetches the full lyric lines and posts them
 * to the activity's handler as UiTask 25. It then reads the cached text's #src marker and posts a
 * status line as UiTask 26.
 */
package model;

import android.content.Context;

import app.launcher.PolicyTask;
import app.launcher.UiTask;
import app.voice.LyricsFetcher;

import com.welrerio.launcher.lyric.ImmersiveLyricActivity;

import java.util.ArrayList;

/**
 * 歌词页取词（后台线程）：取整首歌词交回页面（UiTask 25，曲目 key 与序号已变则丢弃），
 * 再把命中的来源写到状态行（UiTask 26）。
 */
public final class LyricCheckTask implements Runnable {
    public final ImmersiveLyricActivity activity;
    public final String key;
    public final long version;
    public final String title, artist;
    public final int durSec;

    public LyricCheckTask(ImmersiveLyricActivity activity, String key, long version, String title, String artist, int durSec) {
        this.activity = activity;
        this.key = key;
        this.version = version;
        this.title = title;
        this.artist = artist;
        this.durSec = durSec;
    }

    @Override public void run() {
        Context app = activity.getApplicationContext();
        ArrayList lines = LyricsFetcher.fetchLyricsSafely(durSec, app, title, artist);
        // The lines are posted before the status is worked out, so the page can show lyrics
        // without waiting for the cache read.
        activity.handler.post(new UiTask(this, lines, 25));
        // The cache is read only when lines were found; its #src line names the source.
        String src = lines.isEmpty() ? null : LyricCache.sourceOf(LyricsFetcher.readCachedLyrics(durSec, app, title, artist));
        // Example: source "kuwo" with 42 lines gives "歌词来源：kuwo · 42 行"; with no marker, 缓存 is
        // shown instead of a source id.
        String status = lines.isEmpty() ? "这首歌暂无歌词" : "歌词来源：" + (src == null ? "缓存" : src) + " · " + lines.size() + " 行";
        activity.handler.post(new UiTask(new PolicyTask(new LyricStatusTarget(activity), 0), status, 26));
    }
}
