package model;

import com.welrerio.launcher.lyric.ImmersiveLyricActivity;

/** 歌词页状态行的目标页面（UiTask 26 写入 statusView）。 */
public final class LyricStatusTarget {
    public final ImmersiveLyricActivity activity;

    public LyricStatusTarget(ImmersiveLyricActivity activity) {
        this.activity = activity;
    }
}
