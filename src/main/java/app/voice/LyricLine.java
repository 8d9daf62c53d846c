/*
 * Holds one lyric line: its start time in milliseconds and its text, plus a mutable list that
 * callers fill with per-word timing.
 */
package app.voice;

import java.util.ArrayList;
import java.util.List;

import internal.LyricWord;

/** 一行歌词：开始时间（毫秒）、文字，逐字歌词时带每个字的开始时间。 */
public final class LyricLine {
    public final String text;
    public final long startTime;
    public final List<LyricWord> words = new ArrayList<>();

    public LyricLine(String text, long startTime) {
        this.text = text;
        this.startTime = startTime;
    }
}
