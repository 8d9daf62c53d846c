package app.aircon.ui;

import android.animation.ValueAnimator;
import android.view.View;

import com.welrerio.launcher.lyrics.DesktopLyricView;

import perf.AnimatedView;

/**
 * Update listener shared by several animated views; kind selects the view type and the field to
 * write. Cases 0, 1, 3 and the default expect Float animated values, while case 2 expects an
 * Integer.
 */
public final class ValueUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final View view;

    public ValueUpdateListener(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override public final void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            case 0: {
                float f = ((Float) animation.getAnimatedValue()).floatValue();
                LyricScrollView v = (LyricScrollView) view;
                // offset moves from 0 toward targetOffset as the animated fraction advances.
                v.offset = LyricScrollView.interpolate(f, 0.0f, v.targetOffset);
                v.invalidate();
                return;
            }
            case 1: {
                float f = ((Float) animation.getAnimatedValue()).floatValue();
                AlbumArtView v = (AlbumArtView) view;
                v.progress = f;
                v.invalidate();
                return;
            }
            case 2: {
                View v = view;
                // The animated Integer becomes the bottom padding in pixels, while the other three
                // paddings are kept.
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), ((Integer) animation.getAnimatedValue()).intValue());
                return;
            }
            case 3: {
                float f = ((Float) animation.getAnimatedValue()).floatValue();
                AnimatedView v = (AnimatedView) view;
                v.progress = f;
                v.invalidate();
                return;
            }
            default: {
                float f = ((Float) animation.getAnimatedValue()).floatValue();
                DesktopLyricView v = (DesktopLyricView) view;
                v.progress = f;
                v.invalidate();
                return;
            }
        }
    }
}
