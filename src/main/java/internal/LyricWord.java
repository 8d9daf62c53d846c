/*
 * Immutable pair of a lyric word's text and its start time in milliseconds.
 */
package internal;

/** 逐字歌词里的一个字（或词）与它的开始时间（毫秒）。 */
public final class LyricWord {
    public final String text;
    public final long startTime;

    public LyricWord(String text, long startTime) {
        this.text = text;
        this.startTime = startTime;
    }
}
