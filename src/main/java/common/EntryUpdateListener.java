package common;

import android.animation.ValueAnimator;

import app.aircon.ui.AlbumArtView;

/** 唱片入场动画：把动画值（0→1）写进 progress 并重画。 */
public final class EntryUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final AlbumArtView view;
    private final int mode;

    public EntryUpdateListener(AlbumArtView view, int mode) {
        this.view = view;
        this.mode = mode;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.progress = (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
