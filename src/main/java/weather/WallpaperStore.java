package weather;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import app.adbwifi.UiActionRunnable;
import app.floatwindow.FloatWindowUtils;
import perf.AnimatedView;

/**
 * 桌面天气：向天气服务（设置 xp_weather/url；代码里没有写死的地址）按车机城市取一次天气，
 * 结果 {天气, 温度, 说明} 缓存在 cacheDir/weather.txt，并显示在天气视图上。
 * 请求在工作线程上做（UiActionRunnable 1），结果经 handler 回到主线程（MainTask 13）；
 * 缓存由 ScheduledAction 26 读出显示，桌面在前台时 ScheduledAction 27 每 5 分钟刷新；天气视图与这些字段由桌面接上。
 */
public final class WallpaperStore {
    private static final String TAG = "XpWeather";
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static volatile String statusMessage = "";
    public static volatile long lastRefresh;
    public static volatile AnimatedView view;
    public static volatile Activity activity;
    public static volatile Context context;
    public static final AtomicInteger pendingRequests = new AtomicInteger();
    public static volatile String locationLabel = "";
    public static volatile File cacheDir;
    public static volatile File sourceDir;

    private WallpaperStore() {}

    public static void showWeather(AnimatedView v, String[] data) {
        if (v != null && data != null) v.setWeather(data);
    }

    /** 立刻（force 时不看 60 秒间隔）在工作线程上取一次天气。 */
    public static void refreshWeather(AnimatedView v, boolean force) {
        if (v == null) return;
        long now = System.currentTimeMillis();
        if (!force && now - lastRefresh < 60_000L) return;
        lastRefresh = now;
        refresh(v, true);
    }

    public static void refresh(AnimatedView v, boolean fromNetwork) {
        if (v == null) return;
        pendingRequests.incrementAndGet();
        v.setRefreshing(true);
        new Thread(new UiActionRunnable(v, fromNetwork), "xp-weather").start();
    }

    /** 网络恢复、重试等：有视图就按 reason 立刻刷新。 */
    public static void scheduleFetch(String reason) {
        Log.i(TAG, "fetch (" + reason + ")");
        AnimatedView v = view;
        if (v != null) handler.post(() -> refreshWeather(v, true));
    }

    public static void requestRefresh(String reason) {
        scheduleFetch(reason);
    }

    /** 桌面事件：回到桌面（resume）时若天气已过 30 分钟就刷新。 */
    public static void onEvent(String event) {
        if ("resume".equals(event) && view != null && System.currentTimeMillis() - lastRefresh > 30 * 60_000L) scheduleFetch(event);
    }

    /** 读缓存：{天气, 温度, 说明, 预报行（"明天 小雨 14℃ 8℃"）…}；没有或损坏时为 null。 */
    public static String[] scan(File dir) {
        try {
            if (dir == null) return null;
            File f = new File(dir, "weather.txt");
            if (!f.isFile()) return null;
            String[] parts = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n");
            return parts.length >= 4 ? java.util.Arrays.copyOfRange(parts, 1, parts.length) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static String[] getCachedWeather(Context ctx) {
        return scan(new File(ctx.getFilesDir(), "weather"));
    }

    public static long getLastFetchTime(Context ctx) {
        try {
            File f = new File(new File(ctx.getFilesDir(), "weather"), "weather.txt");
            return Long.parseLong(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")[0].trim());
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * 取天气（工作线程）：fromNetwork 为 false 时只读缓存。成功时写缓存并返回 {天气, 温度, 说明, 预报行…}，失败返回 null
     * 并把原因留在 statusMessage。
     */
    public static String[] loadWallpapers(File dir, boolean fromNetwork) {
        if (!fromNetwork) return scan(dir);
        Context ctx = context;
        if (ctx == null) return null;
        String url = ctx.getSharedPreferences("xp_weather", Context.MODE_PRIVATE).getString("url", "");
        if (url.length() == 0) {
            statusMessage = "没有设置天气服务地址";
            return null;
        }
        String city = FloatWindowUtils.cachedCity;
        locationLabel = city == null || city.length() == 0 ? "无车机定位" : city;
        HttpURLConnection c = null;
        try {
            Location at = FloatWindowUtils.cachedLocation;
            c = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + "city=" + URLEncoder.encode(city == null ? "" : city, "UTF-8")
                    + (at == null ? "" : "&lat=" + at.getLatitude() + "&lon=" + at.getLongitude())).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode());
            JSONObject o;
            try (InputStream in = c.getInputStream()) {
                o = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            org.json.JSONArray fc = o.optJSONArray("forecast");
            String[] data = new String[3 + (fc == null ? 0 : fc.length())];
            data[0] = o.getString("condition");
            data[1] = o.getString("temp");
            data[2] = o.optString("desc", locationLabel);
            for (int i = 3; i < data.length; i++) {
                JSONObject d = fc.getJSONObject(i - 3);
                data[i] = d.getString("day") + " " + d.getString("condition") + " " + d.getString("high") + "℃ " + d.getString("low") + "℃";
            }
            if (dir != null) {
                dir.mkdirs();
                Files.write(new File(dir, "weather.txt").toPath(),
                        (System.currentTimeMillis() + "\n" + String.join("\n", data)).getBytes(StandardCharsets.UTF_8));
            }
            statusMessage = "";
            return data;
        } catch (Throwable t) {
            statusMessage = "天气取不到：" + t.getMessage();
            Log.w(TAG, statusMessage);
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** 桌面是否在前台（不在前台就不去刷网络）。 */
    public static boolean isDesktopFront(Activity a) {
        return a != null && a.hasWindowFocus();
    }
}
