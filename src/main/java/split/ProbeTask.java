package split;

import android.content.Context;
import android.util.Log;

import adb.AdbClient;
import adb.AdbHelper;
import adb.AdbProvider;
import weather.WallpaperStore;

/** CAR_CONTROL 的探测：1 本机 ADB 通道（重置重试次数后读一次 id），2 立即拉一次天气。结果写日志。 */
public final class ProbeTask implements Runnable {
    private final Context context;
    private final int mode;

    public ProbeTask(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 1) {
            AdbProvider provider = AdbHelper.provider;
            if (provider instanceof AdbClient) ((AdbClient) provider).resetAttempts();
            String id = provider == null ? null : provider.getStoredValue(context.getApplicationContext(), "id");
            Log.i("XpAdb", "adbprobe id → [" + id + "]" + (id == null ? "（未连接）" : ""));
        } else {
            WallpaperStore.requestRefresh("probe");
            Log.i("XpWeather", "weather probe → 已请求刷新");
        }
    }
}
