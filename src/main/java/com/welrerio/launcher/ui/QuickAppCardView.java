/*
 * Draws a titled card holding a three-column grid of shortcuts and runs the Runnable at a tapped
 * cell's position. Each shortcut is a colored circle with the first character of its label inside
 * and the full label beneath it. onDraw and onTouchEvent both call layoutGrid, which turns the
 * view size and theme scale into the shared fields startX, startY, cellWidth, cellHeight and rows,
 * so drawing and hit testing use the same geometry. labels decides what is drawn and actions what
 * is run, and the two lists are matched only by index.
 */
package com.welrerio.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import core.BackgroundRenderer;
import core.CardListener;
import core.CardTheme;

public class QuickAppCardView extends View {

    public final int columns = 3;
    /**
     * Grid geometry written by layoutGrid and read by onDraw and onTouchEvent; startX also serves
     * as the outer margin on the left, right and bottom.
     */
    public float startX = 0f;
    public float startY = 0f;
    public float cellWidth = 0f;
    public float cellHeight = 0f;
    public int rows = 1;

    /**
     * The entry at index i runs for the cell drawn from labels at index i; a label with no
     * matching action is drawn but ignores taps.
     */
    public final ArrayList<Runnable> actions = new ArrayList<>();
    public final ArrayList<String> labels = new ArrayList<>();

    public final BackgroundRenderer background = new BackgroundRenderer();
    public final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint initialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CardTheme theme = CardTheme.current();
    public float density;
    /**
     * Eight fill colors used in turn across the cells, rebuilt in onDraw from two base colors and
     * the theme background.
     */
    public final int[] palette = new int[8];

    // 缓存上次使用的主题，主题未变时不重算 palette
    public CardTheme lastTheme;
    /**
     * Size factor from CardTheme.scaleFor; at zero or below, layoutGrid computes one itself.
     */
    public float scale = 0f;

    public QuickAppCardView(Context context) {
        super(context);
        initPaints();
    }

    public QuickAppCardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints();
    }

    public QuickAppCardView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initPaints();
    }

    /**
     * Shared by every constructor; density is read once here, and each dp size below is multiplied
     * by it.
     */
    public final void initPaints() {
        density = getResources().getDisplayMetrics().density;
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextAlign(Paint.Align.LEFT);
        initialPaint.setTextAlign(Paint.Align.CENTER);
        initialPaint.setFakeBoldText(true);
    }

    public void setListener(CardListener cardListener) {
    }

    /**
     * Leaves the fields unchanged when either side is zero or negative. With density 2, scale 1, a
     * 600x400 px view and 7 labels: startX 28, title band 52, startY 80, grid height 400 - 80 - 28
     * = 292, rows ceil(7/3) = 3, cellWidth (600 - 56) / 3 ≈ 181.3, cellHeight ≈ 97.3.
     */
    public final void layoutGrid(int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (scale <= 0f) {
            scale = CardTheme.scaleFor(w / density, h / density);
        }
        startX = 14f * density * scale;
        float titleHeight = 26f * density * scale;
        startY = titleHeight + startX;
        float gridHeight = (h - startY) - startX;
        float size = labels.size();
        int columnCount = columns;
        // Math.max keeps at least one row, so cellHeight stays finite when there are no labels.
        rows = Math.max(1, (int) Math.ceil(size / columnCount));
        cellWidth = (w - (startX * 2f)) / columnCount;
        cellHeight = gridHeight / rows;
    }

    @Override
    public final void onDetachedFromWindow() {
        background.release();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // Theme and scale are fetched on every draw, so layoutGrid below uses this scale unless it
        // is zero or less.
        theme = CardTheme.current();
        scale = CardTheme.scaleFor(w / density, h / density);
        CardTheme cardTheme = theme;
        background.draw(canvas, w, h, cardTheme, density);

        layoutGrid(w, h);

        titlePaint.setTextSize(11f * density * scale);
        titlePaint.setColor(theme.secondaryTextColor);

        subtitlePaint.setTextSize(11f * density * scale);
        subtitlePaint.setColor(theme.primaryTextColor);
        initialPaint.setTextSize(18f * density * scale);

        canvas.drawText("快捷", startX, startX + 12f * density * scale, titlePaint);

        // With no labels, only the title and a centered hint line are drawn, and the palette is
        // left as it was.
        if (labels.isEmpty()) {
            subtitlePaint.setColor(theme.hintTextColor);
            canvas.drawText("在设置里添加常用应用", w / 2f, h / 2f, subtitlePaint);
            return;
        }

        // Only update palette if theme changed
        if (lastTheme != cardTheme) {
            lastTheme = cardTheme;
            // The check above compares object identity, so a new CardTheme instance with equal
            // values still rebuilds the palette. Slots 0 and 1 hold the two base colors, and slots
            // 2 to 7 mix them toward the background by the given fraction.
            palette[0] = 0xFF25D9D0;
            palette[1] = 0xFFF09030;
            palette[2] = blendColor(0xFF25D9D0, theme.backgroundColor, 0.72f);
            palette[3] = blendColor(0xFFF09030, theme.backgroundColor, 0.68f);
            palette[4] = blendColor(0xFF25D9D0, theme.backgroundColor, 0.45f);
            palette[5] = blendColor(0xFFF09030, theme.backgroundColor, 0.40f);
            palette[6] = blendColor(0xFF25D9D0, theme.backgroundColor, 0.85f);
            palette[7] = blendColor(0xFFF09030, theme.backgroundColor, 0.80f);
        }

        // The radius is 30% of the smaller cell side, capped at 22 dp times scale. With cells of
        // 181.3 x 97.3 at density 2: 0.30 x 97.3 ≈ 29.2, under the 44 px cap, so 29.2 is used.
        float radius = Math.min(cellWidth, cellHeight) * 0.30f;
        float maxRadius = 22f * density * scale;
        if (radius > maxRadius) {
            radius = maxRadius;
        }

        for (int index = 0; index < labels.size(); index++) {
            int columnCount = columns;
            // Cells fill row by row, so index 4 lands in column 1, row 1.
            int column = index % columnCount;
            int row = index / columnCount;
            float centerX = startX + column * cellWidth + cellWidth / 2f;
            float centerY = (startY + row * cellHeight) + cellHeight / 2f;
            // Colors repeat every eight cells, so index 9 uses palette[1].
            int color = palette[Math.abs(index) % palette.length];

            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(color);
            canvas.drawCircle(centerX, centerY, radius, circlePaint);

            String label = labels.get(index);
            // An empty label shows a question mark, because substring(0, 1) would throw on an
            // empty string.
            String initial = label.isEmpty() ? "?" : label.substring(0, 1);
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            // Weighted brightness picks the initial's color: above 150 gives dark text, otherwise
            // light. A fill with r = g = b = 200 scores 200 and gets dark text.
            double luma = (red * 0.299) + (green * 0.587) + (blue * 0.114);
            initialPaint.setColor(luma > 150.0 ? 0xFF11191F : 0xFFF2F5F7);
            Paint.FontMetrics fontMetrics = initialPaint.getFontMetrics();
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // down to center the glyphs vertically. Ascent -28 and descent 8 put the baseline 10
            // px below centerY.
            canvas.drawText(initial, centerX, centerY - (fontMetrics.ascent + fontMetrics.descent) / 2f, initialPaint);

            subtitlePaint.setColor(theme.primaryTextColor);
            canvas.drawText(label, centerX, (centerY + radius) + 14f * density * scale, subtitlePaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // Only a finger lift counts as a tap. layoutGrid runs again so hit testing matches the
        // current size, even before the first draw.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && !labels.isEmpty()) {
            layoutGrid(getWidth(), getHeight());
            float gridLeft = startX;
            float gridTop = startY;
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // Touches above the grid, in the title band, are ignored.
            if (y >= gridTop) {
                int column = (int) ((x - gridLeft) / cellWidth);
                int row = (int) ((y - gridTop) / cellHeight);
                if (column >= 0 && column < columns && row >= 0 && row < rows) {
                    // Row 2, column 1 maps back to index 7, the same cell that onDraw placed
                    // there.
                    int index = row * columns + column;
                    if (index >= 0 && index < actions.size()) {
                        actions.get(index).run();
                        performClick();
                    }
                }
            }
        }
        // Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this view, so ACTION_UP arrives.
        return true;
    }

    /**
     * Mixes each RGB channel linearly: t = 0 gives from and t = 1 gives to. The alpha of both
     * inputs is ignored and the result is opaque. A channel of 200 blended toward 100 at t = 0.72
     * gives 200 x 0.28 + 100 x 0.72 = 128.
     */
    public static int blendColor(int from, int to, float t) {
        float inv = 1f - t;
        int r = Math.round(Color.red(from) * inv + Color.red(to) * t);
        int g = Math.round(Color.green(from) * inv + Color.green(to) * t);
        int b = Math.round(Color.blue(from) * inv + Color.blue(to) * t);
        return Color.argb(255, r, g, b);
    }

}
