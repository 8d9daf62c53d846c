/*
 * Draws an air-conditioning control card and turns taps on its mode pill and temperature buttons
 * into property writes. onDraw reads the shared CardState and draws the title and status, the mode
 * pill, the temperature with minus and plus buttons, and the fan and circulation labels. While
 * drawing it records the hit rectangles modeRect, tempDownRect and tempUpRect, and it empties them
 * when the state is off, so these areas only respond after a draw in the on state. onTouchEvent
 * hit-tests those rectangles on DOWN, remembers the result in pendingAction and, on UP, reads and
 * writes values through the CallbackWrapper reached from tapListener.
 */
package com.welrerio.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import core.AcTapListener;
import core.BackgroundRenderer;
import core.CallbackWrapper;
import core.CardState;
import core.CardTheme;

/**
 * 空调控制卡片
 * 绘制: 背景 + "空调"标题 + 状态 + 模式 + 温度 + 风档/风口
 * 触摸: 模式与温度加减直接写入车辆属性
 */
public class AcCardView extends View {

    // ── 触摸回调 ──
    public AcTapListener tapListener;
    /**
     * Touch area of the mode pill, 6dp times scale larger than pillRect on every side; set in
     * onDraw while the AC is on and emptied when it is off.
     */
    public final RectF modeRect = new RectF();
    public final RectF pillRect = new RectF(); // 模式按钮背景

    // ── 布局 ──
    public float density;

    // ── AC 状态 ──
    public CardState state = new CardState();

    // ── 背景 ──
    public final BackgroundRenderer renderer = new BackgroundRenderer();

    // ── Paint ──
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bigValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint smallLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Recomputed on every draw from the card size in dp; every size and padding below is
     * multiplied by density and scale.
     */
    public float scale = 1.0f;
    public CardTheme palette = CardTheme.current();

    public AcCardView(Context context) {
        super(context);
        initPaints();
    }

    public AcCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public void setAcTapListener(AcTapListener listener) {
        this.tapListener = listener;
    }

    /**
     * Runs from both constructors. Making the view clickable and focusable lets it receive touches
     * and lets taps outside the special areas reach performClick, whose listener only logs.
     */
    public final void initPaints() {
        density = getResources().getDisplayMetrics().density;
        setClickable(true);
        setFocusable(true);
        setOnClickListener(v -> {
            android.util.Log.i("XpAc", "✅ OnClick fired mListener=" + (tapListener != null) + " pendingAction=" + pendingAction);
            // 如果 pendingAction != null，onTouchEvent 会处理并不到达这里
        });

        titlePaint.setFakeBoldText(true);
        titlePaint.setTextAlign(Paint.Align.LEFT);
        subtitlePaint.setTextAlign(Paint.Align.LEFT);
        bigValuePaint.setFakeBoldText(true);
        bigValuePaint.setTextAlign(Paint.Align.LEFT);
        unitPaint.setTextAlign(Paint.Align.LEFT);
        pillPaint.setStyle(Paint.Style.FILL);
        smallLabelPaint.setTextAlign(Paint.Align.CENTER);
        iconPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public final void onDetachedFromWindow() {
        // The renderer's resources are released before the view leaves the window.
        renderer.release();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int vw = getWidth();
        int vh = getHeight();
        // Nothing is drawn until the view has a non-zero size from layout.
        if (vw <= 0 || vh <= 0) return;

        // DPI-aware font scaling (dp → px)
        palette = CardTheme.current();
        // The theme is fetched again on each draw, so a theme change appears on the next
        // invalidate.
        scale = CardTheme.scaleFor(vw / density, vh / density);

        // 1. 绘制背景 (BackgroundRenderer)
        renderer.draw(canvas, vw, vh, palette, density);

        // 2. 绘制标题 "空调" + 状态
        float titleSize = 22 * density * scale;
        float pad = 24 * density * scale;
        titlePaint.setTextSize(titleSize);
        subtitlePaint.setTextSize(16 * density * scale);
        unitPaint.setTextSize(24 * density * scale);
        smallLabelPaint.setTextSize(14 * density * scale);
        titlePaint.setColor(palette.accent);
        subtitlePaint.setColor(palette.secondaryTextColor);
        unitPaint.setColor(palette.secondaryTextColor);
        pillPaint.setColor(palette.pillColor);
        smallLabelPaint.setColor(palette.accent);

        if (state.on) {
            drawStatusText(canvas, pad, pad + titleSize, "已开启", 0xFF25D9D0);

            // ── 模式按钮（靠右，与状态文字同行）──
            String modeText;
            // Mode codes 1, 2 and 3 show cooling, heating and fan; any other value, including 0,
            // shows auto.
            switch (state.mode) {
                case 1:  modeText = "制冷"; break;
                case 2:  modeText = "制热"; break;
                case 3:  modeText = "送风"; break;
                default: modeText = "自动"; break;
            }
            float modePillW = smallLabelPaint.measureText(modeText) + 32 * density * scale;
            float modePillH = 30 * density * scale;
            float modeX = vw - pad - modePillW;
            float modeY = pad + 2 * density * scale; // vertically align with title
            float trig = 6 * density * scale;
            // The touch rectangle grows the pill by trig on each side, so a slightly missed tap
            // still changes the mode.
            modeRect.set(modeX - trig, modeY - trig, modeX + modePillW + trig, modeY + modePillH + trig);
            pillRect.set(modeX, modeY, modeX + modePillW, modeY + modePillH);
            canvas.drawRoundRect(pillRect, modePillH / 2, modePillH / 2, pillPaint);
            // The label is centre-aligned horizontally; the 5dp baseline offset approximates
            // vertical centring in the pill.
            canvas.drawText(modeText, modeX + modePillW / 2, modeY + modePillH / 2 + 5 * density * scale, smallLabelPaint);

            // ── 温度区: − [ ] 26 ℃ + [ ] ──
            bigValuePaint.setTextSize(62 * density * scale);
            String valText = String.valueOf(state.value);
            bigValuePaint.setColor(palette.accent);
            bigValuePaint.setTextAlign(Paint.Align.CENTER);
            float valWidth = bigValuePaint.measureText(valText);
            unitPaint.setTextSize(24 * density * scale);
            float unitWidth = unitPaint.measureText("℃");
            // 整体居中
            float btnW = 22 * density * scale;
            // 空间布局
            float gapA = 24 * density * scale;  // 按钮到文本的距离
            float gapB = 6 * density * scale;   // 值到℃的距离
            // The row is two button diameters, two gaps and the value group. At density 1 and
            // scale 1 this is 4*22 + 2*24 + 6 = 142 px plus the widths of the number and the unit
            // sign, and startX centres that total in the view.
            float totalW = btnW * 2 + gapA + (valWidth + gapB + unitWidth) + gapA + btnW * 2;
            float startX = (vw - totalW) / 2;
            // centerX is the left edge of the value text, just past the minus button and its gap,
            // not the centre of anything.
            float centerX = startX + btnW * 2 + gapA;
            float midY = vh / 2f + 12 * density * scale;

            // − 按钮
            float minusX = startX + btnW;
            // Each button's touch square has side 2*btnW and is centred on its circle, so it
            // matches the circle's bounding box.
            float trigP = btnW;
            tempDownRect.set(minusX - trigP, midY - trigP, minusX + trigP, midY + trigP);
            drawPlusMinusIcon(canvas, minusX, midY, btnW, false);

            // 大数字 + 度符号合并居中
            float groupLeft = centerX;
            float valLeft = groupLeft;
            float cLeft = valLeft + valWidth + gapB;
            // 数字和℃对齐基线
            float baseY = midY + bigValuePaint.getTextSize() * 0.35f;
            // bigValuePaint is centre-aligned here, so the x passed is the middle of the value's
            // measured width.
            canvas.drawText(valText, valLeft + valWidth / 2f, baseY, bigValuePaint);
            canvas.drawText("℃", cLeft, baseY, unitPaint);

            // + 按钮
            float plusX = centerX + valWidth + gapB + unitWidth + gapA + btnW;
            tempUpRect.set(plusX - trigP, midY - trigP, plusX + trigP, midY + trigP);
            drawPlusMinusIcon(canvas, plusX, midY, btnW, true);

            // 底部：风档(左) 风口(右)
            String profileText = "风档 " + state.profile;
            String windText;
            // Circulation code 1 shows recirculation, 2 shows automatic circulation, and any other
            // value shows fresh air.
            switch (state.windMode) {
                case 1:  windText = "内循环"; break;
                case 2:  windText = "自动循环"; break;
                default: windText = "外循环"; break;
            }
            // The paint is switched to RIGHT alignment for the second label, so it is reset to
            // LEFT and its bold flag cleared on each draw.
            subtitlePaint.setTextAlign(Paint.Align.LEFT);
            subtitlePaint.setColor(palette.accent);
            subtitlePaint.setFakeBoldText(true);
            float bottomY = vh - pad;
            canvas.drawText(profileText, pad, bottomY, subtitlePaint);
            subtitlePaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(windText, vw - pad, bottomY, subtitlePaint);
            subtitlePaint.setFakeBoldText(false);

        } else {
            // 关闭状态 — 清空所有特殊区域
            modeRect.setEmpty();
            tempDownRect.setEmpty();
            tempUpRect.setEmpty();
            drawStatusText(canvas, pad, pad + titleSize, "已关闭", palette.ring);
            bigValuePaint.setTextSize(50 * density * scale);
            bigValuePaint.setColor(palette.secondaryTextColor);
            bigValuePaint.setTextAlign(Paint.Align.CENTER);
            // The dash uses a fixed 113.9dp baseline that is not multiplied by scale.
            canvas.drawText("—", vw / 2f, density * 113.9f, bigValuePaint);
        }
    }

    public final RectF tempDownRect = new RectF();
    public final RectF tempUpRect = new RectF();

    /**
     * Draws a filled disc of radius r, a thin ring on its edge, and a horizontal bar 1.4r long.
     * When plus is true it also draws a vertical bar, which makes the minus sign a plus.
     */
    public final void drawPlusMinusIcon(Canvas canvas, float cx, float cy, float r, boolean plus) {
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setColor(palette.fill);
        canvas.drawCircle(cx, cy, r, iconPaint);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeWidth(1.5f * density * scale);
        iconPaint.setColor(palette.ring);
        canvas.drawCircle(cx, cy, r, iconPaint);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeWidth(2.5f * density * scale);
        iconPaint.setColor(palette.accent);
        float half = r * 0.7f;
        canvas.drawLine(cx - half, cy, cx + half, cy, iconPaint);
        if (plus) canvas.drawLine(cx, cy - half, cx, cy + half, iconPaint);
    }

    /**
     * Draws the fixed title and then the status text in statusColor, offset by the width of the
     * title plus two spaces. The paint's previous colour is restored afterwards, so later uses of
     * titlePaint keep the theme accent.
     */
    public final void drawStatusText(Canvas canvas, float x, float y, String status, int statusColor) {
        titlePaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("空调", x, y, titlePaint);
        float w = titlePaint.measureText("空调  ");
        int old = titlePaint.getColor();
        titlePaint.setColor(statusColor);
        canvas.drawText(status, x + w, y, titlePaint);
        titlePaint.setColor(old);
    }

    // ── 手势 ──
    public String pendingAction = null;
    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                android.util.Log.i("XpAc", "👆 DOWN x=" + x + " y=" + y
                    + " clickable=" + isClickable() + " mListener=" + (tapListener != null));
                // 命中检测: 记录但不执行，在 UP 时执行
                if (modeRect.contains(x, y)) pendingAction = "mode";
                else if (tempDownRect.contains(x, y)) pendingAction = "tempDown";
                else if (tempUpRect.contains(x, y)) pendingAction = "tempUp";
                else pendingAction = null;
                // Passing DOWN to the base View keeps its press and click tracking, which the
                // non-special path needs on UP.
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_UP:
                android.util.Log.i("XpAc", "👆 UP pending=" + pendingAction);
                // Without a listener, even a special-area touch falls through to super and is
                // handled as an ordinary click.
                if (pendingAction != null && tapListener != null) {
                    android.util.Log.i("XpAc", "→ 拦截特殊区域: " + pendingAction);
                    // Clearing the pressed state before returning keeps the base View from
                    // treating this gesture as a click.
                    setPressed(false); // 防止pressed状态触发onClick
                    switch (pendingAction) {
                        case "mode":
                            // Requires tapListener to be a CallbackWrapper whose target is also a
                            // CallbackWrapper; any other type throws ClassCastException here.
                            CallbackWrapper B = (CallbackWrapper) ((CallbackWrapper) tapListener).target;
                            int cur = 0;
                            try { cur = Integer.parseInt(B.getValue("strCarAirStatus")); } catch (Exception e) {}
                            // The mode cycles through 0 to 3, so 3 wraps to 0. A missing or
                            // non-numeric value counts as 0 and writes "1".
                            B.setValue("strCarAirStatus", String.valueOf((cur + 1) % 4));
                            break;
                        case "tempDown":
                            B = (CallbackWrapper) ((CallbackWrapper) tapListener).target;
                            String rawT = B.getValue("strCar1409");
                            int curT = 26;
                            if (rawT != null) {
                                // The stored value is twice the temperature, so "52" reads as 26,
                                // and integer division turns "51" into 25. A null or unparsable
                                // value keeps the default of 26.
                                try { curT = Integer.parseInt(rawT) / 2; } catch (Exception e) {}
                            }
                            // The result is clamped to 16..32 and written doubled. For example, a
                            // raw "32" reads as 16, stays 16 after max(16, 15) and is written back
                            // as "32".
                            int newT = Math.max(16, curT - 1);
                            newT = Math.min(32, newT);
                            B.setValue("strCar1409", String.valueOf(newT * 2));
                            break;
                        case "tempUp":
                            B = (CallbackWrapper) ((CallbackWrapper) tapListener).target;
                            rawT = B.getValue("strCar1409");
                            curT = 26;
                            if (rawT != null) {
                                try { curT = Integer.parseInt(rawT) / 2; } catch (Exception e) {}
                            }
                            // A raw "50" reads as 25, becomes 26 and is written as "52"; at 32 the
                            // value stays 32 and "64" is written.
                            int newU = Math.min(32, curT + 1);
                            newU = Math.max(16, Math.min(32, newU));
                            B.setValue("strCar1409", String.valueOf(newU * 2));
                            break;
                    }
                    pendingAction = null;
                    // Returning without calling super skips performClick, so a special-area tap
                    // never also fires the card's click listener.
                    return true; // 消费事件，不调用super → 不触发performClick()
                }
                // 非特殊区域 → 让系统处理 performClick
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                return super.onTouchEvent(ev);
            default:
                return super.onTouchEvent(ev);
        }
    }

}
