package app.mask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Overlay surface drawn above the window: either a translucent solid colour or a bitmap, placed in
 * a fractional rect. Mode, alpha and custom colour persist in dash_mask_prefs.
 */
public class MaskView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "DashMask";

    // 默认模式名称
    public static final String[] MODES = {
        "日间模式-原车UI", "日间模式-高透",
        "夜间模式-原车UI", "夜间模式-高透"
    };

    // 默认颜色
    public static final int[] DEFAULT_COLORS = {
        0xFF0A0A0A, 0xFF101418, 0xFF000000, 0xFF05080C
    };

    // 默认透明度
    public static final float[] DEFAULT_ALPHAS = {
        0.62f, 0.28f, 0.78f, 0.35f
    };

    public final Context ctx;
    public final SharedPreferences prefs;
    public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int mode = 2;
    public int customColor = 0;
    public boolean hasCustomColor = false;
    /**
     * A negative value means no user alpha is set, so the per-mode default from DEFAULT_ALPHAS
     * applies.
     */
    public float maskAlpha = -1f;
    public float mHueRotate = 0f;
    /**
     * Fractions of the canvas size in 0..1; (0,0,1,1) covers the whole surface.
     */
    public final RectF maskRect = new RectF(0, 0, 1, 1);
    public float cornerR = 0;
    public boolean hasUserMask = false;
    public Bitmap maskBitmap = null;
    /** DashMask 挂到仪表屏窗口后置 true，摘掉后置 false。 */
    public boolean attached = false;

    public void setAttached(boolean a) { this.attached = a; }

    public Bitmap getBitmap() { return maskBitmap; }

    /**
     * The mode is clamped to 0..3, so a bad stored mode still indexes the default arrays safely.
     */
    public final float getEffectiveAlpha() {
        if (maskAlpha >= 0) {
            return Math.max(0f, Math.min(1f, maskAlpha));
        }
        return DEFAULT_ALPHAS[Math.max(0, Math.min(3, mode))];
    }

    public final int getEffectiveColor() {
        if (hasCustomColor) return customColor;
        return DEFAULT_COLORS[Math.max(0, Math.min(3, mode))];
    }

    public final Paint buildMaskPaint() {
        Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mp.setAlpha(255);

        // 色相旋转矩阵，角度过小时不加滤镜
        if (Math.abs(mHueRotate) > 0.5f) {
            // Degrees to radians, e.g. 90 becomes about 1.571.
            float angle = mHueRotate * (float) Math.PI / 180f;
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);
            // At angle 0, cos is 1 and sin is 0, and each row reduces to the identity row.
            float lumR = 0.213f, lumG = 0.715f, lumB = 0.072f;

            ColorMatrix cm = new ColorMatrix();
            cm.set(new float[]{
                lumR + cosA * (1 - lumR) + sinA * (-lumR), lumG + cosA * (-lumG) + sinA * (-lumG), lumB + cosA * (-lumB) + sinA * (1 - lumB), 0, 0,
                lumR + cosA * (-lumR) + sinA * (0.143f), lumG + cosA * (1 - lumG) + sinA * (0.14f), lumB + cosA * (-lumB) + sinA * (-0.283f), 0, 0,
                lumR + cosA * (-lumR) + sinA * (-(1 - lumR)), lumG + cosA * (-lumG) + sinA * (lumG), lumB + cosA * (1 - lumB) + sinA * (lumB), 0, 0,
                0, 0, 0, 1, 0
            });
            mp.setColorFilter(new ColorMatrixColorFilter(cm));
        }
        return mp;
    }

    public final void drawMask() {
        SurfaceHolder holder = getHolder();
        // Before surfaceCreated or after destruction the surface is invalid and nothing is drawn.
        // surfaceCreated redraws later.
        if (holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) return;

        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            if (canvas == null) return;
            int cw = canvas.getWidth(), ch = canvas.getHeight();

            // 清空为透明
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // Scales the fractions to pixels, e.g. left 0.25 on a 1920-wide canvas gives 480.
            RectF r = new RectF(maskRect.left * cw, maskRect.top * ch, maskRect.right * cw, maskRect.bottom * ch);

            if (maskBitmap != null) {
                Log.i(TAG, "图片模式绘制: bitmap=" + maskBitmap.getWidth() + "x" + maskBitmap.getHeight()
                    + " canvas=" + cw + "x" + ch + " alpha=" + getEffectiveAlpha());
                // The bitmap is stretched into r. Paint alpha stays 255, so only the hue filter
                // changes it.
                canvas.drawBitmap(maskBitmap, null, r, buildMaskPaint());
            } else {
                Log.i(TAG, "纯色模式绘制: color=#" + Integer.toHexString(getEffectiveColor()) + " alpha=" + getEffectiveAlpha());
                int effColor = getEffectiveColor();
                // Scales the colour's own alpha, e.g. 255 * 0.62 = 158.1, truncated to 158 by the
                // int cast.
                float alpha = Color.alpha(effColor) * getEffectiveAlpha();
                int finalColor = Color.argb((int) alpha, Color.red(effColor), Color.green(effColor), Color.blue(effColor));
                p.setColor(finalColor);
                if (cornerR > 0) {
                    canvas.drawRoundRect(r, cornerR, cornerR, p);
                } else {
                    canvas.drawRect(r, p);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "遮罩绘制失败: " + e.getMessage());
        } finally {
            if (canvas != null) {
                // A locked canvas must be posted, or the surface stays locked. Errors from the
                // post are ignored.
                try { holder.unlockCanvasAndPost(canvas); } catch (Exception ignore) {}
            }
        }
    }

    // ==========================================================================
    // 公开 API
    // ==========================================================================

    public void setMode(int modeIndex) {
        // Clamped before saving, so MODES[m] and a later restore stay in range.
        int m = Math.max(0, Math.min(3, modeIndex));
        this.mode = m;
        prefs.edit().putInt("dash_mask_mode", m).apply();
        p.setColor(getEffectiveColor());
        Log.i(TAG, "遮罩模式切换为: " + MODES[m]);
        drawMask();
        Intent i = new Intent("com.welrerio.launcher.action.MASK_MODE_CHANGED");
        ctx.sendBroadcast(i);
    }

    public int getMode() { return mode; }

    public void setCornerRadius(float r) {
        this.cornerR = Math.max(0, r);
        drawMask();
    }

    @Override
    public void setEnabled(boolean en) {
        // Only stores the preference; the View's own enabled state is untouched. isEnabled reads
        // it back with a default of true.
        prefs.edit().putBoolean("dash_mask_enabled", en).apply();
    }

    @Override
    public final boolean isEnabled() { return prefs.getBoolean("dash_mask_enabled", true); }

    public void setCustomColor(int color) {
        this.customColor = color;
        hasCustomColor = true;
        prefs.edit().putInt("mask_custom_color", color).apply();
        p.setColor(color);
        drawMask();
    }

    @Override
    public void setAlpha(float a) {
        // Overrides View alpha to mean the mask opacity. It is clamped to 0..1 and saved.
        maskAlpha = Math.max(0, Math.min(1, a));
        prefs.edit().putFloat("ss_mask_alpha", maskAlpha).apply();
        drawMask();
    }

    public void setHueRotate(float d) {
        // Unlike alpha and colour, the hue angle is not saved and resets to 0 on a new view.
        mHueRotate = d;
        drawMask();
    }

    public MaskView(Context context) {
        super(context);
        ctx = context.getApplicationContext();
        prefs = ctx.getSharedPreferences("dash_mask_prefs", Context.MODE_PRIVATE);
        context.getResources().getDisplayMetrics();

        getHolder().addCallback(this);
        // Puts the surface above the window. TRANSLUCENT lets cleared pixels show what is
        // underneath.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        mode = prefs.getInt("dash_mask_mode", 2);
        maskAlpha = prefs.getFloat("ss_mask_alpha", -1f);
        int savedColor = prefs.getInt("mask_custom_color", 0);
        // A stored 0 counts as no custom colour, so a custom colour of exactly 0 is not restored.
        if (savedColor != 0) {
            customColor = savedColor;
            hasCustomColor = true;
        }

        p.setStyle(Paint.Style.FILL);
        p.setColor(getEffectiveColor());
        Log.i(TAG, "DashMaskView 已创建");
    }

    public void setMaskImageResource(int resId) {
        try {
            // If decoding fails and returns null, drawMask falls back to the solid colour.
            this.maskBitmap = BitmapFactory.decodeResource(getResources(), resId);
            drawMask();
        } catch (Exception e) {
            Log.e(TAG, "遮罩图解码失败: " + e.getMessage());
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder h) {
        Log.i(TAG, "Surface 创建");
        drawMask();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {
        drawMask();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder h) {
        Log.i(TAG, "Surface 销毁");
    }

    public void setMaskBitmap(Bitmap bitmap) {
        this.maskBitmap = bitmap;
        drawMask();
    }
}
