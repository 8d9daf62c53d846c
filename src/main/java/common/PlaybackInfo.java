package common;

/** 歌词条显示的播放状态：是否在放、有没有媒体、标题与副标题、进度和总长（毫秒）。 */
public final class PlaybackInfo {
    public boolean playing;
    public boolean hasMedia;
    public String title = "";
    public String subtitle = "";
    public long position;
    public long duration;
}
