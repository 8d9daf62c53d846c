/*
 * Types a URL into the theme store, taps 下载并应用 and reads the resulting toast. It runs with
 * Robolectric's Conscrypt provider off and with StandInHttps started first. A non-https address
 * and a failing download must each give only their toast. A good download must put its colours
 * into ThemeColors' preferences, make the pack active and leave a JSON file under themes.
 */
package com.welrerio.launcher;

import static com.welrerio.launcher.Pages.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.launcher.ThemeColors;
import app.theme.ThemePackStore;
import standin.StandInHttps;

/** 主题商店：从 https 地址下载主题 JSON，存下并应用；非 https 与下载失败只提示。 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ThemeStoreActivityTest {

    /**
     * Toasts are reset before the tap so the wait below ends on this download's toast, not the one
     * left from the previous call.
     */
    private static String download(ThemeStoreActivity a, String url) throws Exception {
        View page = Pages.window(a);
        Pages.input(page).setText(url);
        ShadowToast.reset();
        tap(page, "下载并应用");
        Pages.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void downloadsAThemeAndAppliesIt() throws Exception {
        StandInHttps.start();
        ThemeStoreActivity a = Pages.open(ThemeStoreActivity.class, "theme");
        assertEquals("请填写 https 开头的主题地址", download(a, "http://themes.store.example/themes/x.json"));
        assertEquals("主题下载/解析失败（需 https JSON）", download(a, "https://themes.store.example/nothing-here"));

        String toast = download(a, "https://themes.store.example/themes/%E6%B5%B7%E8%93%9D.json?accent=1E88E5&secondary=0D47A1");
        assertEquals("已应用主题：海蓝", toast);
        // The six-digit colours in the URL's query are expected back as opaque ints: 1E88E5
        // becomes 0xFF1E88E5, and 0D47A1 becomes 0xFF0D47A1.
        assertEquals(0xFF1E88E5, a.getSharedPreferences(ThemeColors.PREFS, Context.MODE_PRIVATE).getInt("custom_accent", 0));
        assertEquals(0xFF0D47A1, a.getSharedPreferences(ThemeColors.PREFS, Context.MODE_PRIVATE).getInt("custom_secondary", 0));
        assertEquals(0xFF1E88E5, ThemeColors.accentColor());
        assertEquals("海蓝", a.getSharedPreferences("xp_theme_pack", Context.MODE_PRIVATE).getString("active", ""));
        assertEquals("海蓝", ThemePackStore.active.name);
        assertTrue(new File(a.getFilesDir(), "themes/海蓝.json").isFile());
    }
}
