package weather;

/** 把读出的天气缓存显示到天气视图上（主线程）。 */
public final class WeatherCacheUpdate implements Runnable {
    private final String[] data;
    private final int mode;

    public WeatherCacheUpdate(String[] data, int mode) {
        this.data = data;
        this.mode = mode;
    }

    @Override
    public void run() {
        WallpaperStore.showWeather(WallpaperStore.view, data);
    }
}
