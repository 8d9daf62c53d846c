package perf;

import android.animation.ValueAnimator;

/**
 * 系统关掉动画（开发者选项里动画时长为 0）时，自绘卡片不再逐帧重画。
 */
public final class AnimationUtil {
    public static boolean isAnimationDisabled() {
        return !ValueAnimator.areAnimatorsEnabled();
    }
}
