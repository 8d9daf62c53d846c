/*
 * Forwards track changes to the launcher activity while the activity is still alive.
 */
package app.launcher;

import albumart.MediaListener;
import albumart.TrackInfo;

import com.welrerio.launcher.LauncherActivity;

/**
 * 把媒体库的曲目变化交给桌面（kind 0：刷新 DOCK 的媒体条）。回调本来就在主线程。
 */
public final class MediaListenerAdapter implements MediaListener {
    public final LauncherActivity activity;
    public final int kind;

    public MediaListenerAdapter(LauncherActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onTrackChanged(TrackInfo track) {
        // A callback can arrive after the activity has started finishing. Returning early keeps it
        // from updating views of a page that is going away.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.updateMedia(track);
    }
}
