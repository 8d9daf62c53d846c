/*
 * Draws a record disc with a round cover image at its center and a pivoting arm, all on a Canvas,
 * and fades and grows it in after the view is attached. onSizeChanged places the disc center,
 * radius and arm pivot from the view size, then paints the still background, disc body and pivot
 * base into an offscreen bitmap. onDraw layers grooves, sheen, cover, spindle and arm on top of
 * that bitmap; the disc parts turn by rotation and the arm turns by tonearmAngle. setPlaying and
 * the attach and detach hooks post or remove a Choreographer frame callback and hand an arm angle
 * to animateSpeed. The cover is cropped once into a cached round bitmap, which setAlbumArt clears.
 */
package app.aircon.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import common.SpeedUpdateListener;
import common.FrameTickCallback;

/**
 * 黑胶唱片控件 — 完全自定义绘制实现
 * - 黑胶 + 细纹
 * - 中心专辑封面
 * - 唱针臂
 * - 播放时旋转动画
 */
public class AlbumArtView extends View {

    public static final int INDEX_VINYL;
    /**
     * Arm angle in degrees that animateSpeed targets when playback starts; onDraw passes
     * tonearmAngle straight to canvas.rotate.
     */
    private static final double SPEED_PLAY = 18.0;
    /**
     * Arm angle in degrees for the paused state, and also the starting value of tonearmAngle, so a
     * new view draws the arm here with no animation.
     */
    private static final double SPEED_PAUSE = 98.0;

    public final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint groovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * FILTER_BITMAP_FLAG smooths the cover while it is scaled, both when cropping albumArt into
     * the cache and when drawing the cache into the label bounds.
     */
    public final Paint artPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint spindlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint armPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint armHeadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Pixels per dp; stroke widths and ring insets are written in dp and multiplied by this.
     */
    public float density;
    /**
     * Set only by onSizeChanged. radius stays 0 until a positive size arrives, and onDraw draws
     * nothing while it is 0.
     */
    public float centerX, centerY, radius;
    public float armX, armY, armLength;
    public Bitmap albumArt;
    public Bitmap cachedArt;
    /**
     * -1 never matches a real size, since artSize is at least 32, so the first draw always builds
     * the cache.
     */
    public int cachedArtSize = -1;
    /**
     * Round crop of the cover, or the placeholder note, with side cachedArtSize; it is reused
     * every frame so albumArt is not cropped again.
     */
    public Bitmap artCache;
    /** 离屏：氛围底图（径向渐变），仅随尺寸变化重建，省每帧 drawCircle */
    public Bitmap backgroundBitmap;
    /**
     * -1 makes the first positive size always build backgroundBitmap.
     */
    public int cachedWidth = -1, cachedHeight = -1;

    // Reused rects/paths to reduce GC during animation
    public final RectF artBounds = new RectF();
    public final Path clipPath = new Path();

    /**
     * Degrees the grooves, sheen, label and spindle are turned about the disc center in onDraw.
     */
    public float rotation = 0f;
    public double tonearmAngle = SPEED_PAUSE;
    public boolean playing = false;
    public boolean attached = false;
    public long lastFrameTime = 0;

    public ValueAnimator entryAnimator;
    public ValueAnimator speedAnimator;
    public int pendingState = 0;
    /**
     * Entry progress from 0 to 1, which onDraw maps to layer alpha and scale; for example 0.5
     * gives alpha 127 and scale 0.94.
     */
    public float progress = 0f;

    /**
     * A single instance, so removeFrameCallback always finds the copy posted earlier.
     */
    public final FrameTickCallback frameCallback = new FrameTickCallback(this);

    static {
        INDEX_VINYL = 0;
    }

    public AlbumArtView(Context context) {
        super(context);
        init(context);
    }

    public AlbumArtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AlbumArtView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;

        // These four paints keep the stroke style for every later draw; the rest keep the default
        // fill.
        groovePaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStyle(Paint.Style.STROKE);
        armPaint.setStyle(Paint.Style.STROKE);
        armPaint.setStrokeCap(Paint.Cap.ROUND);

        spindlePaint.setColor(0x80E7C79A);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // The entry fade runs, or resumes from where it stopped, while progress is below 1.
        if (progress < 1f) {
            // The fade starts from the current progress, not from 0, over 480 ms.
            entryAnimator = ValueAnimator.ofFloat(progress, 1f);
            entryAnimator.setDuration(480);
            entryAnimator.setInterpolator(new DecelerateInterpolator(1.6f));
            entryAnimator.addUpdateListener(new ValueUpdateListener(this, 1));
            entryAnimator.start();
        }
        if (playing) {
            animateSpeed(SPEED_PLAY);
            // Removing first keeps at most one registration of frameCallback, even if one was
            // still queued.
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            lastFrameTime = 0;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        } else if (tonearmAngle != SPEED_PAUSE) {
            animateSpeed(SPEED_PAUSE);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        attached = false;
        // The callback and both animators are stopped so nothing keeps running for a view that is
        // not on screen.
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        if (entryAnimator != null) entryAnimator.cancel();
        if (speedAnimator != null) speedAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes can arrive during layout; returning keeps the earlier geometry and the
        // earlier cache.
        if (w <= 0 || h <= 0) return;

        // Example: at 1000x800 the center is (400, 432), radius is min(345, 288) = 288, the pivot
        // is (673.6, 115.2) and armLength is 230.4.
        centerX = w * 0.40f;
        centerY = h * 0.54f;
        radius = Math.min(w * 0.345f, h * 0.36f);
        armX = centerX + radius * 0.95f;
        armY = centerY - radius * 1.10f;
        armLength = radius * 0.80f;

        // 离屏绘制氛围底图、唱片底盘与唱臂底座
        if (cachedWidth != w || cachedHeight != h || backgroundBitmap == null) {
            cachedWidth = w;
            cachedHeight = h;
            backgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(backgroundBitmap);
            // A soft glow out to 1.35 times the radius that fades to transparent at its rim.
            RadialGradient bgGradient = new RadialGradient(
                    centerX, centerY, radius * 1.35f,
                    new int[]{0x2EE8C489, 0x14E8C489, 0x00000000},
                    new float[]{0.00f, 0.55f, 1.00f},
                    Shader.TileMode.CLAMP);
            backgroundPaint.setShader(bgGradient);
            bitmapCanvas.drawCircle(centerX, centerY, radius * 1.35f, backgroundPaint);
            backgroundPaint.setShader(null);

            Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // CLAMP fills the inner 82% with the first stop. The disc body drawn next covers most
            // of that, so only the falloff outside the disc rim stays visible as a shadow.
            shadowPaint.setShader(new RadialGradient(
                    centerX, centerY + radius * 0.06f, radius * 1.08f,
                    new int[]{0x59000000, 0x22000000, 0x00000000},
                    new float[]{0.82f, 0.95f, 1.0f},
                    Shader.TileMode.CLAMP));
            bitmapCanvas.drawCircle(centerX, centerY + radius * 0.04f, radius * 1.08f, shadowPaint);

            RadialGradient edge = new RadialGradient(
                    centerX, centerY, radius,
                    new int[]{0xFF3A3E46, 0xFF262A31, 0xFF14161A, 0xFF050608},
                    new float[]{0.00f, 0.42f, 0.74f, 1.0f},
                    Shader.TileMode.CLAMP);
            edgePaint.setShader(edge);
            bitmapCanvas.drawCircle(centerX, centerY, radius, edgePaint);
            edgePaint.setShader(null);

            // ringPaint is still a stroke from init, so these draw thin rings just inside the disc
            // edge.
            ringPaint.setStrokeWidth(1.4f * density);
            ringPaint.setColor(0x55C9A876);
            bitmapCanvas.drawCircle(centerX, centerY, radius - 0.7f * density, ringPaint);

            ringPaint.setStrokeWidth(0.8f * density);
            ringPaint.setColor(0x26FFFFFF);
            bitmapCanvas.drawCircle(centerX, centerY, radius - 2.6f * density, ringPaint);

            // Tone arm pivot base.
            float pivotRadius = radius * 0.135f;
            // The gradient center sits up and to the left of the pivot by 0.3 pivot radii, so the
            // lightest tone lies off-center.
            RadialGradient pivot = new RadialGradient(
                    armX - pivotRadius * 0.3f, armY - pivotRadius * 0.3f,
                    pivotRadius * 1.4f,
                    new int[]{0xFF5A626D, 0xFF2B3037, 0xFF171A1F},
                    null,
                    Shader.TileMode.CLAMP);
            armHeadPaint.setStyle(Paint.Style.FILL);
            armHeadPaint.setShader(pivot);
            bitmapCanvas.drawCircle(armX, armY, pivotRadius, armHeadPaint);
            armHeadPaint.setShader(null);
            armHeadPaint.setStyle(Paint.Style.FILL);
            armHeadPaint.setColor(0xFF0E1014);
            bitmapCanvas.drawCircle(armX, armY, pivotRadius * 0.42f, armHeadPaint);
            armHeadPaint.setColor(0xAAC9A876);
            bitmapCanvas.drawCircle(armX, armY, pivotRadius * 0.16f, armHeadPaint);
            armHeadPaint.setStyle(Paint.Style.STROKE);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Skips drawing until onSizeChanged has set a radius.
        if (w <= 0 || h <= 0 || radius <= 0f) return;
        float scale = 0.88f + 0.12f * progress;
        // Every draw goes into one layer faded by progress; restoreToCount at the end pops this
        // layer and any save left above it.
        int sc = canvas.saveLayerAlpha(0, 0, w, h, (int)(progress * 255), Canvas.ALL_SAVE_FLAG);
        // The scale is applied around the disc center, so the disc grows in place from 0.88 to 1.0
        // as progress rises.
        canvas.scale(scale, scale, centerX, centerY);

        // 0. 氛围底图
        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        }

        // The cover label fills 40% of the disc radius.
        float innerRadius = radius * 0.40f;

        // 1. Platter/groove rings
        canvas.save();
        canvas.rotate(rotation, centerX, centerY);

        int grooveCount = 0;
        // Rings span 0.52 to 0.95 of the radius, with ring indices 0, 5, 10 and so on drawn wider
        // and brighter.
        for (float r = 0.52f; r <= 0.95f; r += 0.0215f) {
            groovePaint.setStrokeWidth((grooveCount % 5 == 0 ? 1.2f : 0.7f) * density);
            groovePaint.setColor((grooveCount % 5 == 0) ? 0x22FFFFFF : 0x12FFFFFF);
            canvas.drawCircle(centerX, centerY, radius * r, groovePaint);
            grooveCount++;
        }

        // 2. Groove highlight ring (扫描渐变光泽，只叠在外环)
        clipPath.reset();
        // An outer clockwise circle and an inner counter-clockwise circle give a zero winding
        // count inside the inner one, so the path fills only the ring between them.
        clipPath.addCircle(centerX, centerY, radius * 0.965f, Path.Direction.CW);
        clipPath.addCircle(centerX, centerY, innerRadius * 1.06f, Path.Direction.CCW);
        // The sweep is drawn inside the rotated canvas, so its light bands turn with the disc.
        SweepGradient gloss = new SweepGradient(
                centerX, centerY,
                new int[]{0x00FFFFFF, 0x18FFFFFF, 0x00FFFFFF, 0x0CFFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.18f, 0.34f, 0.62f, 1f});
        glossPaint.setShader(gloss);
        canvas.drawPath(clipPath, glossPaint);
        glossPaint.setShader(null);
        canvas.restore();

        // 3. Center label region (concentric accent edge)
        canvas.save();
        canvas.rotate(rotation, centerX, centerY);
        highlightPaint.setStrokeWidth(2.2f * density);
        highlightPaint.setColor(0xB0C9A876);
        canvas.drawCircle(centerX, centerY, innerRadius + 1.6f * density, highlightPaint);
        highlightPaint.setStrokeWidth(0.8f * density);
        highlightPaint.setColor(0x40FFFFFF);
        canvas.drawCircle(centerX, centerY, innerRadius + 3.6f * density, highlightPaint);

        // Example: radius 288 gives 460.8, cut to 460; clearing the low bit makes an odd size
        // even, so 461 becomes 460, and 32 is the floor.
        int artSize = (int)(radius * 0.8f * 2);
        artSize = artSize & ~1;
        if (artSize < 32) artSize = 32;

        Bitmap displayArt;
        // 使用缓冲避免每次重画
        if (artCache == null || cachedArt != albumArt || cachedArtSize != artSize) {
            cachedArt = albumArt;
            cachedArtSize = artSize;
            artCache = Bitmap.createBitmap(artSize, artSize, Bitmap.Config.ARGB_8888);
            Canvas cc = new Canvas(artCache);
            Path circleClip = new Path();
            circleClip.addCircle(artSize / 2f, artSize / 2f, artSize / 2f, Path.Direction.CW);
            cc.clipPath(circleClip);

            if (albumArt != null && albumArt.getWidth() > 0) {
                // Scales the shorter side to artSize, which crops the image to its center.
                // Example: a 600x400 cover with artSize 460 scales by 1.15 to 690x460 at left
                // -115, so the sides are cut off by the round clip.
                float artScale = Math.max((float) artSize, (float) artSize)
                        / Math.min(albumArt.getWidth(), albumArt.getHeight());
                int sw = Math.round(albumArt.getWidth() * artScale);
                int sh = Math.round(albumArt.getHeight() * artScale);
                int left = (artSize - sw) / 2;
                int top = (artSize - sh) / 2;
                RectF dst = new RectF(left, top, left + sw, top + sh);
                cc.drawBitmap(albumArt, null, dst, artPaint);
            } else {
                // With no usable cover, a dark gradient and a note shape are drawn on a 100-unit
                // grid that scales with artSize.
                Paint bgP = new Paint(Paint.ANTI_ALIAS_FLAG);
                bgP.setShader(new RadialGradient(
                        artSize / 2f, artSize / 2f, artSize / 2f,
                        new int[]{0xFF2C3038, 0xFF171A1F}, null, Shader.TileMode.CLAMP));
                cc.drawRect(0, 0, artSize, artSize, bgP);
                Paint notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                notePaint.setColor(0x80E7C79A);
                float unit = artSize / 100f;
                notePaint.setStrokeWidth(5 * unit);
                notePaint.setStrokeCap(Paint.Cap.ROUND);
                cc.drawLine(40 * unit, 28 * unit, 40 * unit, 70 * unit, notePaint);
                cc.drawLine(40 * unit, 28 * unit, 66 * unit, 22 * unit, notePaint);
                notePaint.setStyle(Paint.Style.FILL);
                cc.drawCircle(32 * unit, 70 * unit, 9 * unit, notePaint);
                cc.drawCircle(58 * unit, 64 * unit, 9 * unit, notePaint);
            }
        }
        displayArt = artCache;

        // The cache is 1.6 radii wide but is drawn into this 0.8-radius square, so it is shown at
        // half its pixel size.
        artBounds.set(centerX - innerRadius, centerY - innerRadius,
                       centerX + innerRadius, centerY + innerRadius);
        canvas.drawBitmap(displayArt, null, artBounds, artPaint);

        // 4. Center dot (spindle)
        spindlePaint.setColor(0xFF0C0D0F);
        // A dark dot with a smaller gold dot on top, still inside the rotated canvas.
        canvas.drawCircle(centerX, centerY, radius * 0.03f, spindlePaint);
        spindlePaint.setColor(0xFFE7C79A);
        canvas.drawCircle(centerX, centerY, radius * 0.013f, spindlePaint);

        canvas.restore();

        // 5. Tone arm
        canvas.save();
        // The arm is drawn along local +y from the pivot, so tonearmAngle is measured from
        // straight down, clockwise as canvas.rotate turns.
        canvas.translate(armX, armY);
        canvas.rotate((float) tonearmAngle);

        LinearGradient armGrad = new LinearGradient(
                0, -armLength * 0.15f, 0, armLength,
                new int[]{0xFF8B94A0, 0xFF5A626D, 0xFF333941},
                new float[]{0f, 0.55f, 1f},
                Shader.TileMode.CLAMP);
        armPaint.setShader(armGrad);
        armPaint.setStrokeWidth(radius * 0.03f);
        // The line starts slightly behind the pivot and ends at 0.82 of armLength, short of the
        // cartridge at 0.9.
        canvas.drawLine(0, -armLength * 0.14f, 0, armLength * 0.82f, armPaint);
        armPaint.setShader(null);

        Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setColor(0xFF23272D);
        // Two stacked discs just behind the pivot end of the arm.
        canvas.drawCircle(0, -armLength * 0.18f, radius * 0.06f, headerPaint);
        headerPaint.setColor(0xFF101317);
        canvas.drawCircle(0, -armLength * 0.18f, radius * 0.028f, headerPaint);

        // Cartridge + needle
        canvas.save();
        // The cartridge sits past the end of the arm and is tilted a further 12 degrees.
        canvas.translate(0, armLength * 0.9f);
        canvas.rotate(12f);
        Paint cartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cartPaint.setColor(0xFF1C2026);
        RectF cartRect = new RectF(-radius * 0.045f, -radius * 0.02f,
                radius * 0.045f, radius * 0.1f);
        canvas.drawRoundRect(cartRect, radius * 0.02f, radius * 0.02f, cartPaint);
        cartPaint.setColor(0xAAC9A876);
        canvas.drawCircle(0, radius * 0.1f, radius * 0.016f, cartPaint);
        canvas.restore();
        canvas.restore();
        canvas.restoreToCount(sc);
    }

    public final void animateSpeed(final double targetAngle) {
        // Cancelling first stops an earlier swing from competing with this one.
        if (speedAnimator != null) speedAnimator.cancel();
        // The start is the arm's current angle, so a swing reversed midway continues from where
        // the arm is now.
        final double startAngle = tonearmAngle;
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        speedAnimator = anim;
        anim.setDuration(520);
        anim.setInterpolator(new DecelerateInterpolator(1.4f));
        // The animator only runs a fraction from 0 to 1 over 520 ms; the listener receives both
        // end angles.
        anim.addUpdateListener(new SpeedUpdateListener(this, startAngle, targetAngle));
        anim.start();
    }

    // ----- Public API -----

    public void setAlbumArt(Bitmap bitmap) {
        this.albumArt = bitmap;
        // Clearing the cache makes onDraw rebuild it for any bitmap, null included (the
        // placeholder then shows instead of the old cover), even for the same Bitmap object.
        this.artCache = null;
        this.cachedArt = null;
        invalidate();
    }

    public void setPlaying(boolean isPlaying) {
        boolean was = playing;
        playing = isPlaying;

        // The arm swing and the callback change happen only on a real state change; invalidate
        // below runs in every case.
        if (isPlaying != was) {
            animateSpeed(isPlaying ? SPEED_PLAY : SPEED_PAUSE);
            if (attached) {
                // When pausing, only the removal runs, so no frame callback stays posted; when
                // playing, it is posted again with lastFrameTime reset.
                Choreographer.getInstance().removeFrameCallback(frameCallback);
                if (isPlaying) {
                    lastFrameTime = 0;
                    Choreographer.getInstance().postFrameCallback(frameCallback);
                }
            }
        }
        invalidate();
    }

}
