package common;

import android.animation.ValueAnimator;

import com.welrerio.launcher.ui.VinylDiscView;

/** 唱片入场动画：把动画值（0→1）写进 progress 并重画。 */
public final class EntryUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final VinylDiscView view;
    private final int mode;

    public EntryUpdateListener(VinylDiscView view, int mode) {
        this.view = view;
        this.mode = mode;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.progress = (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
