/*
 * Draws an energy summary card: the glass background from BackgroundRenderer, a labelled trip
 * distance with a km unit, an accent divider, and two lower figures, fuel on the left and
 * electricity on the right. setData copies the three numbers from EnergyData and requests a
 * redraw. onDraw reads the current CardTheme again on every pass, so colours follow theme changes
 * without extra calls. Positions are fixed dp offsets multiplied by density, except the right
 * column, which is anchored to the view width.
 */
package com.welrerio.launcher.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import core.BackgroundRenderer;
import core.CardTheme;
import o.EnergyData;

public class EnergyCardView extends View {

    public final float density;
    /**
     * Holds background resources that are released on detach.
     */
    public final BackgroundRenderer glass = new BackgroundRenderer();

    /**
     * Alignment and weight are set once in the constructor; onDraw sets size and colour on every
     * pass.
     */
    public final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fuelValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint kwhUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Replaced with CardTheme.current() at the start of every draw.
     */
    public CardTheme theme = CardTheme.current();

    // Negative values mean "no data" and are drawn as "--"
    public float tripKm = -1f;
    public float avgElectricity = -1f;
    public float avgFuel = -1f;

    public EnergyCardView(Context c) { this(c, null); }
    public EnergyCardView(Context c, AttributeSet a) { this(c, a, 0); }
    public EnergyCardView(Context c, AttributeSet a, int d) {
        super(c, a, d);
        // Clickable, so the default touch handling delivers clicks to an attached listener.
        setClickable(true);
        final Resources r = getResources();
        density = r.getDisplayMetrics().density;

        valuePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        valuePaint.setTextAlign(Paint.Align.LEFT);
        unitPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTextAlign(Paint.Align.LEFT);

        fuelValuePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        fuelValuePaint.setTextAlign(Paint.Align.LEFT);
        kwhUnitPaint.setTextAlign(Paint.Align.LEFT);

        linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public final void onDetachedFromWindow() {
        glass.release();
        super.onDetachedFromWindow();
    }

    public void setData(EnergyData data) {
        // A null update is ignored, and the previous figures stay on screen.
        if (data == null) return;
        tripKm = data.tripKm;
        avgElectricity = data.avgElectricity;
        avgFuel = data.avgFuel;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth();
        final int h = getHeight();
        if (w <= 0 || h <= 0) return;
        theme = CardTheme.current();
        // Passes the card size in dp, e.g. 900x600 pixels at density 2 gives 450x300.
        CardTheme.scaleFor(w / density, h / density);
        glass.draw(canvas, w, h, theme, density);

        // Every size and position below is in dp times this factor, e.g. the 60dp trip value is
        // 120px at density 2.
        final float fs = density;
        final float fTripVal = 60f * fs;
        final float fTripUnit = 19f * fs;
        final float fLabel = 17f * fs;
        final float fRowVal = 24f * fs;
        final float fRowUnit = 15f * fs;

        final float padX = 20f * fs;

        valuePaint.setColor(theme.primaryTextColor);
        valuePaint.setTextSize(fTripVal);
        unitPaint.setColor(theme.secondaryTextColor);
        unitPaint.setTextSize(fTripUnit);
        labelPaint.setColor(theme.secondaryTextColor);
        labelPaint.setTextSize(fLabel);
        fuelValuePaint.setColor(theme.primaryTextColor);
        fuelValuePaint.setTextSize(fRowVal);
        kwhUnitPaint.setColor(theme.secondaryTextColor);
        kwhUnitPaint.setTextSize(fRowUnit);
        linePaint.setColor(theme.trackColor);
        linePaint.setStrokeWidth(Math.max(1f, density));

        labelPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("\u81ea\u4e0a\u6b21\u8865\u80fd", padX, 31.6f * fs, labelPaint);
        // One decimal place, e.g. 123.45 shows as 123.5; any negative value shows the dash
        // placeholder.
        final String tripText = tripKm >= 0f ? String.format("%.1f", tripKm) : "--";
        valuePaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(tripText, 179.5f * fs, 114.2f * fs, valuePaint);
        unitPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("km", 261.4f * fs, 110.3f * fs, unitPaint);

        final float lineY = 121.9f * fs;
        // The divider colour depends only on isDark and replaces the trackColor set above.
        linePaint.setColor(theme.isDark ? 0xFF25D9D0 : 0xFFF09030);
        canvas.drawLine(12f * fs, lineY, 443f * fs, lineY, linePaint);

        final float rowY = 182.6f * fs;
        labelPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("\u7b49\u6548\u6cb9\u8017 L/100km", padX, 151.8f * fs, labelPaint);
        // Two decimals for fuel, e.g. 6.254 shows 6.25.
        final String fuelText = avgFuel >= 0f ? String.format("%.2f", avgFuel) : "--";
        fuelValuePaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(fuelText, padX, rowY, fuelValuePaint);
        // The unit follows the measured width of the value plus a 3dp gap; e.g. a 50px value at
        // density 1 puts the unit at x 73.
        final float fuelWidth = fuelValuePaint.measureText(fuelText);
        kwhUnitPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("L", padX + fuelWidth + 3f * fs, rowY, kwhUnitPaint);

        // The right column is anchored to the width minus the same 20dp padding.
        final float rightX = w - padX;
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("\u5e73\u5747\u7535\u8017 kWh/100km", rightX, 151.8f * fs, labelPaint);
        final String elecText = avgElectricity >= 0f ? String.format("%.1f", avgElectricity) : "--";
        fuelValuePaint.setTextAlign(Paint.Align.RIGHT);
        // The value ends 4dp before the measured unit width, so the right-aligned value and unit
        // sit side by side.
        final float kwhWidth = kwhUnitPaint.measureText("kWh");
        canvas.drawText(elecText, rightX - kwhWidth - 4f * fs, rowY, fuelValuePaint);
        kwhUnitPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("kWh", rightX, rowY, kwhUnitPaint);
    }

}
