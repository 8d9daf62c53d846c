/*
 * Static name tables for the projection page's spinners, with a loader that builds a
 * ProjectionSettings from preferences.
 */
package core;

import android.content.Context;

/** 投影设置页：投影模式与导航应用的名字（下标即 ProjectionSettings.mode / navApp），以及读出设置。 */
public final class AppSettings {
    public static final String[] modeNames = {"投到仪表屏", "投到副驾屏"};
    public static final String[] navAppNames = {"高德地图车机版", "高德地图", "百度地图", "腾讯地图"};
    /** navAppNames 对应的包名。 */
    public static final String[] navAppPackages = {"com.autonavi.amapauto", "com.autonavi.minimap", "com.baidu.BaiduMap", "com.tencent.map"};

    private AppSettings() {}

    /**
     * Each call reads preferences again, so edits made since the last call are seen.
     */
    public static ProjectionSettings load(Context ctx) {
        return new ProjectionSettings(ctx);
    }
}
