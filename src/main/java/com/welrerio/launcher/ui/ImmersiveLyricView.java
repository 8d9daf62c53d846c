/*
 * Draws a vertical list of lyric lines around a fractional scroll position: the line nearest the
 * centre is bold and largest, and the others shrink and fade with distance. setLyric installs a
 * list, marks the position unset and fades everything in by animating alphaScale from 0 to 1.
 * setCurrentIndex then moves scrollPosition to a line, snapping on the first call or on long jumps
 * and animating otherwise. Each animator frame writes a field and calls invalidate, and onDraw
 * reads scrollPosition and alphaScale to lay out only the nearby lines.
 */
package com.welrerio.launcher.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.List;

import app.voice.LyricLine;

public class ImmersiveLyricView extends View {
    /**
     * Distance in lines at which a line's alpha reaches zero; for example a line one position away
     * gets (1 - 1/2.55)^1.5 ≈ 0.47 before alphaScale is applied.
     */
    private static final float FADE_DISTANCE = 2.55f;
    /**
     * Lines further than this from the centre are not visited; it equals FADE_DISTANCE, so the
     * skipped lines would be fully transparent anyway.
     */
    private static final float VISIBLE_SIDE = 2.55f;
    private static final float LINE_SPACING_DP = 110f;
    private static final float DEFAULT_TEXT_DP = 30f;
    private static final float MAX_TEXT_WIDTH_PADDING = 20f;

    private static final long INDEX_ANIMATION_DURATION = 340;
    private static final long ALPHA_ANIMATION_DURATION = 420;

    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    public final Typeface normalTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

    public List<LyricLine> lyrics;
    public ValueAnimator indexAnimator;
    public ValueAnimator alphaAnimator;

    public float density = 1f;
    // Fractional index of the line drawn at the vertical centre; negative while unset.
    public float scrollPosition = -1f;
    public float alphaScale = 1f;
    public int currentIndex = -1;

    public ImmersiveLyricView(Context context) {
        super(context);
        initPaint();
    }

    public ImmersiveLyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ImmersiveLyricView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public final void initPaint() {
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setSubpixelText(true);
        textPaint.setColor(Color.WHITE);
    }

    /**
     * Cancels both animators so their listeners stop writing fields and invalidating after detach;
     * nulling them lets later calls create fresh ones.
     */
    @Override
    public final void onDetachedFromWindow() {
        if (indexAnimator != null) {
            indexAnimator.cancel();
            indexAnimator = null;
        }

        if (alphaAnimator != null) {
            alphaAnimator.cancel();
            alphaAnimator = null;
            alphaScale = 1f;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (lyrics == null || lyrics.isEmpty() || scrollPosition < 0) return;

        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;

        float cx = width / 2f;
        float cy = height / 2f;
        // Spacing is capped by height so the view still fits several lines; with density 2 and
        // height 600 it is min(220, 176.5) = 176.5, giving normalTextSize min(60, 109.4) = 60.
        float lineSpacing = Math.min(LINE_SPACING_DP * density, height / 3.4f);
        float normalTextSize = Math.min(DEFAULT_TEXT_DP * density, lineSpacing * 0.62f);
        float maxTextWidth = width - MAX_TEXT_WIDTH_PADDING * density;

        // Range of indices to draw, clamped to the list; scrollPosition 4.3 gives floor(1.75) = 1
        // through ceil(6.85) = 7.
        int start = (int) Math.floor(scrollPosition - VISIBLE_SIDE);
        int end = (int) Math.ceil(scrollPosition + VISIBLE_SIDE);
        if (start < 0) start = 0;
        if (end > lyrics.size() - 1) end = lyrics.size() - 1;

        for (int i = start; i <= end; i++) {
            LyricLine line = lyrics.get(i);
            if (line == null || line.text == null) continue;
            String text = line.text.trim();
            if (text.isEmpty()) continue;

            float distance = i - scrollPosition;
            float absDistance = Math.abs(distance);
            // Lines fade out with their distance from the centre line.
            float alpha = absDistance >= FADE_DISTANCE
                    ? 0f
                    : (float) Math.pow(1f - absDistance / FADE_DISTANCE, 1.5f);
            alpha *= alphaScale;
            // Skips lines below about 3/255 opacity, which would be invisible.
            if (alpha <= 0.012f) continue;

            boolean isCurrent = Math.abs(distance) < 0.5f;

            // The centre line is drawn at twice normalTextSize, lines within 1.5 positions at 0.68
            // of that, and the rest at 0.55, so sizes step rather than scale smoothly during a
            // scroll.
            float textSize = normalTextSize * 2f;
            if (Math.abs(distance) < 0.5f) textSize *= 1f;
            else if (Math.abs(distance) < 1.5f) textSize *= 0.68f;
            else textSize *= 0.55f;

            textPaint.setTextSize(textSize);
            textPaint.setTypeface(isCurrent ? boldTypeface : normalTypeface);
            textPaint.setColor(Color.WHITE);
            textPaint.setAlpha((int) (alpha * 255f));

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Ascent is negative, so subtracting half of ascent plus descent shifts the baseline
            // down to centre the glyphs on the line's slot.
            float y = cy + distance * lineSpacing - (fm.ascent + fm.descent) / 2f;

            CharSequence draw = text;
            // Measured after size and typeface are set, so truncation matches the width that is
            // actually drawn.
            if (textPaint.measureText(text) > maxTextWidth) {
                draw = TextUtils.ellipsize(text, textPaint, maxTextWidth, TextUtils.TruncateAt.END);
            }
            canvas.drawText(draw.toString(), cx, y, textPaint);
        }
    }

    public void setLyric(List<LyricLine> lines) {
        this.lyrics = lines;
        // A negative position makes onDraw draw nothing until setCurrentIndex places the first
        // line.
        this.scrollPosition = -1f;
        this.currentIndex = -1;
        if (indexAnimator != null) {
            indexAnimator.cancel();
            indexAnimator = null;
        }
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
            alphaAnimator = null;
        }

        boolean empty = lines == null || lines.isEmpty();
        // An empty or null list hides the view entirely.
        setVisibility(empty ? View.GONE : View.VISIBLE);
        if (empty) {
            invalidate();
            return;
        }

        // Starts transparent so the new list fades in over ALPHA_ANIMATION_DURATION.
        alphaScale = 0f;
        alphaAnimator = ValueAnimator.ofFloat(0f, 1f);
        alphaAnimator.setDuration(ALPHA_ANIMATION_DURATION);
        alphaAnimator.addUpdateListener(animation -> {
            alphaScale = (float) animation.getAnimatedValue();
            invalidate();
        });
        alphaAnimator.start();
    }

    public void setCurrentIndex(int index) {
        // Out-of-range indices are ignored, and repeating the current index is a no-op.
        if (lyrics == null || index < 0 || index >= lyrics.size()) return;
        if (index == currentIndex) return;
        currentIndex = index;

        // The first index after setLyric is placed directly, with no scroll animation.
        if (scrollPosition < 0) {
            scrollPosition = index;
            invalidate();
            return;
        }

        // Large jumps snap instead of animating.
        if (Math.abs(index - scrollPosition) > 3f) {
            if (indexAnimator != null) indexAnimator.cancel();
            scrollPosition = index;
            invalidate();
            return;
        }
        // A running scroll is cancelled, and the new one starts from the interpolated
        // scrollPosition, so rapid index changes continue smoothly instead of jumping.
        if (indexAnimator != null) indexAnimator.cancel();

        indexAnimator = ValueAnimator.ofFloat(scrollPosition, index);
        indexAnimator.setDuration(INDEX_ANIMATION_DURATION);
        indexAnimator.setInterpolator(new DecelerateInterpolator(1.7f));
        indexAnimator.addUpdateListener(animation -> {
            scrollPosition = (float) animation.getAnimatedValue();
            invalidate();
        });
        indexAnimator.start();
    }
}
