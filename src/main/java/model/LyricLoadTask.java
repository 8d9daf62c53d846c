/*
 * Runnable that fetches a song's lyric lines and posts them to PassengerLyricOverlay.MAIN as
 * UiTask 27, tagged with a PassengerLyricCheck built from key and seq.
 */
package model;

import android.content.Context;

import app.launcher.UiTask;
import app.voice.LyricsFetcher;

/** xp-passenger-lyric 线程：取整首歌词，回主线程交给副驾歌词窗口（UiTask 27）。 */
public final class LyricLoadTask implements Runnable {
    public final Context appContext;
    public final String title, artist, key;
    public final int durSec;
    /**
     * Together with key, identifies which request these lines answer.
     */
    public final long seq;

    public LyricLoadTask(Context appContext, String title, String artist, int durSec, String key, long seq) {
        this.appContext = appContext;
        this.title = title;
        this.artist = artist;
        this.durSec = durSec;
        this.key = key;
        this.seq = seq;
    }

    @Override public void run() {
        java.util.ArrayList lines = LyricsFetcher.fetchLyricsSafely(durSec, appContext, title, artist);
        // Posted whether or not any lines were found.
        PassengerLyricOverlay.MAIN.post(new UiTask(new PassengerLyricCheck(key, seq), lines, 27));
    }
}
