/*
 * Custom view that draws a clock face from the current Calendar time on every draw. A
 * self-reposting Runnable invalidates the view at each whole second. It starts on attach and is
 * removed on detach, so no callbacks stay queued after the view leaves its window. Colors come
 * from theme, or from the current CardTheme when theme is null.
 */
package com.welrerio.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import core.CardTheme;

import java.util.Calendar;

/**
 * 时钟卡片的指针表盘：表圈、12 个刻度、时针分针秒针。颜色取 theme，挂在窗口上时每秒重画。
 */
public class AnalogClockView extends View {
    public CardTheme theme;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable secondTick = new Runnable() {
        @Override public void run() {
            invalidate();
            // Waits until the next second boundary: at 12.300 s it waits 700 ms, so ticks stay
            // aligned instead of drifting.
            postDelayed(this, 1000L - System.currentTimeMillis() % 1000L);
        }
    };

    public AnalogClockView(Context context) { super(context); }
    public AnalogClockView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing the callback first prevents a second loop if the view is attached again.
        removeCallbacks(secondTick);
        secondTick.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(secondTick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CardTheme t = theme != null ? theme : CardTheme.current();
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The radius is 90% of half the smaller side; a zero-sized view skips drawing.
        float r = Math.min(cx, cy) * 0.9f;
        if (r <= 0) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(r * 0.04f);
        paint.setColor(t.ring);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(t.secondaryTextColor);
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * 2 * i / 12;
            // Every third mark (12, 3, 6 and 9) is longer, starting at 0.80r instead of 0.88r.
            float in = i % 3 == 0 ? r * 0.80f : r * 0.88f;
            canvas.drawLine(cx + (float) Math.sin(a) * in, cy - (float) Math.cos(a) * in,
                    cx + (float) Math.sin(a) * r * 0.95f, cy - (float) Math.cos(a) * r * 0.95f, paint);
        }
        Calendar c = Calendar.getInstance();
        float sec = c.get(Calendar.SECOND);
        float min = c.get(Calendar.MINUTE) + sec / 60f;
        // HOUR runs 0 to 11, so hour / 12 is one full turn; at 3:30, hour is 3.5 and the hand
        // turns 0.2917 of a circle.
        float hour = c.get(Calendar.HOUR) + min / 60f;
        paint.setColor(t.primaryTextColor);
        paint.setStrokeWidth(r * 0.07f);
        hand(canvas, cx, cy, hour / 12f, r * 0.5f);
        paint.setStrokeWidth(r * 0.045f);
        hand(canvas, cx, cy, min / 60f, r * 0.72f);
        paint.setColor(t.accent);
        paint.setStrokeWidth(r * 0.02f);
        hand(canvas, cx, cy, sec / 60f, r * 0.82f);
    }

    /** 从圆心画一根指针，turn 是一圈里走过的比例（0 = 12 点）。 */
    private void hand(Canvas canvas, float cx, float cy, float turn, float len) {
        double a = Math.PI * 2 * turn;
        // The angle runs clockwise from 12: x adds sin, and y subtracts cos because screen y grows
        // downward.
        canvas.drawLine(cx, cy, cx + (float) Math.sin(a) * len, cy - (float) Math.cos(a) * len, paint);
    }
}
