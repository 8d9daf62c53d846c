/*
 * Draws a battery outline, a fill proportional to level and a percentage label. Level and charging
 * state are copied from BatteryState, which updateBattery refreshes from the sticky battery
 * broadcast. A receiver is registered on each attach and unregistered on detach.
 */
package com.welrerio.launcher.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.aircon.ui.EventReceiver;

import launcher.BatteryState;

/**
 * 顶栏的电池徽标：电池外形、按电量填充（20% 以下红色，充电时绿色）和百分比文字。
 * 挂上窗口时自己听电池广播（EventReceiver 0 → updateBattery），摘下时注销。
 */
public class BatteryBadgeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * -1 means no reading yet; onDraw then skips the fill and prints "--".
     */
    private int level = -1;
    private boolean charging;
    private EventReceiver receiver;

    public BatteryBadgeView(Context context) { super(context); }
    public BatteryBadgeView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setLevel(int level) {
        // Both setters skip invalidate when the value is unchanged, so repeated broadcasts with
        // the same reading cause no redraw.
        if (this.level == level) return;
        this.level = level;
        invalidate();
    }

    public void setCharging(boolean charging) {
        if (this.charging == charging) return;
        this.charging = charging;
        invalidate();
    }

    /** 读粘性的电池广播，更新 BatteryState 和自己。 */
    public void updateBattery() {
        // Registering with a null receiver only returns the last sticky ACTION_BATTERY_CHANGED
        // intent and subscribes nothing.
        Intent battery = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        BatteryState.update(battery);
        setLevel(BatteryState.level());
        setCharging(BatteryState.isCharging());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh receiver per attach, cleared on detach, keeps attach and detach cycles paired
        // one to one.
        receiver = new EventReceiver(this, 0);
        getContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Reads the sticky value at once instead of waiting for the next broadcast.
        updateBattery();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (receiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered; that is ignored so
                // detach always completes.
                getContext().unregisterReceiver(receiver);
            } catch (Throwable ignored) {
            }
            receiver = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float d = getResources().getDisplayMetrics().density;
        // The body spans 42% of the width and the terminal tip is 2.5 dp wide.
        float bodyW = w * 0.42f, tip = 2.5f * d;
        // Outline and tip.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * d);
        paint.setColor(0xFFFFFFFF);
        // The body runs from 25% to 75% of the height, e.g. y 10 to 30 when h is 40 px.
        rect.set(d, h * 0.25f, bodyW, h * 0.75f);
        canvas.drawRoundRect(rect, 3 * d, 3 * d, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bodyW, h * 0.40f, bodyW + tip, h * 0.60f, paint);
        // Fill by level.
        if (level >= 0) {
            // Charging green wins over low red; a level of exactly 20 is already red.
            paint.setColor(charging ? 0xFF3FB950 : level <= 20 ? 0xFFE5534B : 0xFFFFFFFF);
            float inner = 3 * d;
            // Example with w 100 and density 2: bodyW 42, inner 6, fill span 42 − 2 − 12 = 28, so
            // level 50 fills 14 px; min caps values above 100.
            float fillW = (bodyW - d - 2 * inner) * Math.min(100, level) / 100f;
            canvas.drawRect(d + inner, h * 0.25f + inner, d + inner + fillW, h * 0.75f - inner, paint);
        }
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(h * 0.5f);
        paint.setTextAlign(Paint.Align.LEFT);
        String text = level < 0 ? "--" : level + "%";
        // Subtracting half of descent plus ascent centres the text vertically on the middle of the
        // view.
        canvas.drawText(text, bodyW + tip + 3 * d, h * 0.5f - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
