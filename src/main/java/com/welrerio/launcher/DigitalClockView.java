/*
 * Draws the current time and date centred in the view, sized from its height, and redraws on each
 * minute boundary while attached. The tick runnable reschedules itself. Attach and detach both
 * remove pending ticks, so at most one chain runs.
 */
package com.welrerio.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import core.CardTheme;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时钟卡片的数字表盘：大字 HH:mm，下面一行 “M月d日 EEE”。颜色取 theme（GlassCardView 切深浅色时
 * 换掉它），挂在窗口上时每到整分钟重画一次。
 */
public class DigitalClockView extends View {
    public CardTheme theme;
    private final Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint datePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.CHINA);
    private final SimpleDateFormat dateFmt = new SimpleDateFormat("M月d日 EEE", Locale.CHINA);
    private final Runnable minuteTick = new Runnable() {
        @Override public void run() {
            invalidate();
            // Waits until the next whole minute: at 45300 ms into the minute, the delay is 14700
            // ms.
            postDelayed(this, 60000L - System.currentTimeMillis() % 60000L);
        }
    };

    public DigitalClockView(Context context) { super(context); }
    public DigitalClockView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing first stops a re-attach from starting a second tick chain, and the immediate
        // run draws at once.
        removeCallbacks(minuteTick);
        minuteTick.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(minuteTick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CardTheme t = theme != null ? theme : CardTheme.current();
        int w = getWidth(), h = getHeight();
        // A view with no size yet draws nothing.
        if (w <= 0 || h <= 0) return;
        Date now = new Date();
        timePaint.setColor(t.primaryTextColor);
        timePaint.setTextAlign(Paint.Align.CENTER);
        // Sizes scale with height: at h = 200 the time is 84 px on a baseline at 110, and the date
        // is 26 px at 160.
        timePaint.setTextSize(h * 0.42f);
        datePaint.setColor(t.secondaryTextColor);
        datePaint.setTextAlign(Paint.Align.CENTER);
        datePaint.setTextSize(h * 0.13f);
        canvas.drawText(timeFmt.format(now), w / 2f, h * 0.55f, timePaint);
        canvas.drawText(dateFmt.format(now), w / 2f, h * 0.80f, datePaint);
    }
}
