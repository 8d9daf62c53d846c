/*
 * Draws a rounded card with two ring gauges: CPU usage on the left and memory usage on the right.
 * CPU usage comes from the difference between successive /proc/stat readings, and memory usage
 * comes from ActivityManager.MemoryInfo. refreshStats stores target percentages and display
 * strings, then invalidates. onDraw paints the cached card bitmap, the text, the tracks and the
 * gradient arcs, then moves the displayed percentages toward their targets. A RefreshTask is
 * posted on the main-thread handler while the view is attached and removed on detach. The card
 * bitmap and both SweepGradients are rebuilt only when their inputs change.
 */
package perf;

import app.launcher.LogUtil;
import app.launcher.ThemeColors;
import app.split.ActionClickListener;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.welrerio.launcher.LauncherActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

/**
 * 车机性能自画卡：实时 CPU + 内存双圆弧环（SweepGradient 渐变）。
 */
public final class PerfView extends View {
    public final Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint liveTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint cpuArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint memArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint liveDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final RectF arcBounds = new RectF();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on attach and removed on detach. It is built with 0, while refreshStats starts its
     * background thread with a separate RefreshTask built with 1.
     */
    public final RefreshTask refreshTask;

    /**
     * Cached shaders. Each is rebuilt only when its animated percent moves more than 0.4 or its
     * ring centre moves more than 0.5 px. lastCenterY is shared by both rings.
     */
    public SweepGradient cpuGradient;
    public SweepGradient memGradient;
    public float lastCpuAnim = -1f;
    public float lastMemAnim = -1f;
    public float lastLeftX;
    public float lastRightX;
    public float lastCenterY;
    /**
     * These are the values actually drawn, and onDraw eases them toward cpuPercent and memPercent
     * each frame.
     */
    public float cpuDisplayPercent;   // 动画用
    public float memDisplayPercent;
    /**
     * Declared volatile so that a write made on another thread is visible here. While it is true,
     * refreshStats starts no new sampling thread.
     */
    public volatile boolean cpuSampling;
    /**
     * Holds the wall-clock time at which the last sampling thread started. With the 5000 ms check
     * in refreshStats, threads start at most once per 5 seconds.
     */
    public long lastSampleTime;

    // 真实数据（首次采样前显示占位 --）
    public boolean cpuReady;
    public boolean memReady;
    public float cpuPercent;
    public float memPercent;
    /**
     * Holds {total, idle} jiffies from the previous successful read and is null until the first
     * read succeeds.
     */
    public long[] prevCpuStats;
    public long[] cpuStatsBuffer;
    public String cpuText = "--";
    public String memText = "--";
    public String coresText = "8 核";
    public String memGbText = "-- / -- GB";

    public final int coreCount;

    /**
     * Bitmap holding the card fill and border. It is tied to the size and both colours recorded
     * below it, and a mismatch forces a rebuild.
     */
    public Bitmap cardCache;
    public int cachedWidth, cachedHeight, cachedBgColor = -1, cachedStrokeColor = -1;

    public PerfView(LauncherActivity act) {
        super(act);
        Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This core count replaces the default coresText.
        coreCount = Runtime.getRuntime().availableProcessors();
        float density = act.getResources().getDisplayMetrics().density;
        cardPaint.setColor(ThemeColors.cardColor());
        cardPaint.setShadowLayer(30f * density, 0, 8f * density, 0x59000000);
        sheenPaint.setShader(new LinearGradient(0, 0, 471f * density, 223f * density, 0x0DFFFFFF, 0x00000000, Shader.TileMode.CLAMP));
        titlePaint.setTextSize(17f * density);
        valuePaint.setTextSize(26f * density);
        valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextSize(15f * density);
        unitPaint.setTextSize(11f * density);
        liveTextPaint.setTextSize(11f * density);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setTextAlign(Paint.Align.CENTER);
        liveTextPaint.setTextAlign(Paint.Align.RIGHT);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(9f * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        cpuArcPaint.setStyle(Paint.Style.STROKE);
        cpuArcPaint.setStrokeWidth(9f * density);
        cpuArcPaint.setStrokeCap(Paint.Cap.ROUND);
        memArcPaint.setStyle(Paint.Style.STROKE);
        memArcPaint.setStrokeWidth(9f * density);
        memArcPaint.setStrokeCap(Paint.Cap.ROUND);
        liveDotPaint.setColor(ThemeColors.accentColor());
        coresText = coreCount + " 核";
        refreshTask = new RefreshTask(this, 0);
        setOnClickListener(new ActionClickListener(this, 10));
        // Takes the first sample at once. The first CPU read only stores a baseline and returns
        // -1, so the CPU shows "--". Because lastSampleTime is still 0, the 5-second check passes
        // and a background sampling thread can start right away.
        refreshStats();
    }

    /**
     * Interpolates each RGB channel linearly: amount 0 keeps from and amount 1 gives to. Each
     * channel passes to's value, the weight amount, and from's value already scaled by 1 - amount
     * to LogUtil.mulAdd. The input alpha is ignored and the result is always opaque.
     */
    public static int blendColor(int from, int to, float amount) {
        float keep = 1f - amount;
        int red = LogUtil.mulAdd((to >> 16) & 0xff, amount, ((from >> 16) & 0xff) * keep);
        int green = LogUtil.mulAdd((to >> 8) & 0xff, amount, ((from >> 8) & 0xff) * keep);
        int blue = LogUtil.mulAdd(to & 0xff, amount, (from & 0xff) * keep);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Forces CENTER alignment on the paint. It shifts the baseline down by 35% of the font height
     * so the glyphs sit roughly centred on baselineY; for example, a 30 px font height moves the
     * baseline 10.5 px.
     */
    public static void drawCenteredText(Canvas canvas, Paint paint, String text, float centerX, float baselineY) {
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textHeight = metrics.bottom - metrics.top;
        canvas.drawText(text, centerX, baselineY + textHeight * 0.35f, paint);
    }

    public static SweepGradient buildSweepGradient(float cx, float cy, float percent) {
        // The clamp keeps the stops ordered and the arc end short of the wrap point; for example,
        // 60% gives stops 0, 0.24, 0.45, 0.6 and 1.
        float endPos = Math.max(0.02f, Math.min(0.985f, percent / 100f));
        int base = ThemeColors.accentColor();
        int[] colors = new int[]{
                blendColor(base, 0xffffffff, 0.45f),
                base,
                blendColor(base, 0xff000000, 0.25f),
                blendColor(base, 0xff000000, 0.45f),
                blendColor(base, 0xff000000, 0.45f)
        };
        float[] positions = new float[]{0f, endPos * 0.4f, endPos * 0.75f, endPos, 1f};
        SweepGradient gradient = new SweepGradient(cx, cy, colors, positions);
        android.graphics.Matrix m = new android.graphics.Matrix();
        // The sweep normally starts at 3 o'clock. Rotating it -90° makes it start at 12 o'clock,
        // which matches the -90° start angle in drawArcGauge.
        m.setRotate(-90f, cx, cy);
        gradient.setLocalMatrix(m);
        return gradient;
    }

    public final void drawArcGauge(Canvas canvas, float centerX, float centerY, float radius, float percent, Paint paint) {
        // A zero or negative percent draws nothing, so only the track stays visible.
        if (percent <= 0) return;
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // Percent maps to degrees clockwise from the top. For example, 25 gives 90°, ending at 3
        // o'clock, and anything above 100 is capped at a full circle.
        float sweep = Math.min(100f, percent) / 100f * 360f;
        canvas.drawArc(arcBounds, -90f, sweep, false, paint);
    }

    /**
     * 读取全局 CPU 使用率（差分法）。
     * @return 对比上次采样的使用率 0-100；返回 -1 表示尚无差分数据或读取失败。
     */
    public final float readCpuUsage() {
        long[] stats = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/stat"));
            String line = reader.readLine();
            // The trailing space matches only the aggregate line and not the per-core "cpu0"
            // lines.
            if (line != null && line.startsWith("cpu ")) {
                String[] tokens = line.trim().split("\\s+");
                long total = 0L;
                long idle = 0L;
                // Sums every counter after the label into total. Fields 4 and 5 (idle and iowait)
                // also go into idle. Any parse or read error leaves stats null, and the method
                // returns -1.
                for (int i = 1; i < tokens.length; i++) {
                    long value = Long.parseLong(tokens[i]);
                    total += value;
                    if (i == 4 || i == 5) idle += value; // idle + iowait
                }
                stats = new long[]{total, idle};
            }
        } catch (Throwable ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
            }
        }
        if (stats == null) return -1f;
        if (prevCpuStats == null) {
            prevCpuStats = stats;
            return -1f; // 首帧无差分，下次采样才有结果
        }
        // For example, with previous {1000, 800} and current {1200, 850}: totalDelta is 200,
        // idleDelta is 50, and usage is 100 × 150 / 200 = 75. Each call replaces the baseline, so
        // a result covers only the time since the previous call.
        long totalDelta = stats[0] - prevCpuStats[0];
        long idleDelta = stats[1] - prevCpuStats[1];
        prevCpuStats = stats;
        // A delta of zero or less means no time was counted between reads or a counter went
        // backwards.
        if (totalDelta <= 0) return -1f;
        return Math.max(0f, Math.min(100f, 100f * (totalDelta - idleDelta) / totalDelta));
    }

    public final void refreshStats() {
        // CPU：差分采样（挪后台嘛，隔 5 秒再读一次）
        try {
            float cpu = readCpuUsage();
            // On -1, cpuReady and cpuText are not cleared, so the last known value stays on
            // screen.
            if (cpu >= 0) {
                cpuReady = true;
                cpuPercent = cpu;
                cpuText = Math.round(cpu) + "%";
            } else if (!cpuSampling && System.currentTimeMillis() - lastSampleTime > 5000 && !cpuSampling) {
                cpuSampling = true;
                lastSampleTime = System.currentTimeMillis();
                android.util.Log.i("XpPerf", "cpu sample start");
                new Thread(new RefreshTask(this, 1), "xp-perf-cpu").start();
            }
            coresText = coreCount + " 核";
        } catch (Throwable t) {
            cpuReady = false;
            LogUtil.logError("cpu fail: ", t, "XpPerf");
        }

        // 内存：ActivityManager
        try {
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            // A reported total of 0 leaves the previous memory values as they were. An exception
            // instead clears memReady, and the ring shows "--".
            if (info.totalMem > 0) {
                // Used memory is total minus available, floored at 0. For example, total 4 GiB
                // with 1 GiB available gives 75% and "3.0 / 4.0 GB". Locale.US keeps the decimal
                // point a dot.
                long used = info.totalMem - info.availMem;
                if (used < 0) used = 0;
                memPercent = Math.max(0f, Math.min(100f, 100f * used / info.totalMem));
                memText = Math.round(memPercent) + "%";
                memReady = true;
                memGbText = String.format(Locale.US, "%.1f / %.1f GB",
                        used / 1073741824f, info.totalMem / 1073741824f);
            }
        } catch (Throwable t) {
            memReady = false;
            LogUtil.logError("mem fail: ", t, "XpPerf");
        }
        invalidate();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing the task before posting keeps repeated attaches from queueing it twice.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.post(refreshTask);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops refreshes while the view is off screen.
        mainHandler.removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Theme colours are read on every frame, so a theme change shows on the next draw. A
        // change in card or stroke colour also forces a new cached card.
        int bgBase = ThemeColors.cardColor();
        int dockCard = bgBase;
        int dockText = ThemeColors.textPrimary();
        int dockTextSub = ThemeColors.textSecondary();
        int dockTextDim = ThemeColors.hintTextColor();
        titlePaint.setColor(dockTextSub);
        valuePaint.setColor(dockText);
        labelPaint.setColor(dockTextSub);
        unitPaint.setColor(dockTextDim);
        liveTextPaint.setColor(dockTextDim);
        dividerPaint.setColor(dockTextDim);
        // The track uses the dim hint colour with its alpha forced to 0x40.
        trackPaint.setColor(0x40000000 | (dockTextDim & 0x00ffffff));

        float density = getContext().getResources().getDisplayMetrics().density;
        float width = getWidth();
        float height = getHeight();
        float radius = 40f * density;
        int dockStroke = ThemeColors.strokeColor();

        if (cardCache == null || cachedWidth != (int) width || cachedHeight != (int) height
                || cachedBgColor != dockCard || cachedStrokeColor != dockStroke) {
            int cacheWidth = (int) width;
            int cacheHeight = (int) height;
            try {
                // createBitmap throws for a zero width or height, as happens before layout. The
                // catch leaves cardCache null, so the card is skipped this frame and rebuilt on
                // the next one.
                Bitmap bitmap = Bitmap.createBitmap(cacheWidth, cacheHeight, Bitmap.Config.ARGB_8888);
                Canvas cacheCanvas = new Canvas(bitmap);
                cardPaint.setColor(dockCard);
                cacheCanvas.drawRoundRect(0f, 0f, cacheWidth, cacheHeight, radius, radius, cardPaint);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(Math.max(1f, density));
                borderPaint.setColor(dockStroke);
                // Insetting by half the stroke width keeps the whole border inside the bitmap.
                float insetBorder = Math.max(1f, density) / 2f;
                cacheCanvas.drawRoundRect(insetBorder, insetBorder, cacheWidth - insetBorder, cacheHeight - insetBorder, radius, radius, borderPaint);
                Bitmap oldBitmap = cardCache;
                cardCache = bitmap;
                cachedWidth = cacheWidth;
                cachedHeight = cacheHeight;
                cachedBgColor = dockCard;
                cachedStrokeColor = dockStroke;
                // The old bitmap is recycled only after the new one has replaced it, so cardCache
                // never points to a recycled bitmap.
                if (oldBitmap != null && !oldBitmap.isRecycled()) oldBitmap.recycle();
            } catch (Throwable t) {
                LogUtil.logError("卡片底缓存失败: ", t, "XpPerf");
                cardCache = null;
            }
        }
        if (cardCache != null) canvas.drawBitmap(cardCache, 0f, 0f, null);

        float leftPad = 28f * density;
        float topPad = 18f * density;
        titlePaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics metrics = titlePaint.getFontMetrics();
        // The title's baseline sits 82% of the font height below the top padding. The "实时" text
        // uses the same rule, so both share one line.
        canvas.drawText("车机性能", leftPad, topPad + (metrics.bottom - metrics.top) * 0.82f, titlePaint);
        float rightEdge = width - leftPad;
        liveTextPaint.setTextAlign(Paint.Align.RIGHT);
        metrics = liveTextPaint.getFontMetrics();
        canvas.drawText("实时", rightEdge, topPad + (metrics.bottom - metrics.top) * 0.82f, liveTextPaint);
        float liveWidth = liveTextPaint.measureText("实时");
        // The accent dot sits 9 dp to the left of the right-aligned "实时" text.
        canvas.drawCircle(rightEdge - liveWidth - 9f * density, 25f * density, 3f * density, liveDotPaint);

        float centerX = width / 2f;
        // A divider 1 dp wide runs down the card's middle, from 56 dp to 24 dp above the bottom
        // edge.
        canvas.drawRect(centerX - 0.5f * density, 56f * density, centerX + 0.5f * density, height - 24f * density, dividerPaint);

        float leftCenter = width * 0.28f;
        float rightCenter = width * 0.72f;
        float centerY = height * 0.49f;
        // The rings are centred at 28% and 72% of the width. The radius is the smaller of 13% of
        // the width and 24% of the height, so for example a 400×200 px card gets min(52, 48) = 48
        // px.
        float arcRadius = Math.min(width * 0.13f, height * 0.24f);
        float strokeWidth = 9f * density;
        trackPaint.setStrokeWidth(strokeWidth);
        cpuArcPaint.setStrokeWidth(strokeWidth);
        memArcPaint.setStrokeWidth(strokeWidth);

        canvas.drawCircle(leftCenter, centerY, arcRadius, trackPaint);
        canvas.drawCircle(rightCenter, centerY, arcRadius, trackPaint);

        // Below 0.1 the shader is cleared and drawArcGauge may still draw a tiny arc, so the
        // cached gradient is kept for when the value rises again.
        if (cpuDisplayPercent > 0.1f) {
            if (cpuGradient == null || Math.abs(lastCpuAnim - cpuDisplayPercent) > 0.4f
                    || Math.abs(lastLeftX - leftCenter) > 0.5f || Math.abs(lastCenterY - centerY) > 0.5f) {
                cpuGradient = buildSweepGradient(leftCenter, centerY, cpuDisplayPercent);
                lastCpuAnim = cpuDisplayPercent;
                lastLeftX = leftCenter;
                lastCenterY = centerY;
            }
            cpuArcPaint.setShader(cpuGradient);
        } else cpuArcPaint.setShader(null);

        if (memDisplayPercent > 0.1f) {
            if (memGradient == null || Math.abs(lastMemAnim - memDisplayPercent) > 0.4f
                    || Math.abs(lastRightX - rightCenter) > 0.5f || Math.abs(lastCenterY - centerY) > 0.5f) {
                memGradient = buildSweepGradient(rightCenter, centerY, memDisplayPercent);
                lastMemAnim = memDisplayPercent;
                lastRightX = rightCenter;
                lastCenterY = centerY;
            }
            memArcPaint.setShader(memGradient);
        } else memArcPaint.setShader(null);

        drawArcGauge(canvas, leftCenter, centerY, arcRadius, cpuDisplayPercent, cpuArcPaint);
        drawArcGauge(canvas, rightCenter, centerY, arcRadius, memDisplayPercent, memArcPaint);

        // Each ring shows "--" until its first real sample exists or after a read failure.
        String cpuShow = cpuReady ? cpuText : "--";
        String memShow = memReady ? memText : "--";
        // The percentage text is centred just below the ring's middle. The "CPU" and "内存" labels
        // sit 24 dp below the ring, and the detail line sits 20 dp lower still.
        float labelY = centerY + strokeWidth;
        drawCenteredText(canvas, valuePaint, cpuShow, leftCenter, labelY);
        drawCenteredText(canvas, valuePaint, memShow, rightCenter, labelY);
        float optionsY = centerY + arcRadius + 24f * density;
        drawCenteredText(canvas, labelPaint, "CPU", leftCenter, optionsY);
        drawCenteredText(canvas, labelPaint, "内存", rightCenter, optionsY);
        float statusY = optionsY + 20f * density;
        drawCenteredText(canvas, unitPaint, coresText, leftCenter, statusY);
        drawCenteredText(canvas, unitPaint, memGbText, rightCenter, statusY);

        // Each frame closes 22% of the remaining gap, so a display value of 0 with a target of 50
        // goes to 11, then 19.58, and so on. New frames are requested until both values are within
        // 0.15 of their targets. When animation is disabled, no extra frame is requested and the
        // values advance only on the next invalidate.
        if (Math.abs(cpuPercent - cpuDisplayPercent) > 0.15f || Math.abs(memPercent - memDisplayPercent) > 0.15f) {
            cpuDisplayPercent += (cpuPercent - cpuDisplayPercent) * 0.22f;
            memDisplayPercent += (memPercent - memDisplayPercent) * 0.22f;
            if (!AnimationUtil.isAnimationDisabled()) postInvalidateOnAnimation();
        }
    }

}
