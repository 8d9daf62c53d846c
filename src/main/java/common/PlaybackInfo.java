/*
 * Mutable playback snapshot for the lyric bar; title and subtitle start empty, and the position
 * and duration are in milliseconds.
 */
package common;

/** 歌词条显示的播放状态：是否在放、标题与副标题、进度和总长（毫秒）。 */
public final class PlaybackInfo {
    public boolean playing;
    public String title = "";
    public String subtitle = "";
    public long position;
    public long duration;

    /** 有媒体：在放，或者有标题。 */
    public boolean hasMedia() {
        // A paused track still counts as media when it has a non-empty title.
        return playing || title.length() > 0;
    }
}
