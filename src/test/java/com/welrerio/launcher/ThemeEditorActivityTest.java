/*
 * Drives the theme editor through its rows and dialogs. Colour slots are filled from a preset or
 * typed hex, and 应用 stores them in ThemeColors' preferences, writes a JSON file under files/themes
 * and makes that pack active. A long press on a saved theme then deletes its file. The second test
 * names a theme and returns a picked image as an activity result, then checks the image is copied
 * to a file named in bg_image_uri.
 */
package com.welrerio.launcher;

import static com.welrerio.launcher.Pages.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import app.floatwindow.PrefsProvider;
import app.launcher.ThemeColors;

/** 主题编辑：预设色与十六进制输入填颜色位，应用后存成主题文件并成为桌面配色，长按删除。 */
@RunWith(RobolectricTestRunner.class)
public class ThemeEditorActivityTest {

    /**
     * Only valid while a slot's colour dialog is open: it picks hex entry, types into the dialog's
     * input and confirms, so any rejection shows as a toast.
     */
    private static void hex(String text) {
        tap(Pages.dialog(), "输入十六进制…（如 #7C5CFF / #80E6E6E6）");
        Pages.input(Pages.dialog()).setText(text);
        tap(Pages.dialog(), "确定");
    }

    @Test
    public void slotsFromPresetAndHexAreAppliedSavedAndDeleted() throws Exception {
        ThemeEditorActivity a = Pages.open(ThemeEditorActivity.class, "theme_editor");
        View page = Pages.window(a);
        // With no files under themes the empty-list text shows; the deletion at the end expects it
        // to return.
        assertTrue(Pages.shown(page).contains("还没有存过主题"));

        tap(page, "主色");
        tap(Pages.dialog(), "紫色");
        // The preset is stored as an opaque ARGB int, while the page shows it as #8E24AA without
        // alpha.
        assertEquals(0xFF8E24AA, a.slotColor(0));
        assertTrue(Pages.shown(page).contains("#8E24AA"));

        tap(page, "副色");
        hex("80e6e6e6");
        // Eight digits are read as ARGB, so 80e6e6e6 keeps alpha 0x80, and lowercase is accepted.
        assertEquals("a missing # is added", 0x80E6E6E6, a.slotColor(1));
        tap(page, "副色");
        hex("#12");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("颜色不合法"));
        // A rejected value such as #12 only raises the toast and leaves the slot's earlier colour.
        assertEquals(0x80E6E6E6, a.slotColor(1));

        tap(page, "应用");
        SharedPreferences sp = a.getSharedPreferences(ThemeColors.PREFS, Context.MODE_PRIVATE);
        assertEquals(0xFF8E24AA, sp.getInt("custom_accent", 0));
        assertEquals(0x80E6E6E6, sp.getInt("custom_secondary", 0));
        assertEquals(0xFF8E24AA, ThemeColors.accentColor());
        File saved = new File(a.getFilesDir(), "themes/我的主题.json");
        assertTrue(Files.readString(saved.toPath()).contains("\"accent\":\"#8E24AA\""));
        assertEquals("我的主题", a.getSharedPreferences("xp_theme_pack", Context.MODE_PRIVATE).getString("active", ""));
        // Checks that the in-memory active pack switches at once, not only the stored name.
        assertEquals("the desktop's pack is the applied theme at once, as after a restart", "我的主题", app.theme.ThemePackStore.active.name);

        // 再打开编辑页：颜色位从设置读回，存过的主题在列表里，长按删除
        ThemeEditorActivity again = Pages.open(ThemeEditorActivity.class, "theme_editor");
        assertEquals(0xFF8E24AA, again.slotColor(0));
        View list = Pages.window(again);
        // A long press deletes the theme's JSON file and refreshes the list back to the empty
        // text.
        Pages.press(list, "我的主题");
        assertFalse(saved.exists());
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertTrue(Pages.shown(list).contains("还没有存过主题"));
    }

    @Test
    public void namedThemeWithLocalImageSetsTheWallpaper() throws Exception {
        ThemeEditorActivity a = Pages.open(ThemeEditorActivity.class, "theme_editor");
        View page = Pages.window(a);
        tap(page, "名字");
        Pages.input(Pages.dialog()).setText(" 夜行 ");
        tap(Pages.dialog(), "确定");
        assertEquals("夜行", Pages.value(page, "名字"));

        Uri image = Uri.parse("content://media/picked/7");
        // The registered stream holds five bytes, which is why the copied wallpaper file must be
        // exactly 5 bytes long.
        shadowOf(a.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}));
        tap(page, "壁纸");
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("image/*", request.getType());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(image));
        Pages.until(() -> ShadowToast.showedToast("已引用本地图片（应用主题时写入壁纸键）"));

        String wall = PrefsProvider.getPrefs(a).getString("bg_image_uri", "");
        assertEquals(5, new File(wall).length());
        // A reopened editor reads the name and the copied file's name back from what was stored.
        View again = Pages.window(Pages.open(ThemeEditorActivity.class, "theme_editor"));
        assertEquals("夜行", Pages.value(again, "名字"));
        assertEquals(new File(wall).getName(), Pages.value(again, "壁纸"));
        String saved = Files.readString(new File(a.getFilesDir(), "themes/夜行.json").toPath());
        assertTrue(saved.contains("\"name\":\"夜行\"") && saved.contains(new File(wall).getName()));
        assertEquals("夜行", a.getSharedPreferences("xp_theme_pack", Context.MODE_PRIVATE).getString("active", ""));
    }
}
