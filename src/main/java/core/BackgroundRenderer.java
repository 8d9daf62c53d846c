/*
 * Draws a card's rounded, outlined background from a cached bitmap, rebuilding that bitmap only
 * when the size or theme changes. The cache holds an allocated bitmap until release() recycles it.
 */
package core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * 卡片底：圆角 18dp 的半透明面板加 1dp 描边。画好的底按尺寸与配色缓存成位图，
 * release() 释放缓存（视图离开窗口或换主题时调用）。
 */
public final class BackgroundRenderer {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Bitmap cache;
    CardTheme cacheTheme;

    public void draw(Canvas canvas, int w, int h, CardTheme theme, float density) {
        // Zero or negative sizes and a null theme draw nothing and leave the cache untouched.
        if (w <= 0 || h <= 0 || theme == null) return;
        Bitmap b = cache;
        // Themes are compared by identity, which is enough because CardTheme only offers the DARK
        // and LIGHT instances.
        if (b == null || b.isRecycled() || b.getWidth() != w || b.getHeight() != h || cacheTheme != theme) {
            release();
            b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // At density 2, the corner radius is 36 px and the stroke is 2 px; the stroke never
            // drops below 1 px.
            float r = 18f * density, stroke = Math.max(1f, density);
            // The rectangle is inset by half the stroke so the outline is not clipped at the
            // bitmap edges.
            RectF rect = new RectF(stroke / 2f, stroke / 2f, w - stroke / 2f, h - stroke / 2f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(theme.backgroundColor);
            c.drawRoundRect(rect, r, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(theme.trackColor);
            c.drawRoundRect(rect, r, r, paint);
            cache = b;
            cacheTheme = theme;
        }
        // A null paint draws the cached pixels as they are.
        canvas.drawBitmap(b, 0, 0, null);
    }

    public void release() {
        if (cache != null && !cache.isRecycled()) cache.recycle();
        cache = null;
        cacheTheme = null;
    }
}
