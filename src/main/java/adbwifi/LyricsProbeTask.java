/*
 * Runnable that fetches lyrics for a given title, artist and duration through LyricsFetcher, then
 * logs the line count and the first line's text.
 */
package adbwifi;

import android.content.Context;
import android.util.Log;

import app.voice.LyricsFetcher;

import java.util.ArrayList;

/** CAR_CONTROL what=lyrics 探针：按给定歌名歌手时长取词并记录结果。 */
public final class LyricsProbeTask implements Runnable {
    public final int durSec;
    public final Context context;
    public final String title, artist;

    public LyricsProbeTask(int durSec, Context context, String title, String artist) {
        this.durSec = durSec;
        this.context = context;
        this.title = title;
        this.artist = artist;
    }

    @Override public void run() {
        // The list's first element is cast to app.voice.LyricLine to read its text, so the
        // fetcher's items must be of that type.
        ArrayList lines = LyricsFetcher.fetchLyricsSafely(durSec, context, title, artist);
        Log.i("XpControl", "lyrics probe " + artist + " - " + title + " → " + lines.size() + " 行"
                + (lines.isEmpty() ? "" : " 首行「" + ((app.voice.LyricLine) lines.get(0)).text + "」"));
    }
}
