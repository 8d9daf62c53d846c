/*
 * Advances a LyricBarView's playback position by frame time while it is attached and playing, and
 * redraws each frame, with the loop's state kept in the view.
 */
package common;

import android.view.Choreographer;

import com.welrerio.launcher.ui.LyricBarView;

/** 歌词条的逐帧回调：播放中按帧间隔推进进度并重画，停了或离开窗口就不再续约。 */
public final class FrameTicker implements Choreographer.FrameCallback {
    private final LyricBarView view;

    public FrameTicker(LyricBarView view) {
        this.view = view;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        LyricBarView v = view;
        PlaybackInfo ps = v.playbackState;
        if (!v.attached || !ps.playing) {
            // frameScheduled is cleared so the loop can be restarted, and the zeroed time makes
            // the next first frame only record a timestamp.
            v.frameScheduled = false;
            v.frameTimeNanos = 0L;
            return;
        }
        if (v.frameTimeNanos != 0L) {
            // Nanoseconds become milliseconds by integer division, e.g. 16,666,667 ns adds 16 ms,
            // and the remainder is dropped each frame.
            long next = ps.position + (frameTimeNanos - v.frameTimeNanos) / 1_000_000L;
            // Capped at duration when it is positive; with duration 0 or less the position grows
            // without bound.
            ps.position = ps.duration > 0 ? Math.min(ps.duration, next) : next;
        }
        v.frameTimeNanos = frameTimeNanos;
        v.invalidate();
        Choreographer.getInstance().postFrameCallback(this);
    }
}
