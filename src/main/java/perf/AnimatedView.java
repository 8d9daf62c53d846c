package perf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.launcher.ThemeColors;

import com.welrerio.launcher.ui.WeatherCardView;

/**
 * 桌面天气：天气与温度、说明或提示，刷新中在右上角画一个点；progress 是入场动画（0→1）。
 * 桌面卡片带有天气卡时（showOn），同样的内容交给天气卡显示，桌面上只有这一处天气。
 */
public final class AnimatedView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] weather;
    private String hint;
    private boolean refreshing;
    public float progress = 1f;
    private WeatherCardView card;

    public AnimatedView(Context context) {
        super(context);
    }

    public void setWeather(String[] data) {
        weather = data;
        invalidate();
        showOn(card);
    }

    public void setRefreshing(boolean on) {
        refreshing = on;
        invalidate();
    }

    public void setHint(String text) {
        hint = text;
        invalidate();
        showOn(card);
    }

    /** 天气卡：天气、温度（没有时为 --），第二行是提示或说明，下面是预报（天、天气、最高、最低）。 */
    public void showOn(WeatherCardView c) {
        card = c;
        if (c == null) return;
        c.updateWeather(weather == null ? "" : weather[0], weather == null ? null : weather[1] + "°",
                hint != null ? hint : weather == null ? "" : weather[2]);
        String[][] fc = new String[weather == null ? 0 : weather.length - 3][];
        for (int i = 0; i < fc.length; i++) fc[i] = weather[i + 3].split(" ");
        c.setForecast(fc);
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
        paint.setAlpha((int) (paint.getAlpha() * Math.max(0f, Math.min(1f, progress))));
        String sub = hint != null ? hint : weather == null ? "" : weather[2];
        canvas.drawText(sub, 12 * d, 54 * d, paint);
        if (refreshing) {
            paint.setColor(ThemeColors.accentColor());
            paint.setAlpha((int) (paint.getAlpha() * Math.max(0f, Math.min(1f, progress))));
            canvas.drawCircle(getWidth() - 10 * d, 10 * d, 4 * d, paint);
        }
    }
}
