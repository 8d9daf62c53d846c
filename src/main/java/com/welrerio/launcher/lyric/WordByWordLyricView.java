/*
 * Custom View that draws one lyric line, the entry at currentIndex, left-aligned and vertically
 * centred. It draws the full text in a translucent paint, then redraws it in white clipped to a
 * width equal to getProgress() times the text width. setLyric swaps the list and clears the
 * selection, and setTextSizePx updates both paints; each calls invalidate so onDraw repaints. In
 * getProgress the playback position is the constant 0, so the result depends only on the line and
 * word start times.
 */
package com.welrerio.launcher.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import app.voice.LyricLine;
import internal.LyricWord;

/**
 * 逐字平滑高亮歌词 View。
 *
 * <p>渲染思路：
 * <ol>
 *   <li>每行只绘制两份：{@link #basePaint} 画全文（半透明白，未唱部分）；
 *       {@link #progressPaint} 用 {@link Canvas#clipRect(float, float, float, float)} 裁成 0..progress*width，
 *       再画一遍（白色，已唱部分）。</li>
 *   <li>有逐字数据时按字的起始时间计算进度；没有时用整行起始时间到下一行起始时间线性计算。</li>
 *   <li>setTextSizePx 调完即 invalidate。</li>
 * </ol>
 */
public class WordByWordLyricView extends View {

    /**
     * Stays null until setLyric; getProgress and onDraw both check for null before indexing.
     */
    public List<LyricLine> lines;

    /**
     * -1 means no line is selected, and onDraw then draws nothing.
     */
    public int currentIndex = -1;

    /**
     * The two paints share size and typeface and differ only in colour, so both texts line up
     * exactly and the clipped copy covers the base copy.
     */
    public final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Field initialisers run before the constructor body, so initPaints already sees 84.
     */
    public float textSizePx = 84f;

    public final int baseColor = 0x99FFFFFF;       // ~60% 白，未唱
    public final int highlightColor = 0xFFFFFFFF;  // 纯白，已唱

    public WordByWordLyricView(Context ctx) {
        super(ctx);
        initPaints();
    }

    public WordByWordLyricView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initPaints();
    }

    public WordByWordLyricView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        initPaints();
    }

    public final void initPaints() {
        Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        basePaint.setTextSize(textSizePx);
        basePaint.setTypeface(tf);
        basePaint.setColor(baseColor);
        progressPaint.setTextSize(textSizePx);
        progressPaint.setTypeface(tf);
        progressPaint.setColor(highlightColor);
    }

    /**
     * Clearing the index keeps an index from the old list from being applied to a new, possibly
     * shorter one.
     */
    public void setLyric(List<LyricLine> l) {
        lines = l;
        currentIndex = -1;
        invalidate();
    }

    public void setTextSizePx(float sizePx) {
        textSizePx = sizePx;
        basePaint.setTextSize(textSizePx);
        progressPaint.setTextSize(textSizePx);
        invalidate();
    }

    /**
     * 计算整行进度：返回 [0, 1]。优先用逐字结构；无 words 时用整行 start→end 线性兜底。
     * 当前播放位置固定为 0。
     */
    public float getProgress() {
        if (lines == null || currentIndex < 0 || currentIndex >= lines.size()) {
            return 0f;
        }
        LyricLine current = lines.get(currentIndex);

        boolean hasWords = current.words != null && !current.words.isEmpty();
        if (!hasWords) {
            // 无逐字数据：从本行起始时间平滑到下一行起始时间（末行为起始时间 + 4s）。
            long start = current.startTime;
            // A line's span ends where the next line starts; the last line is given 4000 ms.
            long end = (currentIndex + 1 < lines.size())
                ? lines.get(currentIndex + 1).startTime
                : start + 4000L;
            // A span that is zero or negative, such as a next line with an equal start time,
            // counts as complete and avoids dividing by zero.
            if (end <= start) return 1f;
            long pos = 0L;
            // Example: start 1000 and end 3000 give (0 - 1000) / 2000 = -0.5, clamped to 0.
            float t = (float) (pos - start) / (float) (end - start);
            return Math.max(0f, Math.min(1f, t));
        }

        // 逐字：找到当前位置对应的 word，线性内插 progress；已过去 word 全白、未到 word 全灰。
        long pos = 0L;
        for (int j = 0; j < current.words.size(); j++) {
            LyricWord word = current.words.get(j);
            long wordStart = word.startTime;
            // Each word runs until the next word starts; the last word is given 400 ms.
            long wordEnd = (j + 1 < current.words.size())
                ? current.words.get(j + 1).startTime
                : wordStart + 400L;
            if (pos >= wordStart && pos < wordEnd) {
                float wordProg = (wordEnd <= wordStart) ? 1f
                    : (float) (pos - wordStart) / (float) (wordEnd - wordStart);
                wordProg = Math.max(0f, Math.min(1f, wordProg));
                // Whole words before j count as 1 each. Example: 4 words starting at 0, 300, 600
                // and 900 with pos 0 give j = 0 and wordProg 0, so 0 / 4 = 0.
                return (j + wordProg) / current.words.size();
            }
            if (pos < wordStart) {
                // pos falls before word j, so only the j earlier words count as sung.
                return (float) j / current.words.size();
            }
        }
        // Reached when every word's span ends at or before pos.
        return 1f;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lines == null || currentIndex < 0 || currentIndex >= lines.size()) return;

        String currentText = lines.get(currentIndex).text;
        if (currentText == null || currentText.isEmpty()) return;

        canvas.save();

        // 基线：居中垂直对齐
        float cy = getHeight() / 2f;
        Paint p = basePaint;
        // ascent is negative, so this is the offset from the text's centre to its baseline.
        // Example: ascent -80 and descent 20 give -30, so the baseline sits 30 px below the view's
        // centre.
        float basePadBottom = (p.descent() + p.ascent()) / 2f;
        float baseline = cy - basePadBottom;

        canvas.drawText(currentText, 0, baseline, basePaint);

        float progress = getProgress();
        // The highlighted width is a share of the whole line's width, not the width of the sung
        // words.
        float progressWidth = (progress <= 0f) ? 0f
            : (progress >= 1f) ? basePaint.measureText(currentText)
            : basePaint.measureText(currentText) * progress;

        if (progressWidth > 0) {
            canvas.save();
            // The clip keeps the white copy to the left part only, and the inner restore removes
            // the clip before the outer restore.
            canvas.clipRect(0, 0, progressWidth + 0f, getHeight());
            canvas.drawText(currentText, 0, baseline, progressPaint);
            canvas.restore();
        }

        canvas.restore();
    }
}
