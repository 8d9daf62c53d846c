/*
 * Runs one task chosen by kind, and each kind casts the three Object slots differently. Kinds 7
 * and 9 copy a content Uri into a file and post the outcome to the main thread through
 * UiActionRunnable. Kind 3 builds a weather prompt and passes this task to BackgroundTask3, so the
 * answer comes back through onDayResolved. Kinds 1, 8 and 14 act directly. Any other kind only
 * logs a warning.
 */
package app.split;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import adb.AdbProvider;
import app.adbwifi.UiActionRunnable;
import app.launcher.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 后台（或延后到主线程）的一步，kind 决定做什么。构造参数依次存进 third、first、second
 * （第一个参数多是发起的页面或上下文）：
 * 1 桌面启动时清掉所有记过账的自由窗口残留 stack（third 账本 prefs，first 上下文，second ADB 通道），
 * 7 把选中的视频复制成桌面视频壁纸（third 桌面设置页，first 来源 Uri，second 目标文件），结果交
 * UiActionRunnable 2，
 * 8 启动一个应用（third 上下文，first Intent，second 显示名），失败时提示，
 * 9 把选中的图片复制成主题壁纸（third 主题编辑页，first 来源 Uri，second 目标文件），结果交 UiActionRunnable 默认分支，
 * 14 电台目录更新完（主线程）：third 监听者，first 拉到的台（失败为 null），second 失败原因。
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Arguments are stored as third, first, second; callers must pass the types their kind casts
     * to.
     */
    public BackgroundTask(Object third, Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Sets the same fields, but takes kind first and the slots in first, third, second order.
     */
    public BackgroundTask(int kind, Object first, Object third, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                clearAllResidue((SharedPreferences) third, (Context) first, (AdbProvider) second);
                return;
            case 3: { // 天气问句（VoiceController）：桌面天气缓存当资料，请模型定出哪天并作答（BackgroundTask3 1 → ActivityTask 4 → onDayResolved）
                Context ctx = (Context) third;
                String[] w = weather.WallpaperStore.getCachedWeather(ctx);
                String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(new java.util.Date());
                String system = "用户在问天气，今天是 " + today + "。第一行输出 \"DAY:YYYY-MM-DD\"（用户问的是哪天），第二行输出 \"ANS:回答\"："
                        + "只根据下面的天气资料回答，不超过60字；资料里没有那天的天气就直说查不到，不许编。";
                // The first three cache entries make up today's line and each later entry is
                // appended as one forecast line; a null cache becomes 没有.
                String material = "天气资料：" + (w == null ? "没有" : "今天 " + w[0] + " " + w[1] + "℃ " + w[2]);
                for (int i = 3; w != null && i < w.length; i++) material += "\n" + w[i]; // 预报：明天、后天…
                // The request holder carries this task, so the resolved day and answer return
                // through onDayResolved.
                new app.split.BackgroundTask3(ctx, system, (String) first, material, new app.voice.RequestHolder(this, "weather", false, null)).run();
                return;
            }
            case 7:
            case 9:
                copyVideo();
                return;
            case 8: {
                Context ctx = (Context) third;
                try {
                    // Only a missing activity or a permission failure shows the toast; any other
                    // exception propagates.
                    ctx.startActivity((Intent) first);
                } catch (ActivityNotFoundException | SecurityException e) {
                    Toast.makeText(ctx, "启动失败：" + second + "（可能已卸载）", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 14:
                ((radio.RadioDirectoryListener) third).onUpdateDone(
                        first == null ? 0 : ((java.util.List) first).size(), (String) second);
                return;
            default:
                Log.w("XpTask", "BackgroundTask kind " + kind + " 没有对应的处理");
        }
    }

    private static void clearAllResidue(SharedPreferences ledger, Context ctx, AdbProvider provider) {
        SplitResidues.seedResidue(ctx);
        int removed = 0;
        for (Map.Entry<String, ?> e : ledger.getAll().entrySet()) {
            // Only ledger keys with the freeform_ prefix count, and the rest of the key is passed
            // on; for example, freeform_abc gives abc.
            if (!e.getKey().startsWith("freeform_")) continue;
            try {
                removed += SplitResidues.removeFreeformStacks(ctx, e.getKey().substring("freeform_".length()), provider);
            } catch (Throwable t) {
                // A failing entry is logged and the loop moves on to the rest.
                LogUtil.logError("清自由窗口残留失败: ", t, "XpSplit");
            }
        }
        if (removed > 0) Log.i("XpSplit", "桌面启动：清掉自由窗口残留 " + removed + " 个");
    }

    private void copyVideo() {
        Context ctx = (Context) third;
        File target = (File) second;
        boolean ok = false;
        // Data goes to a .part sibling that is renamed over the target only after a full copy, so
        // the target is only ever replaced by a complete file.
        File tmp = new File(target.getPath() + ".part");
        try {
            InputStream in = ctx.getContentResolver().openInputStream((Uri) first);
            OutputStream out = null;
            try {
                out = new FileOutputStream(tmp);
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                if (out != null) out.close();
                in.close();
            }
            ok = tmp.renameTo(target);
        } catch (Throwable t) {
            LogUtil.logError("壁纸复制失败: ", t, "XpWallpaper");
            tmp.delete();
        }
        // The outcome is posted to the main thread, with UiActionRunnable mode 2 for kind 7 and
        // mode 5 for kind 9.
        new Handler(Looper.getMainLooper()).post(new UiActionRunnable(this, ok, kind == 7 ? 2 : 5));
    }

    /** 天气日期问答（BackgroundTask3 1 → ActivityTask 4）的结果：日期、答案或错误，记进日志。 */
    public void onDayResolved(String day, String answer, String err) {
        // The result is logged either way. The spoken answer is forwarded only when second holds
        // an EdgeFallback, and a failure gets a 天气没查到 message.
        if (err != null) LogUtil.logWarning("weather day 失败: ", new RuntimeException(err), "XpDoubao");
        else LogUtil.info(new StringBuilder("weather day=").append(day).append(" → "), answer, "XpDoubao");
        // kind 3：答案（或错误）交给这句话的收尾播出来
        if (second instanceof app.voice.EdgeFallback) ((app.voice.EdgeFallback) second).onResult(null, answer, err == null ? null : "天气没查到：" + err);
    }
}
