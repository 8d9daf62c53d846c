package support;

import android.media.session.MediaController;
import android.media.session.PlaybackState;

/** 记下等待期间会话的播放状态是否变过（flag[0]）。 */
public final class PlaybackStateCallback extends MediaController.Callback {
    public final boolean[] flag;

    public PlaybackStateCallback(boolean[] flag) {
        this.flag = flag;
    }

    @Override public void onPlaybackStateChanged(PlaybackState state) {
        flag[0] = true;
    }
}
