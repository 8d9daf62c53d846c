/*
 * Opens the settings hub by its page name and taps each labelled row on its window in a fixed
 * order. After each tap it reads the shadow's queue of started activities to check which page
 * class was launched. 分屏 is checked separately, since it opens the app drawer with a split_pick
 * extra, and tapping 返回 must finish the hub.
 */
package com.welrerio.launcher;

import static com.welrerio.launcher.Pages.tap;
import static com.welrerio.launcher.Pages.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welrerio.launcher.lyric.LyricSettingsActivity;
import com.welrerio.launcher.settings.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/** The settings hub: opened by its page name, each row opens its page, back closes it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void everyRowOpensItsPage() {
        SettingsActivity hub = Pages.open(SettingsActivity.class, "settings");
        // A LinkedHashMap keeps insertion order, so the rows are tapped top to bottom and a
        // failure names the first wrong label.
        Map<String, Class<?>> rows = new LinkedHashMap<>();
        rows.put("桌面设置", DesktopSettingsActivity.class);
        rows.put("主题编辑", ThemeEditorActivity.class);
        rows.put("主题商店", ThemeStoreActivity.class);
        rows.put("灵动岛", IslandSettingsActivity.class);
        rows.put("投屏", ProjectionActivity.class);
        rows.put("XP 空间", XpSpaceSettingsActivity.class);
        rows.put("自动化任务", XpTaskSettingsActivity.class);
        rows.put("悬浮氛围", FloatAmbientActivity.class);
        rows.put("方控按键", KeySettingsActivity.class);
        rows.put("歌词", LyricSettingsActivity.class);
        rows.put("晓晓语音", XiaoxiaoSettingsActivity.class);
        rows.put("应用商店", AppStoreActivity.class);
        rows.put("应用管理", AppManagerActivity.class);
        rows.put("文件管理", FileManagerActivity.class);
        rows.put("权限中心", PermissionCenterActivity.class);
        rows.put("诊断与日志", DiagnosticsActivity.class);
        rows.put("激活", ActivationActivity.class);
        rows.put("关于", AboutActivity.class);
        for (Map.Entry<String, Class<?>> row : rows.entrySet()) {
            tap(window(hub), row.getKey());
            // getNextStartedActivity takes the oldest unread launch off the queue, so each intent
            // is read straight after its own tap. A tap that starts nothing gives null and fails
            // on the next line.
            Intent started = shadowOf(hub).getNextStartedActivity();
            assertEquals(row.getKey(), row.getValue().getName(), started.getComponent().getClassName());
        }
        // 分屏 opens the app drawer in split-pick mode.
        tap(window(hub), "分屏");
        Intent split = shadowOf(hub).getNextStartedActivity();
        assertEquals(AllAppsActivity.class.getName(), split.getComponent().getClassName());
        // The extra defaults to false here, so this passes only if the hub set split_pick to true.
        assertTrue(split.getBooleanExtra("split_pick", false));

        tap(window(hub), "返回");
        assertTrue(hub.isFinishing());
    }
}
