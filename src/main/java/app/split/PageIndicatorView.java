/*
 * Draws the split button's face: a translucent dark disc holding a row of rounded teal bars. There
 * are two bars when SplitManager.appCount is below 3 and three otherwise. The count is read on
 * every draw, so the view must be invalidated after appCount changes.
 */
package app.split;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public final class PageIndicatorView extends View {

    public final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float inset;

    public PageIndicatorView(Context c) {
        super(c);
        // The 1dp inset shrinks the disc inside the view bounds and, doubled, gives the bars'
        // corner radius.
        inset = SplitController.dp(c, 1f);
        bgPaint.setColor(0xcc1b2433);
        dotPaint.setColor(0xff25d9d0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = Math.min(w, h) / 2f;
        float cx = w / 2f;
        float cy = h / 2f;
        canvas.drawCircle(cx, cy, r - inset, bgPaint);

        int count = SplitManager.appCount < 3 ? 2 : 3;
        float innerW = r * 0.86f;
        float bar = r * 0.62f;
        float gap = r * 0.12f;
        // Example: r = 50 with three bars gives innerW 43, gap 6 and dotW (43 − 12) / 3 ≈ 10.3.
        float dotW = (innerW - gap * (count - 1)) / count;
        float left = cx - innerW / 2f;
        float top = cy - bar / 2f;
        for (int i = 0; i < count; i++) {
            float x = left + i * (dotW + gap);
            canvas.drawRoundRect(x, top, x + dotW, top + bar, inset * 2f, inset * 2f, dotPaint);
        }
    }
}
