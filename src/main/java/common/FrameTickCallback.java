/*
 * Advances an AlbumArtView's rotation by the real time between frames while it is playing and
 * attached, storing the state in the view's own fields and reposting itself each frame.
 */
package common;

import android.view.Choreographer;

import app.aircon.ui.AlbumArtView;

/** 唱片转动：播放且已挂到窗口时，每帧按经过的时间转动（33⅓ 转/分），再约下一帧。 */
public final class FrameTickCallback implements Choreographer.FrameCallback {
    /** 33⅓ rpm = 200°/s */
    private static final float DEG_PER_MS = 0.2f;
    public final AlbumArtView view;

    public FrameTickCallback(AlbumArtView view) {
        this.view = view;
    }

    @Override public void doFrame(long frameTimeNanos) {
        AlbumArtView v = view;
        // Returns without reposting, so the loop ends; lastFrameTime is kept, so after a restart
        // the first step is capped at 100 ms.
        if (!v.playing || !v.attached) return;
        long now = frameTimeNanos / 1_000_000L;
        // 首帧只记时间；长时间卡顿（>100ms）不补转，免得一跳
        if (v.lastFrameTime > 0) {
            // Example: a 16 ms frame turns 3.2°; a 500 ms gap is capped at 100 ms, i.e. 20°; a
            // negative gap counts as 0.
            long dt = Math.min(100L, Math.max(0L, now - v.lastFrameTime));
            v.rotation = (v.rotation + dt * DEG_PER_MS) % 360f;
            v.invalidate();
        }
        v.lastFrameTime = now;
        Choreographer.getInstance().postFrameCallback(this);
    }
}
