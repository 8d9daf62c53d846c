package adb;

import android.content.Context;
import android.content.SharedPreferences;

/** 当前的 ADB 通道，以及「ADB 自举」总闸。 */
public final class AdbHelper {
    public static final AdbHelper INSTANCE = new AdbHelper();
    /** XpApp 启动时设为 AdbClient。 */
    public static volatile AdbProvider provider;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("xp_adb", Context.MODE_PRIVATE);
    }

    /** 开机和断线时是否自动拉起无线 ADB，默认开。 */
    public static boolean isAutoBootstrapEnabled(Context context) {
        return prefs(context).getBoolean("auto_bootstrap", true);
    }

    public static void setAutoBootstrapEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("auto_bootstrap", enabled).apply();
    }

    /** 本机 ADB 这一项权限是否就绪：通道已连通。 */
    public boolean isReady(Context context) {
        AdbProvider p = provider;
        return p != null && p.isConnected(context);
    }
}
