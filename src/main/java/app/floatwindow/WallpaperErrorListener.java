package app.floatwindow;

import android.media.MediaPlayer;

import com.welrerio.launcher.wallpaper.VideoWallpaperView;

import radio.RadioState;

/**
 * Handles MediaPlayer errors for a video wallpaper view (kind 0) or a radio player (any other
 * kind), returning true in both so the player does not go on to call its completion listener.
 */
public final class WallpaperErrorListener implements MediaPlayer.OnErrorListener {

    public final int kind;
    public final Object target;

    public WallpaperErrorListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        switch (kind) {
            case 0:
                ((VideoWallpaperView) target).onPlayerError();
                return true;
            default:
                RadioState radio = (RadioState) target;
                // The prepare timeout is cancelled first; state 4 with the what/extra codes is set
                // only if recovery fails.
                radio.handler.removeCallbacks(radio.prepareTimeout);
                if (!RadioState.tryRecover(radio)) {
                    radio.setState(4, "播放失败(" + what + '/' + extra + ')');
                }
                return true;
        }
    }
}
