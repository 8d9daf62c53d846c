/*
 * A full-screen view that covers the corners of each split window with wallpaper pixels from the
 * same screen spot, so the windows look rounded. It reads the bitmap and offset from PlateState at
 * draw time and caches its own shader. windows holds one {left, top, right, bottom} array per
 * window and is replaced from outside, followed by invalidate().
 */
package app.split;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public final class PlateView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    public BitmapShader shader;
    public Bitmap wallpaper;
    public final Path path = new Path();
    public final RectF bounds = new RectF();
    /**
     * Starts empty, so onDraw paints nothing until bounds arrive.
     */
    public int[][] windows = new int[0][];
    public final int cornerRadius;

    public PlateView(Context context) {
        super(context);
        // 圆角半径 27dp：优先按真实屏幕密度，取不到再用资源密度
        int r = -1;
        try {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getRealMetrics(dm);
            // For example, a density of 2.75 gives 27 × 2.75 = 74.25, which rounds to 74 px. A
            // throw or a zero density leaves r at -1 and falls back to the resource density.
            if (dm.density > 0) r = Math.round(27f * dm.density);
        } catch (Throwable ignored) {}
        if (r < 0) r = Math.round(27f * context.getResources().getDisplayMetrics().density);
        this.cornerRadius = r;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Bitmap source = PlateState.wallpaper;
        // Returning here leaves the overlay transparent instead of drawing from a recycled bitmap.
        if (source == null || source.isRecycled()) return;
        // The shader is keyed on bitmap identity only, so the offset translation is fixed when a
        // new bitmap is first seen.
        if (this.wallpaper != source || this.shader == null) {
            this.wallpaper = source; // 只有换图才重建 shader
            this.shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setTranslate(0f - PlateState.offsetX, 0f - PlateState.offsetY); // 屏上(0,0)=底图(ox,oy)
            this.shader.setLocalMatrix(matrix);
            this.paint.setShader(this.shader);
        }
        for (int[] c : this.windows) {
            // Width and height are right minus left and bottom minus top, so reversed edges also
            // fall below 8 and are skipped.
            if (c == null || c.length < 4 || (float) c[2] - (float) c[0] < 8 || (float) c[3] - (float) c[1] < 8)
                continue; // 跳过无效或小于 8px 的窗
            this.path.reset();
            this.path.addRect((float) c[0], (float) c[1], (float) c[2], (float) c[3], Path.Direction.CW);
            this.bounds.set((float) c[0], (float) c[1], (float) c[2], (float) c[3]);
            this.path.addRoundRect(this.bounds, (float) this.cornerRadius, (float) this.cornerRadius, Path.Direction.CCW);
            this.path.setFillType(Path.FillType.EVEN_ODD); // 矩形减圆角矩形：只画出窗的四个角
            canvas.drawPath(this.path, this.paint);
        }
    }
}
