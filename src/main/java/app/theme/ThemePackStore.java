/*
 * Keeps the theme pack currently in use in a shared static field and reads a named theme file into
 * a LyricInfo. load finds the file through ThemeFileHelper, reads at most 256 KiB of it as UTF-8
 * text and hands that text to LyricInfo.parse; it returns the result and never assigns active
 * itself.
 */
package app.theme;

import android.content.Context;

import app.launcher.LogUtil;

import lyric.LyricInfo;

import theme.ThemeFileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * 当前主题包（主题商店或主题编辑器存下的主题 JSON，xp_theme_pack/active 记它的名字）。
 * 开机时载入；桌面按它的 dock/clock/lyric 样式 id 选模块。
 */
public final class ThemePackStore {
    /**
     * Volatile, so a pack assigned on one thread is seen by readers on other threads.
     */
    public static volatile LyricInfo active;

    /** 读名为 name 的主题文件；不存在或解析不了时返回 null。 */
    public static LyricInfo load(Context context, String name) {
        File f = ThemeFileHelper.locateThemeFile(context, name);
        if (f == null || !f.isFile()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is capped at 256 * 1024 bytes, so a longer file is parsed from its first
            // 262144 bytes only. Any read or parse failure is logged and returns null.
            byte[] buf = new byte[(int) Math.min(f.length(), 256 * 1024)];
            int n = 0, r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
            return LyricInfo.parse(new String(buf, 0, n, StandardCharsets.UTF_8));
        } catch (Throwable t) {
            LogUtil.logError("主题包读取失败 " + name + ": ", t, "XpThemePack");
            return null;
        }
    }
}
