package model;

import albumart.MediaListener;
import albumart.TrackInfo;

/** 曲目变化时刷新副驾歌词窗口。 */
public final class PlaybackListener implements MediaListener {
    @Override public void onTrackChanged(TrackInfo track) {
        PassengerLyricOverlay.updateLyricUi();
    }
}
