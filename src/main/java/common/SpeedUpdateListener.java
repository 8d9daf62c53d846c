/*
 * Animator callback that sets the album art view's tonearm angle by linear interpolation between
 * two fixed angles and redraws the view on every frame.
 */
package common;

import android.animation.ValueAnimator;

import app.aircon.ui.AlbumArtView;

/** 唱针臂摆动：角度从 start 按动画进度移向 target。 */
public final class SpeedUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final AlbumArtView view;
    public final double start, target;

    public SpeedUpdateListener(AlbumArtView view, double start, double target) {
        this.view = view;
        this.start = start;
        this.target = target;
    }

    @Override public void onAnimationUpdate(ValueAnimator animation) {
        // The animated value must be a Float, as ValueAnimator.ofFloat produces, or the cast
        // throws; for start 10, target 30 and fraction 0.5, the angle is 20.
        float f = ((Float) animation.getAnimatedValue()).floatValue();
        view.tonearmAngle = start + (target - start) * f;
        view.invalidate();
    }
}
