/*
 * Holds a rendered card background together with the width, height, theme and scale it was drawn
 * for, plus reusable paints and bounds. Width, height and scale start at -1, so no real size
 * matches before the first render.
 */
package app.aircon.card;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * 卡片背景的离屏缓存，记下生成它时的尺寸、主题和缩放；任一变化就重画。
 */
public final class BitmapCache {
    public Bitmap bitmap;
    public int width = -1;
    public int height = -1;
    public Theme theme;
    public float scale = -1f;
    public final RectF bounds = new RectF();
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
}
