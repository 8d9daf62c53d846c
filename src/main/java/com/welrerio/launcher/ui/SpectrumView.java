/*
 * Keeps the dock spectrum's state and draws its 56 bars from drawLevels. The static instance
 * points at the attached view so other code can reach it. kick posts the shared frameTask only
 * while running is true and scheduled is false, so at most one frame is queued. Detach stops the
 * loop, removes any queued frame and clears both flags.
 */
package com.welrerio.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.split.TaskRunnable;

import audio.AudioEffectsManager;

import java.util.Random;

/**
 * DOCK 媒体条的频谱：56 根竖条。有真实分析器（effects）时画它的频段，没有时在播放中按节拍
 * 模拟；每一帧的计算在 TaskRunnable 6（frameTask）里，这里只保存状态并画 drawLevels。
 * 氛围灯同步（AmbientSync）读 drawLevels，并可把歌词节拍写进 beatSync/intensity/bpm/pulse。
 */
public class SpectrumView extends View {
    public static final int BARS = 56;
    /**
     * Cleared on detach only if it still points at this view, so an older view leaving cannot wipe
     * a newer one's registration.
     */
    public static volatile SpectrumView instance;

    public final float[] displayLevels = new float[BARS];
    public final float[] drawLevels = new float[BARS];
    public final float[] targetLevels = new float[BARS];
    public final Random random = new Random();
    /**
     * A single reused Runnable, so removeCallbacks can cancel the queued frame.
     */
    public final Runnable frameTask = new TaskRunnable(this, 6);

    public volatile AudioEffectsManager effects;
    public volatile boolean running;
    public volatile boolean scheduled;
    /** 在放音乐；visible 为电台在放（同样出模拟频谱）。 */
    public volatile boolean playing;
    public volatile boolean visible;
    public long lastAudioStamp;
    public long lastTickMillis;
    public long lastDrawMillis;
    public int frameCount;
    public volatile double pulse;
    public volatile boolean beatPending;
    /** 外部节拍（歌词行）驱动模拟频谱：bpm 节拍，intensity 强度。 */
    public volatile boolean beatSync;
    public volatile float intensity;
    public volatile float bpm = 120f;
    public double beatAccum;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int accent = 0xFF2F8FFF;

    public SpectrumView(Context context) { super(context); }
    public SpectrumView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setSpectrumSource(AudioEffectsManager source) {
        effects = source;
    }

    public void setAccent(int color) {
        accent = color;
        invalidate();
    }

    public void setPlaying(boolean on) {
        playing = on;
        kick();
    }

    public void setRadioPlaying(boolean on) {
        visible = on;
        kick();
    }

    /** 帧循环停着时马上排一帧（frameTask 自己决定之后的间隔）。 */
    private void kick() {
        // Before attach or after detach running is false and this does nothing; scheduled prevents
        // a second post while one is pending.
        if (running && !scheduled) {
            scheduled = true;
            post(frameTask);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        instance = this;
        running = true;
        // Reset because detach removed any pending frame, so the kick below may post.
        scheduled = false;
        kick();
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        // Callbacks are removed before scheduled is cleared, so no stale frame stays queued once a
        // later kick can post.
        removeCallbacks(frameTask);
        scheduled = false;
        if (instance == this) instance = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float slot = w / BARS;
        // Example: width 560 gives slot 10 and bar 6, centred with 2 px on each side; bars never
        // go below 1 px.
        float bar = Math.max(1f, slot * 0.6f);
        paint.setColor(accent);
        for (int i = 0; i < BARS; i++) {
            // Clamped to 0.04–1, so a silent bar still shows a 4% sliver and no bar exceeds the
            // view height.
            float level = Math.max(0.04f, Math.min(1f, drawLevels[i]));
            float x = i * slot + (slot - bar) / 2f;
            canvas.drawRect(x, h - level * h, x + bar, h, paint);
        }
    }
}
