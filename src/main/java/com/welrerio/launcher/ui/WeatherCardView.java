/*
 * Draws a weather card as a custom view. It paints a themed background, a location pin with a
 * subtitle, a large condition icon, the centred temperature and condition text, a forecast row
 * that shrinks to fit, and a bottom row of wind, humidity, UV and an AQI bar. The weather data
 * sits in public fields. updateWeather and setForecast change it and call invalidate, so onDraw
 * lays everything out again from those fields and the current CardTheme on every frame. The
 * helpers drawSun, drawCloud, drawDotLabel and drawSeparator each draw one element at a given
 * position, and the last two return the x where the next element starts.
 */
package com.welrerio.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import common.AppSettings;
import core.BackgroundRenderer;
import core.CardTheme;

public class WeatherCardView extends View {
    /**
     * Taken from the display metrics in both constructors, and every layout size in onDraw
     * multiplies a design value in dp by it; on a density of 3, the 52dp temperature text becomes
     * 156px.
     */
    public final float density;
    public final BackgroundRenderer backgroundRenderer = new BackgroundRenderer();

    /**
     * Read again from CardTheme.current() at the start of each onDraw, so updateWeather decides
     * night from whatever palette the last frame (or construction) stored.
     */
    public CardTheme palette = CardTheme.current();
    public float scale = 1.0f;

    // Paints
    public final Paint temperaturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint conditionPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint forecastPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint         = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Created on the first drawCloud or drawSun call and then reused.
     */
    public Paint cloudPaint;
    public Paint sunPaint;
    public final Paint barTrackPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint barFillPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Drawables
    public Drawable iconDrawable;

    public String condition  = "";
    public String temperature = "--";
    public String subtitle   = "";
    public String wind       = "";
    public String humidity   = "";
    public String uvText     = "";
    /**
     * -1 means no reading; getAqiColor and the AQI bar treat any value of 0 or below as absent.
     */
    public int aqi = -1;
    public String aqiLabel   = "";
    public boolean night     = false;
    /**
     * onDraw reads indices 0 to 3 of each row: label, condition, bold value, and the value drawn
     * after a "/". A row with fewer than four entries makes onDraw throw.
     */
    public String[][] forecast = EMPTY_FORECAST;
    /**
     * Shared by drawCloud and the location pin in onDraw; each use resets it before building its
     * transform.
     */
    public final Matrix matrix = new Matrix();
    public final Path cloudPath = new Path();
    public final RectF iconBounds = new RectF();
    public final RectF barBounds = new RectF();

    /**
     * Cloud outline in design units spanning about x 3..98 and y 22..68, so it is 95 wide and 46
     * tall with its centre at (50.5, 45). drawCloud uses those numbers to centre and scale it.
     */
    public static final Path CLOUD_PATH;
    static {
        CLOUD_PATH = new Path();
        CLOUD_PATH.moveTo(20, 68); CLOUD_PATH.cubicTo(10, 68, 3, 61, 3, 53);   CLOUD_PATH.cubicTo(3, 45, 9, 39, 17, 38);
        CLOUD_PATH.cubicTo(19, 29, 27, 22, 36, 22);  CLOUD_PATH.cubicTo(43, 22, 49, 26, 52, 31);
        CLOUD_PATH.cubicTo(56, 25, 63, 22, 70, 23);  CLOUD_PATH.cubicTo(79, 24, 85, 31, 86, 40);
        CLOUD_PATH.cubicTo(93, 42, 98, 48, 98, 56);  CLOUD_PATH.cubicTo(98, 63, 92, 68, 84, 68);
        CLOUD_PATH.close();
    }
    /**
     * A shared zero-length array stands in for "no forecast", so onDraw can test forecast.length
     * without a null check.
     */
    public static final String[][] EMPTY_FORECAST = new String[0][];

    public WeatherCardView(Context context) {
        super(context); density = getResources().getDisplayMetrics().density;
    }
    public WeatherCardView(Context context, AttributeSet attrs) {
        super(context, attrs); density = getResources().getDisplayMetrics().density;
    }

    /**
     * Passes the stored temperature and subtitle back through updateWeather, so the icon and night
     * flag are refreshed along with the condition.
     */
    public void setCondition(String condition) { updateWeather(condition, this.temperature, subtitle); }
    /**
     * A null argument becomes EMPTY_FORECAST, which keeps the forecast.length checks in onDraw
     * valid.
     */
    public void setForecast(String[][] forecast) { this.forecast = forecast == null ? EMPTY_FORECAST : forecast; invalidate(); }

    /**
     * Picks one colour per band, with upper limits of 50, 100 and 150; an aqi of 120 falls in the
     * third band, and anything above 150 gets the last colour.
     */
    public final int getAqiColor() {
        if (aqi <= 0) return palette.hintTextColor;
        else if (aqi <= 50) return 0xFF4CD97B;
        else if (aqi <= 100) return 0xFFFFD166;
        else if (aqi <= 150) return 0xFFFF9F43;
        else return 0xFFEF7D7D;
    }

    /**
     * Moves CLOUD_PATH's centre to the origin, scales it uniformly by s = min(width/95, height/46)
     * to keep its shape, then moves it to (cx, cy). For example, width 190 and height 138 give s =
     * 2 and a 190 by 92 cloud. The cloud is filled first, then outlined with a stroke of scale *
     * s.
     */
    public final void drawCloud(Canvas canvas, float cx, float cy, float width, float height, boolean night, float scale) {
        if (cloudPaint == null) cloudPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float sx = width / 95f, sy = height / 46f, s = Math.min(sx, sy);
        matrix.reset();
        matrix.postTranslate(-50.5f, -45f);
        matrix.postScale(s, s);
        matrix.postTranslate(cx, cy);
        CLOUD_PATH.transform(matrix, cloudPath);
        cloudPaint.setStyle(Paint.Style.FILL);
        cloudPaint.setColor(night ? 0xF2FFFFFF : 0xE022252A);
        canvas.drawPath(cloudPath, cloudPaint);
        cloudPaint.setStyle(Paint.Style.STROKE);
        cloudPaint.setStrokeWidth(scale * s);
        cloudPaint.setColor(night ? 0x73FFFFFF : 0x26000000);
        canvas.drawPath(cloudPath, cloudPaint);
    }

    /**
     * When glowFactor is above 1, it first draws a halo of radius r * glowFactor that fades to
     * transparent between 62% and 100% of that radius; r = 30 with 1.35 gives a 40.5 halo. It then
     * draws the disc with a diagonal gradient. New shaders are allocated on every call.
     */
    public final void drawSun(Canvas canvas, float cx, float cy, float r, float glowFactor) {
        if (sunPaint == null) sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (glowFactor > 1f) {
            float gr = r * glowFactor;
            sunPaint.setShader(new RadialGradient(cx, cy, gr, new int[]{0x59F09030, 0x00F09030},
                new float[]{0.62f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, gr, sunPaint);
        }
        sunPaint.setShader(new LinearGradient(cx - r * 0.5f, cy - r, cx + r * 0.5f, cy + r,
            new int[]{0xFFF8AB3E, 0xFFF09030, 0xFFE5821F}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, sunPaint);
    }

    /**
     * Null condition and subtitle become empty strings, and a null or empty temperature shows as
     * "--". The icon lookup uses the cleaned condition.
     */
    public final void updateWeather(String condition, String temperature, String subtitle) {
        this.condition = condition != null ? condition : "";
        this.temperature = temperature != null && !temperature.isEmpty() ? temperature : "--";
        this.subtitle = subtitle != null ? subtitle : "";
        night = (palette == CardTheme.DARK);
        iconDrawable = AppSettings.iconFor(getContext(), this.condition, night);
        invalidate();
    }

    /**
     * Releases the renderer's resources before the superclass detaches the view.
     */
    @Override public final void onDetachedFromWindow() { backgroundRenderer.release();  super.onDetachedFromWindow(); }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        // Nothing is drawn until the view has a real size.
        if (width <= 0 || height <= 0) return;
        palette = CardTheme.current();
        float dpW = width / density, dpH = height / density;
        // scale is kept up to date here. Spacing in onDraw, drawDotLabel and drawSeparator uses
        // density.
        scale = CardTheme.scaleFor(dpW, dpH);
        backgroundRenderer.draw(canvas, width, height, palette, density);

        final float SCALE = density;
        final float iconW = 164f * SCALE, iconH = 123f * SCALE, tempSz = 52f * SCALE;
        final float condSz = 20f * SCALE, smallSz = 16f * SCALE;
        labelPaint.setColor(palette.primaryTextColor);
        labelPaint.setTextSize(18.4f * SCALE);
        // dotPaint is shared by the pin, the stat dots and the separators, so each use sets its
        // own colour and style.
        if (dotPaint.getShader() == null) dotPaint.setColor(palette.secondaryTextColor);

        final float locIconL = 41.4f * SCALE, locIconT = 38.5f * SCALE;
        final float locIconSz = 7f * SCALE, locPinScale = locIconSz / 7f;
        // Builds the pin in a 24-unit box: two arcs and two curves form the teardrop, and a circle
        // at (12, 9) is cut out as a hole by the EVEN_ODD fill. The transform centres it on (12,
        // 12), scales it by locIconSz / 7 (which equals density) and places it at (41.4, 38.5)dp.
        Path locPinP = new Path(); locPinP.setFillType(Path.FillType.EVEN_ODD);
        locPinP.addArc(new RectF(5, 2, 19, 16), 270, -90);
        locPinP.cubicTo(5, 14.25f, 12, 22, 12, 22); locPinP.cubicTo(12, 22, 19, 14.25f, 19, 9);
        locPinP.addArc(new RectF(5, 2, 19, 16), 0, -90); locPinP.close();
        locPinP.addCircle(12, 9, 2.5f, Path.Direction.CCW);
        matrix.reset(); matrix.postTranslate(-12, -12); matrix.postScale(locPinScale, locPinScale); matrix.postTranslate(locIconL, locIconT);
        locPinP.transform(matrix);
        dotPaint.setColor(palette.secondaryTextColor); dotPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(locPinP, dotPaint);
        canvas.drawText(subtitle, 53.4f * SCALE, 43.6f * SCALE, labelPaint);

        boolean isDark = (palette == CardTheme.DARK);
        String cs = condition.isEmpty() ? "" : AppSettings.normalizeCondition(condition);
        // These three conditions are drawn as vectors below, so the drawable from updateWeather is
        // dropped.
        if ("sunny".equals(cs) || "overcast".equals(cs) || "partly_cloudy".equals(cs)) iconDrawable = null;

        // iconL is used as the icon's centre x. The top sits above the card, so the centre y is
        // -14.9 + 123/2 = 46.6dp.
        final float iconL = 382.1f * SCALE, iconT = -14.9f * SCALE;
        final float iconCx = iconL, iconCy = iconT + iconH / 2f;
        if (!condition.isEmpty()) {
            if ("sunny".equals(cs)) {
                // Radius = min(164/104, 123/100) * 30 = 1.23 * 30, about 36.9dp, with a 1.35 halo.
                drawSun(canvas, iconCx, iconCy + 6f * SCALE,
                        Math.min(iconW / 104f, iconH / 100f) * 30f, 1.35f);
            } else if ("overcast".equals(cs) || "partly_cloudy".equals(cs)) {
                boolean partlyCloudy = "partly_cloudy".equals(cs);
                // s is about 1.23dp per design unit. Passing 95s by 46s to drawCloud makes its own
                // scale equal s, and the partly cloudy sun (radius 24s) sits up and to the left of
                // the cloud.
                float s = Math.min(iconW / 104f, iconH / 100f);
                if (partlyCloudy) {
                    drawSun(canvas,
                            iconCx - s * 12f,
                            iconCy - s * 18f,
                            s * 24f,
                            1.35f);
                }
                drawCloud(canvas,
                        iconCx - s * 1.5f,
                        iconCy - s * 5f,
                        s * 95f,
                        s * 46f,
                        isDark,
                        1.5f);
            } else if (iconDrawable != null) {
                // The drawable is centred on iconCx, and its bounds are cut to whole pixels.
                float ix = iconCx - iconW/2f;
                iconBounds.set(ix, iconT, ix + iconW, iconT + iconH);
                iconDrawable.setBounds((int)ix, (int)iconT, (int)(ix+iconW), (int)(iconT+iconH));
                iconDrawable.draw(canvas);
            }
        }

        temperaturePaint.setColor(palette.primaryTextColor); temperaturePaint.setTextSize(tempSz); temperaturePaint.setFakeBoldText(false);
        // Both texts are centred on x = 235.5dp by subtracting half their measured width.
        float tw = temperaturePaint.measureText(temperature);
        canvas.drawText(temperature, (235.5f * SCALE) - tw / 2f, 54.9f * SCALE, temperaturePaint);

        conditionPaint.setColor(palette.primaryTextColor); conditionPaint.setTextSize(condSz); conditionPaint.setFakeBoldText(true);
        float cw = conditionPaint.measureText(condition);
        canvas.drawText(condition, (235.5f * SCALE) - cw / 2f, 95.5f * SCALE, conditionPaint);

        float forecastIconGap = 7f * SCALE;
        boolean hasFc = forecast.length > 0;
        // The forecast row is 32dp tall and starts at 175.4dp, so its vertical centre fcY comes to
        // 191.4dp.
        float lhFc = hasFc ? 32f * SCALE : 0;
        final float fcArea = hasFc ? 175.4f * SCALE : 0;
        final Paint fP = forecastPaint;

        float cS = 30f * SCALE, cI = 23f * SCALE, cT = 14f * SCALE, cGap = 18f * SCALE;
        float totFc = 0;
        if (hasFc) {
            for (int i = 0, n = forecast.length; i < n; i++) {
                String[] fc = forecast[i]; fP.setTextSize(cT);
                // Width of one entry: label, gap, icon, gap, bold value, 3dp, then "/" plus the
                // last value. This matches the steps of the drawing loop below.
                float w = fP.measureText(fc[0]) + forecastIconGap + cS + forecastIconGap + fP.measureText(fc[2]) + 3*SCALE + fP.measureText("/" + fc[3]);
                totFc += w;
            }
            float maxW = 415f * SCALE;
            float content = totFc + cGap * (forecast.length - 1);
            // Shrink the whole forecast row proportionally when it is wider than the card
            if (content > maxW && content > 0) {
                // Every size is scaled by rs and the widths are measured again at the new text
                // size. For example, 500dp of content gives rs = 0.83. The 3 * SCALE * rs term
                // equals the 3 * cT / 14 used when drawing, so the measured and drawn widths
                // agree.
                float rs = maxW / content; cT *= rs; forecastIconGap *= rs; cGap *= rs; cS *= rs; cI *= rs; totFc = 0;
                for (int i = 0, n = forecast.length; i < n; i++) {
                    String[] fc = forecast[i]; fP.setTextSize(cT);
                    totFc += fP.measureText(fc[0]) + forecastIconGap + cS + forecastIconGap + fP.measureText(fc[2]) + 3*SCALE*rs + fP.measureText("/" + fc[3]);
                }
                content = totFc + cGap * (forecast.length - 1);
            }
            float maxW2 = 415f * SCALE;
            // The baseline is set 0.35 of the text size below the row centre, so the text lines up
            // with the icons centred on fcY.
            float fcY = fcArea + lhFc * 0.5f, textY = fcY + cT * 0.35f;
            // Centres the row in 415dp and adds a 28dp margin; 315dp of content starts at (415 -
            // 315) / 2 + 28 = 78dp. Content that is too wide is clamped so it starts at the 28dp
            // margin.
            float curX = Math.max(0, (maxW2 - content) / 2f) + 28f*SCALE;
            fP.setTextAlign(Paint.Align.LEFT);

            for (int i = 0; i < forecast.length; i++) {
                String[] fc = forecast[i];
                fP.setTextSize(cT); fP.setFakeBoldText(false); fP.setColor(palette.secondaryTextColor);
                canvas.drawText(fc[0], curX, textY, fP); curX += fP.measureText(fc[0]) + forecastIconGap;

                float iconCenterX = curX + cS / 2f, iconCenterY = fcY;
                String fcCond = AppSettings.normalizeCondition(fc[1]);
                float iconScale = Math.min(cS / 104f, cI / 100f);
                if ("sunny".equals(fcCond)) {
                    drawSun(canvas, iconCenterX, iconCenterY, iconScale * 30f, 1.15f);
                } else if ("overcast".equals(fcCond)) {
                    drawCloud(canvas, iconCenterX - iconScale * 1.5f, iconCenterY - iconScale * 5f,
                            iconScale * 95f, iconScale * 46f, isDark, 1.8f);
                } else if ("partly_cloudy".equals(fcCond)) {
                    drawSun(canvas, iconCenterX - iconScale * 12f, iconCenterY - iconScale * 18f,
                            iconScale * 22f, 1.15f);
                    drawCloud(canvas, iconCenterX - iconScale * 1.5f, iconCenterY - iconScale * 5f,
                            iconScale * 95f, iconScale * 46f, isDark, 1.8f);
                } else {
                    // Any other condition loads a drawable for every entry on every frame and
                    // draws it in the cS by cI box; nothing is drawn if the lookup returns null.
                    Drawable fcD = AppSettings.iconFor(getContext(), fc[1], isDark);
                    if (fcD != null) fcD.setBounds(
                            (int)(iconCenterX - cS/2f), (int)(iconCenterY - cI/2f),
                            (int)(iconCenterX + cS/2f), (int)(iconCenterY + cI/2f));
                    if (fcD != null) fcD.draw(canvas);
                }
                curX += cS + forecastIconGap;

                fP.setFakeBoldText(true); fP.setColor(palette.primaryTextColor); canvas.drawText(fc[2], curX, textY, fP); curX += fP.measureText(fc[2]) + 3f * cT / 14f;
                // Keeps the primary colour's RGB but sets its alpha to 0xB8, about 72% opacity.
                fP.setFakeBoldText(false); fP.setColor((palette.primaryTextColor & 0x00FFFFFF) | 0xB8000000);
                canvas.drawText("/" + fc[3], curX, textY, fP); curX += fP.measureText("/" + fc[3]) + cGap;
            }
        }

        // ── Bottom stats row ──
        float statsY = 153.6f * SCALE;
        final float smallFs = smallSz;
        fP.setTextAlign(Paint.Align.LEFT); fP.setTextSize(smallFs); fP.setFakeBoldText(false); fP.setColor(palette.primaryTextColor);
        float dotW = 13f * SCALE, labelGap = 5f * SCALE, sepW = 15f * SCALE;
        float totSt = 0;
        // These widths follow what the helpers advance: drawDotLabel moves dotW + 5dp + text
        // width, and drawSeparator moves 3dp + 12dp = sepW. That lets the stats row be centred
        // before anything is drawn.
        if (!wind.isEmpty()) totSt += fP.measureText(wind) + labelGap + dotW;
        if (!wind.isEmpty() && !humidity.isEmpty()) totSt += sepW;
        if (!humidity.isEmpty()) totSt += fP.measureText(humidity) + labelGap + dotW;
        if (!humidity.isEmpty() && !uvText.isEmpty()) totSt += sepW;
        if (!uvText.isEmpty()) {
            // Room for the 30dp AQI bar and the 6dp gap after it.
            if(aqi>0) { totSt += 6f * SCALE + 30*SCALE; }
            totSt += fP.measureText(uvText);
            if(!aqiLabel.isEmpty()) totSt += fP.measureText(aqiLabel) + labelGap;
        }
        float maxSt = 415f * SCALE;
        float curSt = Math.max(0, (maxSt - totSt) / 2f) + 28f*SCALE;
        // Each helper returns the x where the next element starts.
        if (!wind.isEmpty()) curSt = drawDotLabel(canvas, curSt, statsY, wind, fP, palette.primaryTextColor, dotW);
        if (!wind.isEmpty() && !humidity.isEmpty()) curSt = drawSeparator(canvas, curSt, statsY, fP);
        if (!humidity.isEmpty()) curSt = drawDotLabel(canvas, curSt, statsY, humidity, fP, palette.primaryTextColor, dotW);
        if (!humidity.isEmpty() && !uvText.isEmpty()) curSt = drawSeparator(canvas, curSt, statsY, fP);
        if (!uvText.isEmpty()) {
            if(aqi>0) {
                // A 3dp-tall pill whose top sits 0.35 of the text size above the baseline; the
                // corner radius of half its height rounds both ends.
                float barW = 30f*SCALE, barH = 3f*SCALE, by = statsY - smallFs*0.35f;
                barBounds.set(curSt, by, curSt + barW, by + barH);
                barTrackPaint.setColor(palette.trackColor); float r = barH / 2f;
                canvas.drawRoundRect(barBounds, r, r, barTrackPaint);
                // The fill covers aqi / 300 of the track, capped at full width; an aqi of 150
                // fills 15dp.
                float ratio = Math.min(1f, aqi / 300f); barBounds.set(curSt, barBounds.top, curSt + barW*ratio, barBounds.bottom);
                barFillPaint.setColor(getAqiColor());
                canvas.drawRoundRect(barBounds, r, r, barFillPaint);
                curSt += barW + 6f * SCALE;
            }
            fP.setColor(palette.primaryTextColor); canvas.drawText(uvText, curSt, statsY, fP); curSt += 5*SCALE + fP.measureText(uvText);
            if(!aqiLabel.isEmpty()) { fP.setColor(getAqiColor()); canvas.drawText(aqiLabel, curSt, statsY, fP); }
        }
    }

    /**
     * Draws a dot of radius 0.34 * dx in the middle of a dx-wide slot, raised 0.32 of the text
     * size above the baseline. The text starts 5dp after the slot, and the return value is the
     * text's right edge.
     */
    public final float drawDotLabel(Canvas canvas, float x, float y, String text, Paint paint, int color, float dx) {
        dotPaint.setColor(color); dotPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x + dx / 2f, y - paint.getTextSize() * 0.32f, dx * 0.34f, dotPaint);
        float left = x + dx + 5f * density;
        canvas.drawText(text, left, y, paint);
        return left + paint.measureText(text);
    }

    /**
     * Draws a 1.5dp dot in the hint colour, centred 7.5dp into a 15dp slot, and returns the end of
     * that slot.
     */
    public final float drawSeparator(Canvas canvas, float x, float y, Paint paint) {
        dotPaint.setColor(palette.hintTextColor); dotPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x + 1.5f * density + 6f * density, y - paint.getTextSize() * 0.32f, 1.5f * density, dotPaint);
        return x + 1.5f*2 * density + 12f * density;
    }
}
