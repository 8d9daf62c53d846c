/*
 * 当前曲目快照：MediaRepository 每次刷新都新建一个，整体替换 track 字段，读者拿到的总是完整的一份。
 * duration -1 = 播放中但时长未知；positionUpdateTime 为 elapsedRealtime 锚点，captureTime 为墙钟时刻。
 */
package albumart;

import android.graphics.Bitmap;

public final class TrackInfo {
    public String packageName = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String albumArtUrl = "";
    public String mediaId = "";
    public Bitmap albumArt;
    public long duration;
    public long playbackPositionMs;
    public long positionUpdateTime;
    public long captureTime;
    public boolean isPlaying;
}
