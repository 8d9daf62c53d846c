package app.floatwindow;

import android.media.MediaPlayer;

import com.welrerio.launcher.wallpaper.VideoWallpaperView;

import audio.AudioEffectsManager;
import radio.RadioState;

/**
 * Starts a prepared MediaPlayer for a video wallpaper view (kind 0) or a radio player (any other
 * kind); only the radio branch reports state.
 */
public final class WallpaperPreparedListener implements MediaPlayer.OnPreparedListener {

    public final int kind;
    public final Object target;

    public WallpaperPreparedListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        switch (kind) {
            case 0:
                VideoWallpaperView view = (VideoWallpaperView) target;
                // A player that is no longer the view's current one is ignored, so a late prepare
                // from a replaced player never starts.
                if (mp == view.player) {
                    try {
                        mp.start();
                        // Volume is zeroed right after start; any failure here is swallowed and
                        // the view is not told.
                        mp.setVolume(0.0F, 0.0F);
                        VideoWallpaperView.onPlaybackStarted(view, mp);
                    } catch (Throwable ignored) {
                    }
                }
                return;
            default:
                RadioState radio = (RadioState) target;
                radio.handler.removeCallbacks(radio.prepareTimeout);
                try {
                    mp.start();
                } catch (Throwable ex) {
                    radio.setState(4, "无法开始播放");
                    return;
                }
                try {
                    if (radio.player != null) {
                        // Effects attach to radio.player's session rather than mp's; a failure is
                        // ignored and state 2 is still set.
                        AudioEffectsManager.getInstance().attachSession(radio.player.getAudioSessionId());
                    }
                } catch (Throwable ignored) {
                }
                radio.setState(2, null);
                return;
        }
    }
}
