package perf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.launcher.ThemeColors;

/** 桌面天气：天气与温度、说明或提示，刷新中在右上角画一个点；progress 是入场动画（0→1）。 */
public final class AnimatedView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] weather;
    private String hint;
    private boolean refreshing;
    public float progress = 1f;

    public AnimatedView(Context context) {
        super(context);
    }

    public void setWeather(String[] data) {
        weather = data;
        invalidate();
    }

    public void setRefreshing(boolean on) {
        refreshing = on;
        invalidate();
    }

    public void setHint(String text) {
        hint = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        paint.setAlpha(255);
        paint.setColor(ThemeColors.textPrimary());
        paint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, progress))));
        paint.setTextSize(22 * d);
        String main = weather == null ? "天气 --" : weather[0] + "  " + weather[1] + "°";
        canvas.drawText(main, 12 * d, 30 * d, paint);
        paint.setTextSize(14 * d);
        paint.setColor(ThemeColors.textSecondary());
        String sub = hint != null ? hint : weather == null ? "" : weather[2];
        canvas.drawText(sub, 12 * d, 54 * d, paint);
        if (refreshing) {
            paint.setColor(ThemeColors.accentColor());
            canvas.drawCircle(getWidth() - 10 * d, 10 * d, 4 * d, paint);
        }
    }
}
