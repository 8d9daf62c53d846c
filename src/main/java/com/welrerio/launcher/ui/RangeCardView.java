/*
 * Draws a card with three range readings (electric, fuel and total), each made of a caption, a
 * number and a km line, plus a bar along the bottom filled by battery percentage. Text positions
 * are fixed dp offsets scaled only by screen density, while the bar spans the actual view width.
 * The values come from public fields set from outside the class, and onDraw refetches the theme
 * each time, so colors follow theme changes without a setter.
 */
package com.welrerio.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import core.BackgroundRenderer;
import core.CardTheme;
import core.VehicleData;

public class RangeCardView extends View {

    public final String label = "";
    public VehicleData data = new VehicleData();
    /**
     * Starts at -1; any negative value is drawn as a dash pair in the hint color instead of a
     * number.
     */
    public int electricRange = -1;
    public int fuelRange = -1;
    public int totalRange = -1;

    public final BackgroundRenderer background = new BackgroundRenderer();
    public final Paint electricPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fuelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public float density;
    public CardTheme theme = CardTheme.current();

    /**
     * Horizontal centers of the three columns and the baselines of captions, values and units, all
     * in dp; onDraw multiplies each one by density.
     */
    private static final float ELECTRIC_X = 87.8f;
    private static final float FUEL_X = 235.5f;
    private static final float TOTAL_X = 391f;
    private static final float LABEL_Y = 62.3f;
    private static final float VALUE_Y = 104.1f;
    private static final float UNIT_Y = 147.9f;
    private static final float PROGRESS_LEFT = 14f;
    private static final float PROGRESS_BOTTOM_OFFSET = 22f;

    public RangeCardView(Context context) {
        super(context);
        initPaints();
    }

    public RangeCardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints();
    }

    /**
     * The text paints are center aligned because each reading is drawn at its column's center x.
     */
    public final void initPaints() {
        density = getResources().getDisplayMetrics().density;
        electricPaint.setFakeBoldText(true);
        electricPaint.setTextAlign(Paint.Align.CENTER);
        fuelPaint.setFakeBoldText(true);
        fuelPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextAlign(Paint.Align.CENTER);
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
        theme = CardTheme.current();
        CardTheme.scaleFor(w / density, h / density);
        CardTheme cardTheme = theme;
        background.draw(canvas, w, h, cardTheme, density);

        float electricTextSize = 30f * density;
        float fuelTextSize = 35f * density;
        float unitTextSize = 12f * density;
        float labelTextSize = 20.6f * density;
        float trackWidth = 4f * density;

        electricPaint.setTextSize(electricTextSize);
        fuelPaint.setTextSize(electricTextSize);
        unitPaint.setTextSize(15f * density);
        unitPaint.setColor(theme.secondaryTextColor);
        labelPaint.setTextSize(13f * density);
        labelPaint.setColor(0xFFF09030);
        trackPaint.setColor(theme.trackColor);
        trackPaint.setStrokeWidth(trackWidth);
        progressPaint.setColor(theme.isDark ? 0xFF25D9D0 : 0xFFF09030);
        progressPaint.setStrokeWidth(trackWidth);

        float electricX = ELECTRIC_X * density;
        float fuelX = FUEL_X * density;
        float totalX = TOTAL_X * density;
        float labelY = LABEL_Y * density;
        float valueY = VALUE_Y * density;
        float unitY = UNIT_Y * density;
        float progressLeft = PROGRESS_LEFT * density;

        // smallLabelPaint below is copied from unitPaint and inherits this center alignment,
        // though its size and color are replaced.
        unitPaint.setTextAlign(Paint.Align.CENTER);

        // New paints are built on each draw, so caption size and color never change unitPaint,
        // which still draws the km lines.
        Paint smallLabelPaint = new Paint(unitPaint);
        smallLabelPaint.setTextSize(unitTextSize);
        smallLabelPaint.setColor(theme.primaryTextColor);
        smallLabelPaint.setFakeBoldText(false);
        canvas.drawText("纯电续航", electricX, labelY, smallLabelPaint);
        canvas.drawText("燃油续航", fuelX, labelY, smallLabelPaint);

        // The total caption copies the small caption paint and changes only the text size.
        Paint totalLabelPaint = new Paint(smallLabelPaint);
        totalLabelPaint.setTextSize(labelTextSize);
        canvas.drawText("总续航", totalX, 63.5f * density, totalLabelPaint);

        if (electricRange >= 0) {
            electricPaint.setColor(theme.primaryTextColor);
            canvas.drawText(String.valueOf(electricRange), electricX, valueY, electricPaint);
        } else {
            electricPaint.setColor(theme.hintTextColor);
            canvas.drawText("--", electricX, valueY, electricPaint);
        }
        canvas.drawText("km", electricX, unitY, unitPaint);

        if (fuelRange >= 0) {
            fuelPaint.setColor(theme.primaryTextColor);
            canvas.drawText(String.valueOf(fuelRange), fuelX, valueY, fuelPaint);
        } else {
            fuelPaint.setColor(theme.hintTextColor);
            canvas.drawText("--", fuelX, valueY, fuelPaint);
        }
        canvas.drawText("km", fuelX, unitY, unitPaint);

        // The larger size is set only now, after the fuel number is drawn, so the total is the
        // largest number; the next draw sets fuelPaint back to the smaller size before drawing
        // fuel.
        fuelPaint.setTextSize(fuelTextSize);
        if (totalRange >= 0) {
            fuelPaint.setColor(theme.primaryTextColor);
            canvas.drawText(String.valueOf(totalRange), totalX, valueY, fuelPaint);
        } else {
            fuelPaint.setColor(theme.hintTextColor);
            canvas.drawText("--", totalX, valueY, fuelPaint);
        }
        canvas.drawText("km", totalX, unitY, unitPaint);

        // The bar sits 22 dp above the bottom edge, with a 14 dp margin on each side. For a 1000
        // px wide view at density 2: left 28, width 944, right 972.
        float progressY = h - PROGRESS_BOTTOM_OFFSET * density;
        float progressWidth = w - progressLeft * 2f;
        float progressRight = progressLeft + progressWidth;
        canvas.drawLine(progressLeft, progressY, progressRight, progressY, trackPaint);
        // A negative percentage leaves only the track. Values above 100 are clamped so the fill
        // never passes the track end. At 50% the fill ends at 28 + 0.5 x 944 = 500.
        if (data.batteryPercent >= 0f) {
            float progress = Math.min(1f, data.batteryPercent / 100f);
            float progressEnd = progressLeft + progress * progressWidth;
            canvas.drawLine(progressLeft, progressY, progressEnd, progressY, progressPaint);
        }

        if (!label.isEmpty()) {
            float textWidth = labelPaint.measureText(label);
            canvas.drawText(label, progressRight - textWidth, 188f * density, labelPaint);
        }
    }
}
