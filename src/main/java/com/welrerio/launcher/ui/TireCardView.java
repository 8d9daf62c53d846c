/*
 * Draws a top view of the car in the middle of the card, with four tire readings around it, each a
 * temperature line above a pressure line. Tire data comes from the VehicleData passed to setData
 * and is read by position: index 0 top left, 1 top right, 2 bottom left, 3 bottom right. onDraw
 * refreshes the theme, places the image from the view size and density, then passes each tire to
 * drawTireReading, which reads that refreshed theme field. Clicks go to the BackClickListener
 * installed during construction.
 */
package com.welrerio.launcher.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welrerio.launcher.R;

import core.BackClickListener;
import core.BackgroundRenderer;
import core.CardTheme;
import core.OnTireClickListener;
import core.TireData;
import core.VehicleData;

public class TireCardView extends View {

    public static final int UNSET_VALUE = 0x00;

    public VehicleData data = new VehicleData();
    public final BackgroundRenderer background = new BackgroundRenderer();
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint alertPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF carRect = new RectF();

    public OnTireClickListener listener;
    /**
     * Decoded lazily on the first draw and reused after that.
     */
    public Bitmap carBitmap;
    public float density;
    public CardTheme theme = CardTheme.current();

    // Width-to-height ratio used while the car image is unavailable
    private static final float DESIGN_CAR_ASPECT_RATIO = 0.47637796f;

    public TireCardView(Context context) {
        super(context);
        initPaints();
    }

    public TireCardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints();
    }

    /**
     * Making the view clickable and focusable lets the click listener set here receive taps.
     */
    public final void initPaints() {
        density = getResources().getDisplayMetrics().density;
        setClickable(true);
        setFocusable(true);
        setOnClickListener(new BackClickListener(this, 8));
        fillPaint.setStyle(Paint.Style.FILL);
        tempPaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setFakeBoldText(true);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        unitPaint.setTextAlign(Paint.Align.LEFT);
        alertPaint.setFakeBoldText(true);
        alertPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Returns null when there is no data or the index is past the end of the list; drawTireReading
     * then shows placeholders. The index must not be negative.
     */
    public final TireData getTire(int index) {
        VehicleData vehicleData = data;
        if (vehicleData == null || index >= vehicleData.tires.size()) {
            return null;
        }
        return data.tires.get(index);
    }

    /**
     * A null argument becomes an empty VehicleData, so the draw code never reads null data;
     * invalidate schedules a redraw with the new values.
     */
    public final void setData(VehicleData vehicleData) {
        data = vehicleData != null ? vehicleData : new VehicleData();
        invalidate();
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

        // BitmapFactory returns null when decoding fails; in that case no image is drawn, and
        // decoding is tried again on the next draw.
        if (carBitmap == null) {
            carBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.car_topview);
        }

        // The image takes 76% of the view height, and its width follows the aspect ratio: a 400 px
        // tall view with a 0.5 ratio gives a 304 x 152 px image.
        float imageHeight = h * 0.76f;
        Bitmap bitmap = carBitmap;
        float aspectRatio = bitmap != null && bitmap.getHeight() > 0
                ? (float) carBitmap.getWidth() / carBitmap.getHeight()
                : DESIGN_CAR_ASPECT_RATIO;
        float imageWidth = imageHeight * aspectRatio;
        float centerX = w / 2f;
        // The image center sits 9.45 dp above the view center.
        float centerY = (h / 2f) - 9.45f * density;
        if (carBitmap != null) {
            float halfWidth = imageWidth / 2f;
            float halfHeight = imageHeight / 2f;
            carRect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
            canvas.drawBitmap(carBitmap, null, carRect, bitmapPaint);
        }

        // Both reading rows are raised by the same 9.45 dp as the image. The top row sits at 30%
        // of the height and the bottom row at 72%; the left readings are at 94 and 98 dp, the
        // right ones at 373 dp.
        float pointAdjust = 9.45f * density;
        float columnX = 373f * density;
        TireData leftData = getTire(0);
        float topPointY = 0.30f * h;
        drawTireReading(canvas, leftData, 94f * density, topPointY - pointAdjust);
        drawTireReading(canvas, getTire(1), columnX, topPointY - pointAdjust);
        TireData bottomLeftData = getTire(2);
        float bottomPointY = h * 0.72f;
        drawTireReading(canvas, bottomLeftData, 98f * density, bottomPointY - pointAdjust);
        drawTireReading(canvas, getTire(3), columnX, bottomPointY - pointAdjust);
    }

    public final void drawTireReading(Canvas canvas, TireData tireData, float centerX, float y) {
        // A temperature of -50 or lower counts as missing and shows a dash pair; valid values are
        // rounded to whole degrees by %.0f.
        boolean hasTemp = tireData != null && tireData.temperature > -50f;
        String tempText = hasTemp
                ? String.format("%.0f", tireData.temperature)
                : "--";

        tempPaint.setTextSize(18f * density);
        tempPaint.setColor(theme.primaryTextColor);
        tempPaint.setFakeBoldText(true);
        unitPaint.setTextSize(18f * density);
        unitPaint.setColor(theme.secondaryTextColor);
        unitPaint.setFakeBoldText(false);

        // Value and unit are measured together and drawn from one left edge, so the pair is
        // centered on centerX. A 20 px value with a 30 px unit and centerX 100 starts at 75 and
        // puts the unit at 95.
        float tempUnitWidth = unitPaint.measureText(" \u00b0C");
        float tempValueWidth = tempPaint.measureText(tempText);
        float tempStartX = centerX - (tempValueWidth + tempUnitWidth) / 2f;

        // Left alignment replaces the center alignment set in initPaints, because the start x is
        // already computed here.
        tempPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(tempText, tempStartX, y, tempPaint);

        unitPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(" \u00b0C", tempStartX + tempPaint.measureText(tempText), y, unitPaint);

        // Zero or negative pressure counts as missing. An alert switches to alertPaint and a fixed
        // alert color, whatever the theme.
        boolean hasPressure = tireData != null && tireData.pressure > 0f;
        boolean alert = tireData != null && tireData.alert;
        // The pressure baseline sits 30 dp below the temperature baseline.
        float pressureY = y + 30f * density;
        String pressureText = hasPressure ? String.format("%.0f", tireData.pressure) : "--";

        Paint pressurePaint = alert ? alertPaint : valuePaint;
        pressurePaint.setTextSize(32f * density);
        pressurePaint.setColor(alert ? 0xFFEF7D7D : theme.primaryTextColor);
        unitPaint.setTextSize(18f * density);
        unitPaint.setColor(theme.secondaryTextColor);

        float pressureUnitWidth = unitPaint.measureText(" kPa");
        float pressureValueWidth = pressurePaint.measureText(pressureText);
        // Centered in the same way as the temperature pair above.
        float pressureStartX = centerX - (pressureValueWidth + pressureUnitWidth) / 2f;

        pressurePaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(pressureText, pressureStartX, pressureY, pressurePaint);

        unitPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(" kPa", pressureStartX + pressurePaint.measureText(pressureText), pressureY, unitPaint);
    }

    public void setOnTireClickListener(OnTireClickListener tireClickListener) {
        listener = tireClickListener;
    }
}
