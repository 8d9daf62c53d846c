/*
 * Draws a media card with a rotating disc of album art on the left and, on the right, a centred
 * title and subtitle, previous/play-pause/next buttons and a time-labelled progress bar, all
 * placed at fixed dp offsets. Callers feed it through the public playbackState field and
 * setAlbumArt. onDraw reads that state and also records the button and disc hit rectangles that
 * onTouchEvent later tests, so touches can only land after at least one draw. Button taps go to
 * the MediaController from AntiOverrideGuard, and disc taps become a normal view click. On attach,
 * if playing, a FrameTicker built on this view is posted as a Choreographer frame callback, and
 * detaching removes it.
 */
package com.welrerio.launcher.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.session.MediaController;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import core.BackgroundRenderer;
import core.CardTheme;
import common.PlaybackInfo;
import app.pritavo.AntiOverrideGuard;
import app.diag.ErrorLogger;
import common.FrameTicker;

public class LyricBarView extends View {

    /**
     * hasMedia() chooses between track text and hint text, while the playing flag chooses the
     * pause or play icon and whether attaching posts the frame callback.
     */
    public PlaybackInfo playbackState    = new PlaybackInfo();
    /**
     * Painted first in every onDraw, and released on detach before super.
     */
    public final BackgroundRenderer background = new BackgroundRenderer();

    // 画笔
    public final Paint titlePaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint trackPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint knobPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint timePaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by the disc border, vinyl rings, highlight and hole, so each use sets its own width
     * and colour first.
     */
    public final Paint strokePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap filtering smooths the album art both when it is cropped into roundArt and when that
     * cache is scaled down on screen.
     */
    public final Paint artPaint      = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    // 缓存对象
    public final RectF prevRect = new RectF();
    /**
     * These three rects are rebuilt on every onDraw and tested by onTouchEvent; before the first
     * draw they are empty, so no button can be pressed.
     */
    public final RectF playRect = new RectF();
    public final RectF nextRect = new RectF();

    /**
     * Recomputed from the view size in dp on each draw; it scales stroke widths and icon sizes,
     * while positions use density.
     */
    public float scale = 1f;
    public final float density;
    /**
     * Refreshed at the start of each onDraw, so theme changes show on the next redraw.
     */
    public CardTheme theme = CardTheme.current();

    // 圆形专辑封面区域
    public final RectF discRect = new RectF();
    // 封面旋转角度
    public float rotation      = 0f;
    public boolean pendingFlag = false;
    
    // 圆形封面缓存
    public int    cachedArtSize = -1;
    /**
     * Compared with onDraw's local disc diameter; since density is final, the gradient is built
     * once per view.
     */
    public float  discSize      = -1f;  // 缓存渐变的参考尺寸
    public RadialGradient shadowGradient;

    public Bitmap albumArt;

    /**
     * Returns the text unchanged if it fits, else removes one trailing char at a time until text
     * plus an ellipsis fits or one char is left, e.g. "Hello World" becomes "Hello W…" when that
     * is the widest fit. Null yields "". A single char plus ellipsis can still exceed maxW.
     */
    public static String ellipsize(String text, Paint paint, float maxW) {
        if (text == null) return "";
        if (paint.measureText(text) <= maxW) return text;
        while (text.length() > 1 && paint.measureText(text + "\u2026") > maxW) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "\u2026";
    }


    /**
     * The round crop is rebuilt on the next draw because lastArt is compared by identity;
     * redrawing the same Bitmap instance after editing its pixels reuses the old crop. Null shows
     * the vinyl placeholder.
     */
    public void setAlbumArt(Bitmap bmp) {
        this.albumArt = bmp;
        invalidate();
    }

    /**
     * The drawable is not stored; only a redraw is requested.
     */
    public void setSourceIcon(Drawable d) {
        invalidate();
    }

    // 持续旋转动画 Choreographer
    public long frameTimeNanos    = 0L;
    /**
     * Guards against posting the same callback twice.
     */
    public boolean frameScheduled = false;
    public boolean attached       = false;

    /**
     * The object posted to and removed from the Choreographer.
     */
    public final FrameTicker frameTicker = new FrameTicker(this);

    /**
     * Frame callbacks start only when playback is playing at attach time and none is already
     * posted.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (playbackState.playing && !frameScheduled) {
            frameScheduled = true;
            frameTimeNanos = 0L;
            Choreographer.getInstance().postFrameCallback(frameTicker);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cleared before the callback is removed and the background released.
        attached = false;
        if (frameScheduled) {
            frameScheduled = false;
            frameTimeNanos = 0L;
            Choreographer.getInstance().removeFrameCallback(frameTicker);
        }
        // Background resources are freed before super runs.
        background.release();
        super.onDetachedFromWindow();
    }

    public LyricBarView(Context c) {
        super(c);
        // Density is captured once. Both constructors must set the same paint styles, since onDraw
        // assumes icons fill and strokePaint strokes.
        density = getResources().getDisplayMetrics().density;
        iconPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public LyricBarView(Context c, AttributeSet a) {
        super(c, a);
        density = getResources().getDisplayMetrics().density;
        iconPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
    }


    /**
     * Formats whole seconds as mm:ss, e.g. 125000 ms gives sec 125 and "02:05". Zero or negative
     * gives "00:00".
     */
    public static String formatTime(long ms) {
        if (ms <= 0) return "00:00";
        long sec = ms / 1000;
        // Minutes are not wrapped into hours: 3725000 ms gives "62:05".
        return String.format("%02d:%02d", sec / 60, sec % 60);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float d = density;
        int w   = getWidth(), h = getHeight();
        // With no size nothing is drawn, and the hit rects keep whatever the last draw set.
        if (w <= 0 || h <= 0) return;

        // =========================================
        // 背景
        // =========================================
        theme = CardTheme.current();
        scale = CardTheme.scaleFor(w / d, h / d);
        background.draw(canvas, w, h, theme, d);

        CardTheme.scaleFor(w / d, h / d);
        // 布局
        float discSize  = 125f * d;   // 专辑封面直径
        float discRX    = 62.5f * d;  // 封面内直径
        float discHole  = 8f * d;     // 中心孔直径
        float ctrlSize  = 44f * d;    // 圆形按钮直径
        float ctrlGap   = 12f * d;    // 按钮间距

        // True whenever there is media, even when paused.
        boolean playing = playbackState.hasMedia();

        // =========================================
        // 左侧：圆盘区域
        // =========================================
        float diskCx = 97.9f * d;
        float diskCy = 111.5f * d;

        // A. 专辑封面外层（圆形）
        float discR = discSize / 2f;

        // 预计算渐变（尺寸不变时不重建，避免每帧分配）
        if (shadowGradient == null || this.discSize != discSize) {
            this.discSize = discSize;
            shadowGradient = new RadialGradient(0, 0, discR,
                    new int[]{0xFF1A2130, 0xFF2A3242, 0xFF3B4A6B},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
        }

        // A. 外层渐变 — 平移到圆心绘制
        canvas.save();
        // The gradient is centred on the origin, so the canvas is moved to place it on the disc
        // centre.
        canvas.translate(diskCx, diskCy);
        fillPaint.setShader(shadowGradient);
        canvas.drawCircle(0, 0, discR, fillPaint);
        fillPaint.setShader(null); // 清掉 shader 避免影响下一个固定色绘制
        canvas.restore();

        // B. 1px 外圈边框
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1f * scale);
        strokePaint.setColor(0x1AFFFFFF);
        // Inset by half the stroke so the 1px ring lies inside the disc edge.
        canvas.drawCircle(diskCx, diskCy, discR - 0.5f * scale, strokePaint);

        // C. 专辑封面圆形内容
        float artR = discRX / 2f;
        if (albumArt != null && albumArt.getWidth() > 0) {
            // 切圆缓存：封面或尺寸变化时重新切圆，draw 时 drawBitmap 即可
            int artSize = (int) (artR * 2 * 2) & ~1; // 直径两倍取偶数，最低 32
            if (artSize < 32) artSize = 32;
            // 使用缓存 Bitmap 避免每帧 createBitmap
            if (roundArt == null || lastArt != albumArt || cachedArtSize != artSize) {
                lastArt = albumArt;
                cachedArtSize = artSize;
                // A new bitmap is made for each rebuild, and the previous crop is simply replaced.
                roundArt = Bitmap.createBitmap(artSize, artSize, Bitmap.Config.ARGB_8888);
                Canvas rc = new Canvas(roundArt);
                Path clip = new Path();
                clip.addCircle(artSize / 2f, artSize / 2f, artSize / 2f, Path.Direction.CW);
                // Clipping to a circle before drawing gives the crop its round edge and
                // transparent corners.
                rc.clipPath(clip);
                int bw = albumArt.getWidth(), bh = albumArt.getHeight();
                // Centre-crop: scales the shorter side to artSize, e.g. 600×400 at 250 gives sc
                // 0.625 and a 375×250 rect from x −62.5 to 312.5, with the overflow clipped.
                float sc = (float) artSize / Math.min(bw, bh);
                int sw = Math.round(bw * sc), sh = Math.round(bh * sc);
                rc.drawBitmap(albumArt, null,
                        new RectF((artSize - sw) / 2f, (artSize - sh) / 2f,
                                (artSize + sw) / 2f, (artSize + sh) / 2f),
                        artPaint);
            }
            // 旋转绘制缓存的圆形封面
            canvas.save();
            // Rotates around the disc centre so the art spins in place.
            canvas.rotate(rotation, diskCx, diskCy);
            // Drawn into a 2·artR square, so the doubled-size cache is scaled down.
            canvas.drawBitmap(roundArt, null,
                    new RectF(diskCx - artR, diskCy - artR,
                            diskCx + artR, diskCy + artR),
                    artPaint);
            canvas.restore();
        } else {
            // Without usable art, a dark vinyl circle with rings is drawn and rotated the same
            // way.
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0xFF1A1F2A); // 黑胶唱片底色
            canvas.save();
            canvas.rotate(rotation, diskCx, diskCy);
            canvas.drawCircle(diskCx, diskCy, artR, fillPaint);
            // 黑胶纹
            strokePaint.setStrokeWidth(1f * scale);
            // Four rings at artR minus 2.5, 5, 7.5 and 10 × scale, alternating dark and faint
            // white.
            for (int i = 0; i < 4; i++) {
                strokePaint.setColor((i % 2 == 0) ? 0xFF0A0C12 : 0x33FFFFFF);
                canvas.drawCircle(diskCx, diskCy, artR - ((i + 1) * 2.5f * scale), strokePaint);
            }
            canvas.restore();
        }

        // D. 封面边缘高光
        strokePaint.setStrokeWidth(1f * scale);
        strokePaint.setColor(0x1FFFFFFF);
        canvas.drawCircle(diskCx, diskCy, artR, strokePaint);

        // E. 中心孔
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF2A3242);
        canvas.drawCircle(diskCx, diskCy, discHole / 2f, fillPaint);
        strokePaint.setStrokeWidth(1f * scale);
        strokePaint.setColor(0x26FFFFFF);
        canvas.drawCircle(diskCx, diskCy, discHole / 2f, strokePaint);

        // 更新点击判定矩形（供触摸事件使用）
        discRect.set(diskCx - discR, diskCy - discR, diskCx + discR, diskCy + discR);

        // =========================================
        // 右侧：控制按钮与进度
        // =========================================

        // 坐标基准 - 统一用像素
        float centerX = 296.5f * d;  // 右侧区域中心 X
        // Also sets the progress bar's span: 146.5dp either side of centerX.
        float mainTxtW = 293f * d;   // 主文字可用宽度

        // 主标题（歌曲名）
        int bodyColor = playing ? theme.primaryTextColor : theme.hintTextColor;
        titlePaint.setColor(bodyColor);
        titlePaint.setFakeBoldText(true);
        titlePaint.setTextSize(19.8f * d);
        // Shows the fixed hint text when there is no media.
        String mainText = ellipsize(playing ? playbackState.title : "听你喜欢", titlePaint, mainTxtW);
        // Ascent is negative, so the top of the glyphs sits at 35.1dp.
        float midTxtY = 35.1f * d - titlePaint.ascent();

        // 副标题（歌手/提示）— 在主标题下方；播放中无副标题时不绘制
        if (!playing || (playbackState.subtitle != null && !playbackState.subtitle.isEmpty())) {
            int subColor = theme.primaryTextColor;
            subtitlePaint.setColor(subColor);
            subtitlePaint.setFakeBoldText(false);
            subtitlePaint.setTextSize(11f * d);
            String subText = playing ? (playbackState.subtitle != null ? playbackState.subtitle : "")
                    : "点击开始播放音乐";
            String subEllip = ellipsize(subText, subtitlePaint, mainTxtW);
            // Subtitle top at 78dp, centred horizontally like the title.
            float subY = 78f * d - subtitlePaint.ascent();
            canvas.drawText(subEllip,
                    centerX - subtitlePaint.measureText(subEllip) / 2f, subY, subtitlePaint);
        }

        // 主标题（歌曲名）
        canvas.drawText(mainText,
                centerX - titlePaint.measureText(mainText) / 2f, midTxtY, titlePaint);

        // =========================================
        // 控制按钮（上一首 / 播放暂停 / 下一首）
        // =========================================
        float totalW = ctrlSize * 3 + ctrlGap * 2;
        float startX = centerX - totalW / 2f;
        // 133.5dp; the same centre is used for the rects and the icons.
        float btnCY  = 66.75f * 2f * d;  // 交互区域垂直中心

        // Icon sizes follow scale, while the tap squares stay ctrlSize dp.
        float prevBtnScale  = 22f * scale;
        float mainBtnSz     = 26f * scale;

        float prevCx = startX + ctrlSize / 2f;
        float playCx = startX + ctrlSize + ctrlGap + ctrlSize / 2f;
        float nextCx = startX + ctrlSize * 2 + ctrlGap * 2 + ctrlSize / 2f;

        // Each hit square is ctrlSize wide, centred on its icon, with 12dp gaps that no button
        // claims.
        prevRect.set(prevCx - ctrlSize / 2f, btnCY - ctrlSize / 2f,
                prevCx + ctrlSize / 2f, btnCY + ctrlSize / 2f);
        playRect.set(playCx - ctrlSize / 2f, btnCY - ctrlSize / 2f,
                playCx + ctrlSize / 2f, btnCY + ctrlSize / 2f);
        nextRect.set(nextCx - ctrlSize / 2f, btnCY - ctrlSize / 2f,
                nextCx + ctrlSize / 2f, btnCY + ctrlSize / 2f);

        // 播放按钮的圆形背景
        int bgColor = theme.pillColor;
        fillPaint.setColor(bgColor);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(playCx, btnCY, ctrlSize / 2f, fillPaint);

        // 图标颜色
        int iconColor = theme.primaryTextColor;

        iconPaint.setColor(iconColor);
        iconPaint.setStyle(Paint.Style.FILL);
        // 上一首 ⏮
        {
            // Icons are defined on a 24-unit grid, scaled by b and centred at (prevCx, btnCY).
            float b  = prevBtnScale / 24f;
            float x0 = prevCx - 12f * b;
            float y0 = btnCY - 12f * b;
            Path bar = new Path();
            bar.moveTo(x0 + 6f * b,  y0 + 6f * b);
            bar.lineTo(x0 + 8f * b,  y0 + 6f * b);
            bar.lineTo(x0 + 8f * b,  y0 + 18f * b);
            bar.lineTo(x0 + 6f * b,  y0 + 18f * b);
            bar.close();
            canvas.drawPath(bar, iconPaint);
            Path tri = new Path();
            tri.moveTo(x0 + 18f * b, y0 + 6f * b);
            tri.lineTo(x0 + 18f * b, y0 + 18f * b);
            tri.lineTo(x0 + 9.5f * b, y0 + 12f * b);
            tri.close();
            canvas.drawPath(tri, iconPaint);
        }

        // 播放/暂停 ▶/⏸  — 使用主按钮尺寸 mainBtnSz
        if (playbackState.playing) {
            // 暂停 ||
            float b = mainBtnSz / 24f;
            // The icon follows the playing flag, so paused media with a title shows the play
            // triangle.
            float x0 = playCx - 12f * b;
            float y0 = btnCY - 12f * b;
            Path bar1 = new Path();
            bar1.moveTo(x0 + 6f * b,  y0 + 5f * b);
            bar1.lineTo(x0 + 10f * b, y0 + 5f * b);
            bar1.lineTo(x0 + 10f * b, y0 + 19f * b);
            bar1.lineTo(x0 + 6f * b,  y0 + 19f * b);
            bar1.close();
            canvas.drawPath(bar1, iconPaint);
            Path bar2 = new Path();
            bar2.moveTo(x0 + 14f * b, y0 + 5f * b);
            bar2.lineTo(x0 + 18f * b, y0 + 5f * b);
            bar2.lineTo(x0 + 18f * b, y0 + 19f * b);
            bar2.lineTo(x0 + 14f * b, y0 + 19f * b);
            bar2.close();
            canvas.drawPath(bar2, iconPaint);
        } else {
            // 播放 ▶
            float b = mainBtnSz / 24f;
            float x0 = playCx - 12f * b;
            float y0 = btnCY - 12f * b;
            Path tri = new Path();
            tri.moveTo(x0 + 8f * b,  y0 + 5f * b);
            tri.lineTo(x0 + 19f * b, y0 + 12f * b);
            tri.lineTo(x0 + 8f * b,  y0 + 19f * b);
            tri.close();
            canvas.drawPath(tri, iconPaint);
        }

        // 下一首 ⏭
        {
            // Mirror of the previous icon: bar on the right, triangle pointing left.
            float b  = prevBtnScale / 24f;
            float x0 = nextCx - 12f * b;
            float y0 = btnCY - 12f * b;
            Path bar = new Path();
            bar.moveTo(x0 + 16f * b, y0 + 6f * b);
            bar.lineTo(x0 + 18f * b, y0 + 6f * b);
            bar.lineTo(x0 + 18f * b, y0 + 18f * b);
            bar.lineTo(x0 + 16f * b, y0 + 18f * b);
            bar.close();
            canvas.drawPath(bar, iconPaint);
            Path tri = new Path();
            tri.moveTo(x0 + 14.5f * b, y0 + 12f * b);
            tri.lineTo(x0 + 6f * b,    y0 + 18f * b);
            tri.lineTo(x0 + 6f * b,    y0 + 6f * b);
            tri.close();
            canvas.drawPath(tri, iconPaint);
        }

        // =========================================
        // 底部时间 + 进度条
        //   左时间 | 进度条 | 右时间，带背景轨 + 悬浮小球
        // =========================================
        float progBarH = 3f * d;
        float timeTxtH = 9f * d;       // 时间文字字号
        // Knob radius equals the centre hole's, 4dp.
        float knobR = discHole / 2f;

        // 进度条中心 Y
        float timeY = 186f * d;

        // Time text uses the secondary colour at 9dp.
        timePaint.setColor(theme.secondaryTextColor);
        timePaint.setTextSize(timeTxtH);
        // 时间文字垂直居中于进度条
        float timeTxtY = timeY - (timePaint.descent() + timePaint.ascent()) / 2f;
        String curTime = formatTime(playbackState.position);
        String totTime = formatTime(playbackState.duration);
        float cW = timePaint.measureText(curTime), tW = timePaint.measureText(totTime);
        float timeMarginPx = 28f * d;
        // 150dp to 443dp. Times are left- and right-aligned at these edges.
        float barLeft  = centerX - mainTxtW / 2f;
        float barRight = centerX + mainTxtW / 2f;

        canvas.drawText(curTime, barLeft, timeTxtY, timePaint);
        canvas.drawText(totTime, barRight - tW, timeTxtY, timePaint);

        // 进度条轨（两端留出时间文字空间，保持左右留白对称）
        float prgX0 = barLeft + Math.max(timeMarginPx, cW) + 10f * d;
        float prgX1 = barRight - Math.max(timeMarginPx, tW) - 10f * d;
        // Width is floored at 10dp; the fill is still capped at prgX1.
        float prgW  = Math.max(10f * d, prgX1 - prgX0);

        // 背景轨
        trackPaint.setStyle(Paint.Style.FILL);
        // Track colour is the fill colour at reduced alpha, chosen by theme darkness.
        trackPaint.setColor(theme.isDark ? 0x5925D9D0 : 0x59F09030);
        canvas.drawRoundRect(prgX0, timeY - progBarH / 2f,
                prgX1, timeY + progBarH / 2f, progBarH / 2f, progBarH / 2f, trackPaint);

        // 进度填充
        PlaybackInfo ps = playbackState;
        // Position over duration clamped to 0–1, e.g. 30000/120000 gives 0.25; unknown or zero
        // duration gives 0.
        float prog = (ps.duration > 0)
                ? Math.max(0f, Math.min(1f, (float) ps.position / ps.duration))
                : 0f;

        // At zero progress neither the fill nor the knob is drawn.
        if (prog > 0f) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(theme.isDark ? 0xFF25D9D0 : 0xFFF09030);
            float fillW = prgW * prog;
            canvas.drawRoundRect(prgX0, timeY - progBarH / 2f,
                    Math.min(prgX1, prgX0 + fillW), timeY + progBarH / 2f,
                    progBarH / 2f, progBarH / 2f, fillPaint);
            // 悬浮小球
            float knobX = Math.min(prgX1, prgX0 + fillW);
            knobPaint.setColor(0xFFFFFFFF);
            canvas.drawCircle(knobX, timeY, knobR, knobPaint);
            // Outline pass; the style is set back to FILL afterwards so the next draw's white knob
            // is filled.
            knobPaint.setStyle(Paint.Style.STROKE);
            knobPaint.setStrokeWidth(1f * d);
            knobPaint.setColor(0x66000000);
            canvas.drawCircle(knobX, timeY, knobR, knobPaint);
            knobPaint.setStyle(Paint.Style.FILL);
        }
    }

    // 圆形封面缓存：albumArt 不变且 artSize 不变时复用
    public Bitmap roundArt;
    /**
     * Art the cache was cut from, compared by reference.
     */
    public Bitmap lastArt;

    // 交互状态
    private static final int BTN_NONE  = 0;
    /**
     * Arbitrary distinct codes; ACTION_DOWN tests the rects in prev, play, next, disc order, so
     * the first match wins.
     */
    private static final int BTN_PREV  = 3;
    private static final int BTN_PLAY  = 1;
    private static final int BTN_NEXT  = 2;
    private static final int BTN_CARD  = 4;
    /**
     * Set on down and cleared on up or cancel.
     */
    public int pressedButton           = BTN_NONE;
    public float touchDownX;
    public float touchDownY;
    /**
     * Once set, stays true for the rest of the gesture.
     */
    public boolean touchMoved = false;

/**
 * A tap is a down and up within touch slop of the down point. The lift point is not checked
 * against the rect again; only its distance from the down point matters.
 */
@Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 判断触摸落在哪个按钮或卡片
                if (prevRect.contains(event.getX(), event.getY()))
                    pressedButton = BTN_PREV;
                else if (playRect.contains(event.getX(), event.getY()))
                    pressedButton = BTN_PLAY;
                else if (nextRect.contains(event.getX(), event.getY()))
                    pressedButton = BTN_NEXT;
                else if (discRect.contains(event.getX(), event.getY()))
                    pressedButton = BTN_CARD;
                else
                    pressedButton = BTN_NONE;
                // Origin for measuring drift in ACTION_MOVE.
                touchDownX = event.getX();
                touchDownY = event.getY();
                touchMoved = false;
                // Consumes every down, even outside buttons, so later events of the gesture reach
                // this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedButton != BTN_NONE) {
                    float dx = event.getX() - touchDownX;
                    float dy = event.getY() - touchDownY;
                    // Straight-line drift beyond the system touch slop turns the gesture into a
                    // drag.
                    if (Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        touchMoved = true;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                int pressed = pressedButton;
                // Cleared before acting so a later gesture starts clean.
                pressedButton = BTN_NONE;
                // No target, or a drag, does nothing but still consumes the event.
                if (pressed == BTN_NONE || touchMoved) return true;

                if (pressed == BTN_CARD) {
                    // Disc taps go through the view's click handling.
                    return super.performClick();
                }

                // Only these three keys are produced: play maps to play_pause, next to next, and
                // anything else to prev.
                String key = (pressed == BTN_PLAY) ? "play_pause"
                           : (pressed == BTN_NEXT) ? "next"
                           : "prev";
                // With no active session the tap is logged and consumed.
                MediaController controller = AntiOverrideGuard.getActiveController(getContext());
                if (controller == null) {
                    Log.w("XpMediaKey", "卡片 " + key + " 无任何会话");
                    return true;
                }
                // Any failure from the controller is logged and the touch still counts as handled.
                try {
                    switch (key) {
                        // 上一首
                        case "prev":
                        case "preone":
                        case "previous":
                        case "previoustrack":
                            controller.getTransportControls().skipToPrevious();
                            break;
                        // 下一首
                        case "next":
                        case "nextone":
                        case "nexttrack":
                            controller.getTransportControls().skipToNext();
                            break;
                        // 播放/暂停：发送 KEYCODE_MEDIA_PLAY_PAUSE 按下与抬起事件
                        case "play_pause":
                        case "playpause":
                        case "pauseplay":
                        case "toggleplay":
                        case "toggleplaypause":
                            // Sent as a full press-and-release pair of media key events to the
                            // session.
                            controller.dispatchMediaButtonEvent(
                                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                            controller.dispatchMediaButtonEvent(
                                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                            break;
                        default:
                            return true;
                    }
                    // Reached only after a command was sent; it records the target package.
                    Log.w("XpMediaKey", "▶ 卡片 " + key + " → " + controller.getPackageName());
                } catch (Throwable t) {
                    ErrorLogger.log(t, new StringBuilder("卡片控制失败: "), "XpMediaKey");
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture clears the pressed target, so the next up does nothing.
                pressedButton = BTN_NONE;
                return true;
            default:
                return true;
        }
    }
}
