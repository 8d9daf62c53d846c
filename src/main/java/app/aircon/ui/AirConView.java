/*
 * Draws a custom-painted air-conditioner card and turns taps on it into climate commands. onDraw
 * paints a cached rounded background bitmap. It then draws either the "on" layout (status, mode
 * pill, big temperature between minus and plus circles, settings pill, fan and circulation text)
 * or the "off" layout (status and a large dash), recording each control's hit rectangle as it
 * goes. onTouchEvent tests those rectangles on ACTION_DOWN, remembers the hit in pendingTarget and
 * acts on ACTION_UP, so a touch can only hit a zone after at least one draw. The drawn values come
 * from the view's own state, while power and temperature taps read and write live values through
 * AirControl.
 */
package app.aircon.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welrerio.launcher.LauncherActivity;

import adb.provider.AirControl;
import app.aircon.card.AcState;
import app.aircon.card.BitmapCache;
import core.AcTapListener;
import app.aircon.card.Theme;

/**
 * 空调卡片自绘视图
 * 布局: 状态页眉 + 模式按钮 → 大温度 + ± 按钮 → 设置 | 风档 · 循环
 */
public final class AirConView extends View {

    /**
     * Style and alignment are fixed here and in the constructor; text size and color are set again
     * on every draw from the current theme and scale.
     */
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bigTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Values the card renders; the constructor seeds temp 26, fan -1 (drawn as "风档 --"), mode 0
     * ("自动") and circulation 0 ("外循环").
     */
    public final AcState state;
    /**
     * Holds the background bitmap with the width, height, theme and scale it was drawn for; onDraw
     * compares these keys to decide whether to rebuild it.
     */
    public final BitmapCache cache = new BitmapCache();
    /**
     * Recomputed in each onDraw from the card size in dp; every dp measurement below is multiplied
     * by density and this factor.
     */
    public float scale = 1f;   // 卡片缩放系数

    /**
     * Must be non-null for hit-zone taps to be handled on ACTION_UP; this class only checks it for
     * null and never calls it.
     */
    public AcTapListener tapListener;

    // 热区 RectF
    public final android.graphics.RectF powerRect = new android.graphics.RectF();
    /**
     * All hit rectangles are rewritten by onDraw on each frame and read by onTouchEvent, so they
     * always reflect the most recent layout.
     */
    public final android.graphics.RectF fanRect = new android.graphics.RectF();
    public final android.graphics.RectF circRect = new android.graphics.RectF();
    public final android.graphics.RectF modeRect = new android.graphics.RectF();
    public final android.graphics.RectF tempDownRect = new android.graphics.RectF();
    public final android.graphics.RectF tempUpRect = new android.graphics.RectF();
    public final android.graphics.RectF settingsRect = new android.graphics.RectF();

    /**
     * Used for both fills and strokes in drawPlusCircle, so that method sets style, width and
     * color before each draw.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Pixels per dp, read once at construction.
     */
    public final float density;
    public Theme t;
    /**
     * Name of the zone hit on ACTION_DOWN, cleared once it is acted on at ACTION_UP; null means
     * the touch goes to the default View handling.
     */
    public String pendingTarget = null;  // 待执行的触摸目标

    public AirConView(LauncherActivity context) {
        super(context);
        state = new AcState();
        state.temp = 26;
        state.fan = -1;
        state.mode = 0;
        state.circulation = 0;
        Theme current = Theme.current;
        t = current == null ? Theme.defaultTheme : current;
        density = context.getResources().getDisplayMetrics().density;
        // Being clickable lets the base View run its normal press and click handling for touches
        // outside the hit zones.
        setClickable(true);
        setFocusable(true);

        titlePaint.setFakeBoldText(true);
        titlePaint.setTextAlign(Paint.Align.LEFT);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        bigTextPaint.setFakeBoldText(true);
        bigTextPaint.setTextAlign(Paint.Align.LEFT);
        unitPaint.setTextAlign(Paint.Align.LEFT);
        fillPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void setAcTapListener(AcTapListener listener) {
        this.tapListener = listener;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float d = density;
        int w = getWidth();
        int h = getHeight();
        // A zero-size view has nothing to show, and Bitmap.createBitmap throws for zero
        // dimensions, so drawing stops here.
        if (w <= 0 || h <= 0) return;
        // 取当前主题，未设置时用默认主题
        Theme current = Theme.current;
        t = current == null ? Theme.defaultTheme : current;
        // 按卡片 dp 尺寸计算缩放
        scale = Theme.scaleFor(w / d, h / d);
        // 卡片背景缓存：尺寸、主题或缩放变化时才重绘
        float bgScale = Theme.scaleFor(w / d, h / d);
        Bitmap oldBmp = cache.bitmap;
        // Theme is compared by reference, so only switching to another Theme object triggers a
        // rebuild; changing fields of the same object does not.
        if (oldBmp == null || cache.width != w || cache.height != h || cache.theme != t || cache.scale != bgScale) {
            // Keys are stored before drawing, but a failed build leaves the bitmap null, and that
            // null makes the next onDraw try again.
            cache.width = w;
            cache.height = h;
            cache.theme = t;
            cache.scale = bgScale;
            // The old bitmap is recycled before the new one is allocated, so two full-size buffers
            // are not held at once.
            if (oldBmp != null) {
                oldBmp.recycle();
                cache.bitmap = null;
            }
            try {
                // ARGB_8888 uses 4 bytes per pixel; a 600×400 card needs 960,000 bytes.
                cache.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas bg = new Canvas(cache.bitmap);
                // Corner radius is 40 dp scaled; for example, density 2 and scale 1 give 80 px.
                // The border is kept at least 1 px wide so it does not vanish at small scales.
                float radius = d * 40f * bgScale;
                float borderW = Math.max(1f, d * 1f * bgScale);
                RectF bounds = cache.bounds;
                bounds.set(0f, 0f, w, h);
                Paint bgFill = cache.fillPaint;
                bgFill.setStyle(Paint.Style.FILL);
                bgFill.setColor(t.cardBackground);
                bg.drawRoundRect(bounds, radius, radius, bgFill);
                // 左上高光
                Paint gloss = cache.glossPaint;
                // The highlight runs diagonally from the top-left toward (0.35w, h), fading from
                // t.highlight to fully transparent by 38% of the way, and is clamped transparent
                // beyond that.
                gloss.setShader(new LinearGradient(0f, 0f, w * 0.35f, h,
                        new int[]{t.highlight, 0}, new float[]{0f, 0.38f}, Shader.TileMode.CLAMP));
                bg.drawRoundRect(bounds, radius, radius, gloss);
                // Shaders are removed after each pass so the cached paints do not keep the
                // gradient, and each rebuild installs a fresh one.
                gloss.setShader(null);
                // 底部暗影
                Paint shade = cache.shadePaint;
                // The shade starts at the bottom edge and fades to transparent at 55% of the
                // height, leaving the upper part untouched.
                shade.setShader(new LinearGradient(0f, h, 0f, h * 0.55f,
                        new int[]{t.bottomShade, 0}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
                bg.drawRoundRect(bounds, radius, radius, shade);
                shade.setShader(null);
                // 描边
                Paint border = cache.borderPaint;
                border.setStyle(Paint.Style.STROKE);
                border.setStrokeWidth(borderW);
                border.setColor(t.cardBorder);
                float half = borderW / 2f;
                // A stroke is centred on its path, so the rectangle is inset by half the stroke
                // width; otherwise half the border would be clipped at the bitmap edge.
                bg.drawRoundRect(half, half, w - half, h - half, radius, radius, border);
            } catch (Throwable e) {
                cache.bitmap = null;
            }
        }
        Bitmap cardBmp = cache.bitmap;
        // The background goes down first so every later element is drawn on top of it.
        if (cardBmp != null) canvas.drawBitmap(cardBmp, 0f, 0f, null);

        // 画笔字号与颜色
        titlePaint.setTextSize(22f * d * scale);
        valuePaint.setTextSize(16f * d * scale);
        unitPaint.setTextSize(24f * d * scale);
        labelPaint.setTextSize(14f * d * scale);

        titlePaint.setColor(t.textPrimary);
        valuePaint.setColor(t.textSecondary);
        unitPaint.setColor(t.textSecondary);
        fillPaint.setColor(t.divider);
        labelPaint.setColor(t.textPrimary);

        // 布局
        float pad = 24f * d * scale;
        float titleH = 22f * d * scale;
        float rowH = 30f * d * scale;

        if (state.on) {
            // ── 已开启
            drawStatusLabel(canvas, pad, pad + titleH, "已开启", -14296624);

            // 模式 pill
            String modeLabel;
            switch (state.mode) {
                case 1: modeLabel = "制冷"; break;
                case 2: modeLabel = "制热"; break;
                case 3: modeLabel = "送风"; break;
                default: modeLabel = "自动"; break;
            }
            // The pill is as wide as the label plus 16 dp on each side, placed pad from the right
            // edge and 2 dp below the top padding.
            float pillW = labelPaint.measureText(modeLabel) + 32 * d * scale;
            float pillH = rowH;
            float pillX = w - pad - pillW;
            float pillY = pad + 2 * d * scale;
            // The mode touch target extends 6 dp beyond the drawn pill on every side.
            modeRect.set(pillX - 6*d*scale, pillY - 6*d*scale, pillX + pillW + 6*d*scale, pillY + pillH + 6*d*scale);
            // Here settingsRect holds the pill's rectangle for drawing; it is reassigned further
            // down to the settings button.
            settingsRect.set(pillX, pillY, pillX + pillW, pillY + pillH);
            // A corner radius of half the height gives fully rounded ends.
            canvas.drawRoundRect(settingsRect, pillH / 2, pillH / 2, fillPaint);
            // The label is centred horizontally, and the 5 dp baseline drop roughly centres it
            // vertically.
            canvas.drawText(modeLabel, pillX + pillW / 2, pillY + pillH / 2 + 5 * d * scale, labelPaint);

            // 大温度 + ±
            float bigSize = 62f * d * scale;
            bigTextPaint.setTextSize(bigSize);
            bigTextPaint.setColor(t.textPrimary);
            bigTextPaint.setTextAlign(Paint.Align.CENTER);
            String tempStr = String.valueOf(state.temp);
            float tempW = bigTextPaint.measureText(tempStr);
            unitPaint.setTextSize(24f * d * scale);
            float unitW = unitPaint.measureText("℃");
            float circleSize = 22f * d * scale;
            float innerGap = 24f * d * scale;
            float unitPadX = 6f * d * scale;
            float totalTempW = tempW + unitPadX + unitW;
            // circleSize is a radius, so each button takes 2×circleSize. Example with density 1,
            // scale 1, tempW 70 and unitW 24: totalTempW = 70 + 6 + 24 = 100, totalW = 44 + 24 +
            // 100 + 24 + 44 = 236, and a 400 px wide card gives startX = 82.
            float totalW = circleSize * 2 + innerGap + totalTempW + innerGap + circleSize * 2;
            float startX = (w - totalW) / 2;

            float leftX = startX + circleSize * 2;
            float tempX = leftX + innerGap;
            // Continuing the example: leftX = 126, tempX = 150, rightX = 274.
            float rightX = tempX + totalTempW + innerGap;
            float rAdj = 12f * d * scale; // 右侧按钮向右微移
            float lAdj = 12f * d * scale; // 左侧按钮向左微移，整行下移
            // The whole row sits 12 dp below the card's vertical centre.
            float centerY = h / 2f + lAdj;

            // The minus centre is shifted 12 dp left of its slot (in the example 82 + 22 − 12 =
            // 92), and its hit rectangle is the circle's bounding square.
            tempDownRect.set(startX + circleSize - lAdj - circleSize, centerY - circleSize,
                             startX + circleSize - lAdj + circleSize, centerY + circleSize);
            drawPlusCircle(canvas, startX + circleSize - lAdj, centerY, circleSize, false);

            // The baseline sits 0.35 of the text size below centerY, which roughly centres the
            // digits on the row.
            float tempCenterY = centerY + bigTextPaint.getTextSize() * 0.35f;
            // With centre alignment, x = tempX + tempW/2 makes the digits span tempX to tempX +
            // tempW; the unit follows after unitPadX using unitPaint's left alignment.
            canvas.drawText(tempStr, tempX + tempW / 2, tempCenterY, bigTextPaint);
            canvas.drawText("℃", tempX + tempW + unitPadX, tempCenterY, unitPaint);

            // 温度数字热区：点击切换开关
            float hitPadU = 8f * d * scale;
            android.graphics.Paint.FontMetrics fmU = bigTextPaint.getFontMetrics();
            // Ascent is negative, so ascent to descent covers the glyph height; the zone spans the
            // number and the unit, padded by 8 dp.
            powerRect.set(tempX - hitPadU, tempCenterY + fmU.ascent - hitPadU,
                    tempX + tempW + unitPadX + unitW + hitPadU, tempCenterY + fmU.descent + hitPadU);

            // The plus centre is shifted 12 dp right of its slot; in the example 274 + 22 + 12 =
            // 308.
            float rightCx = rightX + circleSize + rAdj;
            tempUpRect.set(rightCx - circleSize,
                           centerY - circleSize,
                           rightCx + circleSize,
                           centerY + circleSize);
            drawPlusCircle(canvas, rightCx, centerY, circleSize, true);

            // ── 风档 + 环路
            float midY = h - pad;
            // A negative fan value, as in the initial state, shows a placeholder instead of a
            // number.
            String fanText = state.fan >= 0 ? "风档 " + state.fan : "风档 --";
            String circText;
            // Any circulation value other than 1 or 2 is labelled as outside air.
            switch (state.circulation) {
                case 1: circText = "内循环"; break;
                case 2: circText = "自动循环"; break;
                default: circText = "外循环"; break;
            }
            String extraText = fanText + " · " + circText;

            valuePaint.setTextAlign(Paint.Align.LEFT);
            valuePaint.setColor(t.textPrimary);
            valuePaint.setFakeBoldText(true);
            float sW = 12f * d * scale * 2 + valuePaint.measureText("设置");
            float sH = 30f * d * scale;
            float sX = pad;
            // The text box runs from midY + ascent to midY + descent, and the pill is raised by
            // half its extra height so the text sits centred inside it.
            float sY = midY + valuePaint.getFontMetrics().ascent - (sH - (valuePaint.getFontMetrics().descent - valuePaint.getFontMetrics().ascent)) / 2;
            settingsRect.set(sX, sY, sX + sW, sY + sH);
            // The settings button's rectangle also becomes the "fan" hit zone.
            fanRect.set(settingsRect);
            canvas.drawRoundRect(settingsRect, sH / 2, sH / 2, fillPaint);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("设置", sX + sW / 2, midY, labelPaint);

            valuePaint.setTextAlign(Paint.Align.RIGHT);
            // The text is right-aligned at w − pad, so it spans w − pad − extraTW to w − pad;
            // circRect copies that span with 8 dp of padding.
            canvas.drawText(extraText, w - pad, midY, valuePaint);
            float extraTW = valuePaint.measureText(extraText);
            android.graphics.Paint.FontMetrics fmt = valuePaint.getFontMetrics();
            float hitPad = 8f * d * scale;
            circRect.set(w - pad - extraTW - hitPad, midY + fmt.ascent - hitPad,
                         w - pad + hitPad, midY + fmt.descent + hitPad);
            valuePaint.setFakeBoldText(false);
        } else {
            // ── 未启动
            powerRect.setEmpty(); modeRect.setEmpty(); tempDownRect.setEmpty();
            tempUpRect.setEmpty(); fanRect.setEmpty(); circRect.setEmpty();
            drawStatusLabel(canvas, pad, pad + titleH, "已关闭", t.accGreenDark);

            // 大 —
            bigTextPaint.setTextSize(50f * d * scale);
            bigTextPaint.setColor(t.textSecondary);
            bigTextPaint.setTextAlign(Paint.Align.CENTER);
            // The dash baseline is 113.9 dp from the top, scaled by density but not by the card
            // scale.
            float dashY = 113.9f * d;
            canvas.drawText("—", w / 2f, dashY, bigTextPaint);
            // 开关态热区
            android.graphics.Paint.FontMetrics dfm = bigTextPaint.getFontMetrics();
            float dpad = 10f * d * scale;
            // The power zone is 80 dp×scale wide on each side of the centre and covers the dash's
            // glyph height plus 10 dp.
            powerRect.set(w/2f - 40*d*scale, dashY + dfm.ascent - dpad, w/2f + 40*d*scale, dashY + dfm.descent + dpad);
        }
    }

    /** ± 圆圈（accGreen 实心 + accGreenDark 描边 + textPrimary 色的 +/-） */
    public final void drawPlusCircle(Canvas canvas, float cx, float cy, float r, boolean isPlus) {
        // Three passes on the shared paint: a filled disc, a 1.5 dp ring in the darker accent,
        // then a 2.5 dp horizontal bar, plus a vertical bar when isPlus. Each bar reaches 0.7 r on
        // either side of the centre, so r = 22 px gives bars 30.8 px long.
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(t.accGreen);
        canvas.drawCircle(cx, cy, r, strokePaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f * density * scale);
        strokePaint.setColor(t.accGreenDark);
        canvas.drawCircle(cx, cy, r, strokePaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2.5f * density * scale);
        strokePaint.setColor(t.textPrimary);
        float len = r * 0.7f;
        canvas.drawLine(cx - len, cy, cx + len, cy, strokePaint);
        if (isPlus) canvas.drawLine(cx, cy - len, cx, cy + len, strokePaint);
    }

    /** "空调 已开启" */
    public final void drawStatusLabel(Canvas canvas, float x, float y, String status, int statusColor) {
        titlePaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("空调", x, y, titlePaint);
        // The status starts after the width of "空调" plus two spaces, measured with the same bold
        // paint, so the gap grows with the font size.
        float sX = x + titlePaint.measureText("空调" + "  ");
        // The color is restored so titlePaint keeps the theme color it was given for this frame.
        int oldColor = titlePaint.getColor();
        titlePaint.setColor(statusColor);
        canvas.drawText(status, sX, y, titlePaint);
        titlePaint.setColor(oldColor);
    }

    @Override
    public final void onDetachedFromWindow() {
        Bitmap cached = cache.bitmap;
        if (cached != null) {
            cached.recycle();
            cache.bitmap = null;
        }
        // The keys are set to values no real draw produces, so a view that is attached again
        // rebuilds its background.
        cache.height = -1;
        cache.width = -1;
        cache.theme = null;
        cache.scale = -1f;
        super.onDetachedFromWindow();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Log.i("XpAc", "\uD83D\uDC46 DOWN x=" + x + " y=" + y + " clickable=" + isClickable() + " mListener=" + (tapListener != null));
                // 热区命中判断，记录待执行的目标
                pendingTarget = null;
                if (modeRect.contains(x, y)) { pendingTarget = "mode"; }
                else if (tempDownRect.contains(x, y)) { pendingTarget = "tempDown"; }
                else if (tempUpRect.contains(x, y)) { pendingTarget = "tempUp"; }
                else if (fanRect.contains(x, y)) { pendingTarget = "fan"; }
                else if (circRect.contains(x, y)) { pendingTarget = "circ"; }
                else if (powerRect.contains(x, y)) { pendingTarget = "power"; }

                // A miss goes to the base View for its press and click handling; either way DOWN
                // returns true, so this view keeps receiving the gesture.
                if (pendingTarget == null) {
                    super.onTouchEvent(ev);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                // 命中热区时直接消费
                if (pendingTarget != null) return true;
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_UP:
                Log.i("XpAc", "\uD83D\uDC46 UP pending=" + pendingTarget);
                // Without a listener the event falls through to the base View.
                if (pendingTarget != null && tapListener != null) {
                    Log.i("XpAc", "→ 拦截特殊区域: " + pendingTarget);
                    setPressed(false);
                    // Fan and circulation taps both open the settings dialog.
                    if ("fan".equals(pendingTarget)) {
                        AirConditionerUi.showSettingsDialog(getContext());
                        pendingTarget = null;
                        return true;
                    }
                    if ("circ".equals(pendingTarget)) {
                        AirConditionerUi.showSettingsDialog(getContext());
                        pendingTarget = null;
                        return true;
                    }
                    if ("power".equals(pendingTarget)) {
                        // The toggle uses the live switch state read from AirControl, not the
                        // view's state, so it works even if the card has not been redrawn.
                        boolean isOn = AirControl.readState(getContext()).acSwitch;
                        Log.i("XpAc", isOn ? "→ 关空调" : "→ 开空调");
                        AirControl.setPower(getContext(), !isOn);
                        pendingTarget = null;
                        return true;
                    }
                    switch (pendingTarget) {
                        case "mode":
                            AirConditionerUi.showSettingsDialog(getContext());
                            break;
                        case "tempDown": {
                            AirControl c = AirControl.readState(getContext());
                            // The current driver temperature is read and written back one lower or
                            // higher (24 becomes 23 or 25); this method does not clamp the value.
                            AirControl.setDriverTemp(getContext(), c.driverTemp - 1);
                            break;
                        }
                        case "tempUp": {
                            AirControl c = AirControl.readState(getContext());
                            AirControl.setDriverTemp(getContext(), c.driverTemp + 1);
                            break;
                        }
                    }
                    pendingTarget = null;
                    return true;
                }
                return super.onTouchEvent(ev);

            default:
                return super.onTouchEvent(ev);
        }
    }
}
