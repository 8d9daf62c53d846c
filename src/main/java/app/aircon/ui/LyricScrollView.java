/*
 * Draws a vertical list of timed lyric lines around a moving scroll position, highlighting the
 * line that playback has reached and letting the user drag or fling through the list. setLines
 * installs a list and resets all state. setPosition then picks the current line from a playback
 * time and, unless the user is browsing, animates toward it through a temporary offset that settle
 * later folds into scrollOffset. A touch switches to manual mode and moves scrollOffset directly,
 * hands release velocity to an OverScroller that computeScroll reads back, and posts an
 * auto-resume task. onDraw renders only lines near the viewport, fading and shrinking them with
 * distance.
 */
package app.aircon.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import java.util.List;

import o.AutoResumeTask;
import core.CardTheme;
import app.voice.LyricLine;

public class LyricScrollView extends View {

    public static final int DEFAULT_INDEX  = 0;

    /**
     * Reused for every lyric line; onDraw resets size, typeface, colour and alpha before each
     * line, so no state carries over between lines.
     */
    public final TextPaint lyricPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
    public final TextPaint hintPaint  = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    public final Typeface boldTypeface   = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    public final Typeface normalTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

    public final float density;
    /**
     * Fixed at construction from createColors, so a later theme change is not picked up by an
     * existing view.
     */
    public final int highlightColor, normalColor, hintColor;

    public final OverScroller scroller;
    public ValueAnimator scrollAnimator;
    /**
     * Main-thread handler used only to post and cancel autoResumeTask.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted five seconds after a touch ends, and removed by every new touch, by stopScroll and by
     * resetToCurrent.
     */
    public final AutoResumeTask autoResumeTask = new AutoResumeTask(this, 3);

    /**
     * Raw list of LyricLine items; when null or empty, onDraw shows the hint text and touches are
     * ignored.
     */
    public List lines;
    /**
     * Index of the highlighted line, or -1 when no line has started or a new list was just set.
     */
    public int currentIndex = -1;
    /**
     * Scroll position in pixels: line i sits on the vertical centre when scrollOffset equals i *
     * lineHeight, so 0 centres the first line and maxScroll the last.
     */
    public float scrollOffset = 0f;
    /**
     * Set by updateLayout to (size - 1) * lineHeight; drags may pass it by half a line, but the
     * scroller and settle clamp back into [0, maxScroll].
     */
    public float maxScroll = 0f;
    /**
     * Fixed at 72dp per line, e.g. 144px at density 2.
     */
    public float lineHeight;
    public String hint = "";

    /** 换行动画：绘制位置为 scrollOffset + offset，offset 经 ValueUpdateListener(0) 从 0 走到 targetOffset */
    public float offset = 0f;
    public float targetOffset = 0f;
    public boolean animating = false;
    /** 手动浏览中：只收尾已有动画，不再随进度滚动 */
    public boolean settleOnly = false;
    /**
     * Y delta of the most recent move event, used as the fling velocity on release and then
     * cleared.
     */
    public float lastMoveDy;

    /**
     * True from the first touch until resetToCurrent or setLines; each change is reported through
     * manualStateListener.
     */
    public boolean manual = false;
    public boolean touching = false;
    public float lastTouchY;

    /**
     * Run on every change of manual, from setManual and from resetToCurrent.
     */
    public Runnable manualStateListener;

    public LyricScrollView(Context c) {
        super(c);
        density = getResources().getDisplayMetrics().density;
        // Only entries 0, 2 and 4 of the palette are kept: highlight, normal text and hint.
        int[] p = createColors();
        highlightColor = p[0];
        normalColor = p[2];
        hintColor = p[4];
        scroller = new OverScroller(c);
    }
    public LyricScrollView(Context c, AttributeSet a) {
        super(c, a);
        density = getResources().getDisplayMetrics().density;
        int[] p = createColors();
        highlightColor = p[0];
        normalColor = p[2];
        hintColor = p[4];
        scroller = new OverScroller(c);
    }
    public LyricScrollView(Context c, AttributeSet a, int d) {
        super(c, a, d);
        density = getResources().getDisplayMetrics().density;
        int[] p = createColors();
        highlightColor = p[0];
        normalColor = p[2];
        hintColor = p[4];
        scroller = new OverScroller(c);
    }

    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

    // Highlight, dimmed highlight, normal, dimmed normal, hint
    public static int[] createColors() {
        int[] c = new int[5];
        // Fixed highlight colour; the dimmed variant keeps its RGB bits and replaces only the
        // alpha byte.
        int base = 0xFF25D9D0;
        c[0] = base;
        // Alpha 0xCC is 204 of 255, about 80 percent.
        c[1] = 0xCC000000 | (base & 0xFFFFFF);
        CardTheme theme = CardTheme.current();
        c[2] = theme.secondaryTextColor;
        // Half-transparent normal text: alpha 0x80 is 128 of 255.
        c[3] = 0x80000000 | (c[2] & 0xFFFFFF);
        // Hint colour from the theme, with alpha 0x7A, which is 122 of 255 or about 48 percent.
        c[4] = 0x7A000000 | (theme.hintTextColor & 0xFFFFFF);
        return c;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout();
        // Keeps the current position inside [0, maxScroll] after the layout update.
        scrollOffset = clamp(scrollOffset, 0, maxScroll);
    }

    public final void updateLayout() {
        int h = getHeight();
        // Line height is set before the empty check, so it is valid even when there are no lines.
        lineHeight = 72f * density;
        if (lines == null || lines.isEmpty()) return;
        // Example: 10 lines at 144px give maxScroll 1296, the position that centres the last line.
        maxScroll = (lines.size() - 1) * lineHeight;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        float d = density;
        // Local shadow of the field that adds the in-flight line-change offset, so all drawing
        // below uses the animated position without changing scrollOffset.
        float scrollOffset = this.scrollOffset + offset;

        if (lines == null || lines.isEmpty()) {
            float hs = 24f * d;
            hintPaint.setTextSize(hs);
            hintPaint.setColor(hintColor);
            hintPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = hintPaint.getFontMetrics();
            // Subtracting half of ascent plus descent centres the glyphs on 42 percent of the
            // height instead of putting the baseline there.
            float y = h * 0.42f - (fm.ascent + fm.descent) / 2f;
            // Ellipsized to leave 24dp on each side, because the text is centred.
            CharSequence msg = TextUtils.ellipsize(hint, hintPaint, w - 48f * d, TextUtils.TruncateAt.END);
            canvas.drawText(msg.toString(), w / 2f, y, hintPaint);
            return;
        }

        float fsNorm = 28f * d;
        float fsFocus = 31f * d;
        float leftPad = 6f * d;
        float maxTextW = w - 12f * d;
        float centerY = h * 0.5f;
        // start and end span one view height around the scroll position; lines outside this band
        // are never visited.
        float start = scrollOffset - centerY;
        float end = scrollOffset + centerY;
        // One extra line on each side covers rows that are partly visible. Example: h 1000,
        // lineHeight 144 and position 720 give start 220, so s = floor(1.53) - 1 = 0; end 1220
        // gives e = ceil(8.47) + 1 = 10, capped at the last index.
        int s = Math.max(0, (int) Math.floor(start / lineHeight) - 1);
        int e = Math.min(lines.size() - 1, (int) Math.ceil(end / lineHeight) + 1);

        for (int i = s; i <= e; i++) {
            LyricLine l = (LyricLine) lines.get(i);
            // Null entries and blank text are skipped but keep their slot in the spacing.
            if (l == null || l.text == null) continue;
            String t = l.text.trim();
            if (t.isEmpty()) continue;
            // Screen y of the line centre; it equals h / 2 for the line at index position /
            // lineHeight.
            float y = (h / 2f) + i * lineHeight - scrollOffset;
            // Distance from the centre in line units, e.g. 1.0 for a neighbour of the centred
            // line.
            float distance = Math.abs(y - centerY) / lineHeight;
            boolean isCurrent = (i == currentIndex);

            // Alpha falls by 0.16 per line from 0.92 and never drops below 0.30: distance 1 gives
            // 0.76, distance 4 gives 0.30.
            float depthDim = 0.92f - Math.min(0.62f, distance * 0.16f);
            float baseAlpha = isCurrent ? 1f : depthDim;

            // Smoothstep fade near the top and bottom edges
            float topFade = 0.24f;
            float at = y - 0f;
            float af = topFade * h - 0f;
            // tTop rises linearly from 0 at y = 0 to 1 at 24 percent of the height; tBot works out
            // to (h - y) / (0.24h), the mirror image, which reaches 0 at the bottom edge.
            float tTop = clamp(at / af, 0f, 1f);
            float tBot = clamp(((y - h) / (h - topFade * h - h)), 0f, 1f);
            // Smoothstep 3t^2 - 2t^3 of the nearer edge, e.g. t = 0.5 gives 0.5 and t = 0.25 gives
            // about 0.156.
            float visEdge = Math.min(tTop * tTop * (3f - 2f * tTop), tBot * tBot * (3f - 2f * tBot));

            float alpha = baseAlpha * visEdge;
            // Skips lines that would be nearly invisible, such as those at the outer part of
            // either edge band.
            if (alpha <= 0.02f) continue;

            float curTextSize = isCurrent ? fsFocus : fsNorm;
            // Lines other than the current one shrink 3 percent per line of distance, down to 90
            // percent; e.g. 28dp at distance 2 draws at 26.32dp.
            float textSizeScale = isCurrent ? 1f : Math.max(0.9f, 1f - distance * 0.03f);
            float finalTextSize = curTextSize * textSizeScale;

            lyricPaint.setTextSize(finalTextSize);
            lyricPaint.setTypeface(isCurrent ? boldTypeface : normalTypeface);
            lyricPaint.setTextAlign(Paint.Align.LEFT);
            lyricPaint.setColor(isCurrent ? highlightColor : normalColor);
            // setAlpha after setColor overrides the colour's own alpha byte, so both text colours
            // draw at the computed alpha.
            int a = (int) (255 * clamp(alpha, 0f, 1f));
            lyricPaint.setAlpha(a);

            Paint.FontMetrics fm = lyricPaint.getFontMetrics();
            // Centres the glyphs on y, as for the hint.
            float drawY = y - (fm.ascent + fm.descent) / 2f - 0f;

            CharSequence t2 = TextUtils.ellipsize(t, lyricPaint, maxTextW, TextUtils.TruncateAt.END);
            canvas.drawText(t2.toString(), leftPad, drawY, lyricPaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // Returning false when there are no lines lets the touch fall through to parent views.
        if (lines == null || lines.isEmpty()) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any line-change animation or fling first, so the finger takes over from
                // the position now on screen.
                stopScroll();
                touching = true;
                lastTouchY = e.getY();
                // Entering manual mode also sets settleOnly, so later setPosition calls only move
                // the highlight.
                setManual(true);
                handler.removeCallbacks(autoResumeTask);
                // Returning true on down keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getY() - lastTouchY;
                lastMoveDy = dy;
                lastTouchY = e.getY();
                // Dragging down brings earlier lines into view; the position may pass either end
                // by half a line, and the release springs it back.
                scrollOffset = clamp(scrollOffset - dy, -lineHeight * 0.5f, maxScroll + lineHeight * 0.5f);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                // Velocity is the last move delta, one move per 16.7ms frame. For example, a last
                // move of 30px gives a fling velocity of -360.
                float ms = lastMoveDy;
                lastMoveDy = 0f;
                // Fling bounds are [0, maxScroll], so a fling from inside the list stops at the
                // first or last line.
                int startY = (int) scrollOffset;
                int minY = 0;
                int maxY = Math.max(0, (int) maxScroll);
                scroller.fling(0, startY, 0, (int) (-ms * 12), 0, 0, minY, maxY);
                // Spring back when dragged past either end
                if (scrollOffset < 0f || scrollOffset > maxScroll) {
                    float overtarget = clamp(scrollOffset, 0f, maxScroll);
                    // startScroll replaces the fling; e.g. a position of -36 gives a 36px move
                    // back to 0 over 320ms.
                    scroller.startScroll(0, (int) scrollOffset, 0, (int) (overtarget - scrollOffset), 320);
                }
                // This redraw starts the pass in which computeScroll reads the scroller.
                invalidate();
                // Return to the current line after a period without touch
                handler.postDelayed(autoResumeTask, 5000);
                return true;
        }
        return super.onTouchEvent(e);
    }

    private void setManual(boolean val) {
        // Ignores repeated values, so the listener fires only on an actual change.
        if (manual == val) return;
        manual = val;
        settleOnly = val;
        if (manualStateListener != null) manualStateListener.run();
    }

    public final void stopScroll() {
        // Cancelling the line-change animator leaves offset part-way; settle folds it into
        // scrollOffset so the text does not jump.
        if (scrollAnimator != null) { scrollAnimator.cancel(); scrollAnimator = null; }
        settle();
        scroller.forceFinished(true);
        handler.removeCallbacks(autoResumeTask);
    }

    @Override
    public final void computeScroll() {
        // Called by the framework during drawing; while the scroller runs, this copies its
        // position, clamped to the list range, and asks for another frame.
        if (scroller.computeScrollOffset()) {
            scrollOffset = clamp(scroller.getCurrY(), 0, maxScroll);
            invalidate();
        }
    }

    public final void animateTo(float target) {
        if (scrollAnimator != null) scrollAnimator.cancel();
        // Animates scrollOffset itself, unlike the offset-based line change in setPosition; any
        // running animator is cancelled first.
        scrollAnimator = ValueAnimator.ofFloat(scrollOffset, target);
        scrollAnimator.setDuration(340);
        scrollAnimator.setInterpolator(new DecelerateInterpolator(1.6f));
        scrollAnimator.addUpdateListener(animation -> { scrollOffset = (float) animation.getAnimatedValue(); invalidate(); });
        scrollAnimator.start();
    }

    public final void resetToCurrent() {
        // Cancels a pending auto-resume even when the view is not in manual mode.
        handler.removeCallbacks(autoResumeTask);
        if (!manual) return;
        manual = false;
        settleOnly = false;
        if (manualStateListener != null) manualStateListener.run();
        if (currentIndex >= 0) animateTo(clamp(currentIndex * lineHeight, 0, maxScroll));
    }

    @Override
    public final void onDetachedFromWindow() { stopScroll(); super.onDetachedFromWindow(); }

    public void setLines(List<LyricLine> lines) {
        this.lines = lines;
        // Nothing is highlighted until the next setPosition call finds a started line.
        currentIndex = -1;
        stopScroll();
        setManual(false);
        // Starts at the first line; updateLayout then recomputes maxScroll for the new list.
        scrollOffset = 0;
        updateLayout();
        invalidate();
    }
    /**
     * Linear blend: f = 0 gives from, f = 1 gives to, f = 0.5 the midpoint.
     */
    public static float interpolate(float f, float from, float to) { return from + (to - from) * f; }

    /** 换行动画收尾：把走完的 offset 并入 scrollOffset */
    public final void settle() {
        // The clamp also pulls back any overshoot left by a drag.
        scrollOffset = clamp(scrollOffset + offset, 0, maxScroll);
        offset = 0f;
        targetOffset = 0f;
        animating = false;
        invalidate();
    }

    /** 播放进度（毫秒）：高亮最后一个已开始的行，不在手动浏览时平滑滚到它 */
    public void setPosition(long ms) {
        if (lines == null || lines.isEmpty()) return;
        int idx = -1;
        // The scan relies on lines being ordered by startTime: it stops at the first non-null line
        // that has not started. Example: starts of 0, 3000 and 6000 with ms 4500 give index 1; ms
        // below the first start gives -1.
        for (int i = 0; i < lines.size(); i++) {
            LyricLine l = (LyricLine) lines.get(i);
            if (l != null && l.startTime <= ms) idx = i; else if (l != null) break;
        }
        // Repeated calls within the same line return here without a redraw.
        if (idx == currentIndex) return;
        currentIndex = idx;
        // While browsing, touching or before the first line, only the highlight changes.
        if (settleOnly || touching || idx < 0) { invalidate(); return; }
        if (scrollAnimator != null) scrollAnimator.cancel();
        // Folds any unfinished line change into scrollOffset, so targetOffset is measured from
        // where the text is now.
        settle();
        targetOffset = clamp(idx * lineHeight, 0, maxScroll) - scrollOffset;
        animating = true;
        scrollAnimator = ValueAnimator.ofFloat(0f, 1f);
        scrollAnimator.setDuration(340);
        scrollAnimator.setInterpolator(new DecelerateInterpolator(1.6f));
        scrollAnimator.addUpdateListener(new ValueUpdateListener(this, 0));
        scrollAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            // Folds the finished offset into scrollOffset; it is skipped when settle has already
            // cleared animating.
            @Override public void onAnimationEnd(android.animation.Animator a) { if (animating) settle(); }
        });
        scrollAnimator.start();
    }

    /**
     * -1 means no line has started.
     */
    public int getActiveIndex() { return currentIndex; }

    /**
     * Null becomes an empty string, so onDraw always has text to ellipsize.
     */
    public void setHint(String hint) { this.hint = hint == null ? "" : hint; invalidate(); }
    public void setOnManualStateChangeListener(Runnable l) { this.manualStateListener = l; }

}
