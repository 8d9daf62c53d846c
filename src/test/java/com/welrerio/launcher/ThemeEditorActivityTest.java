package com.welrerio.launcher;

import static com.welrerio.launcher.Views.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.launcher.ThemeColors;

/** 主题编辑：预设色与十六进制输入填颜色位，应用后存成主题文件并成为桌面配色，长按删除。 */
@RunWith(RobolectricTestRunner.class)
public class ThemeEditorActivityTest {

    private static void hex(String text) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(dialog, "输入十六进制…（如 #7C5CFF / #80E6E6E6）");
        View input = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Views.first(input, EditText.class).setText(text);
        click(input, "确定");
    }

    @Test
    public void slotsFromPresetAndHexAreAppliedSavedAndDeleted() throws Exception {
        ActivityController<ThemeEditorActivity> c = Robolectric.buildActivity(ThemeEditorActivity.class).setup();
        ThemeEditorActivity a = c.get();
        View page = a.getWindow().getDecorView();
        assertTrue(Views.shown(page).contains("还没有存过主题"));

        click(page, "主色");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "紫色");
        assertEquals(0xFF8E24AA, a.slotColor(0));
        assertTrue(Views.shown(page).contains("#8E24AA"));

        click(page, "副色");
        hex("80e6e6e6");
        assertEquals("a missing # is added", 0x80E6E6E6, a.slotColor(1));
        click(page, "副色");
        hex("#12");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("颜色不合法"));
        assertEquals(0x80E6E6E6, a.slotColor(1));

        click(page, "应用");
        SharedPreferences sp = a.getSharedPreferences(ThemeColors.PREFS, Context.MODE_PRIVATE);
        assertEquals(0xFF8E24AA, sp.getInt("custom_accent", 0));
        assertEquals(0x80E6E6E6, sp.getInt("custom_secondary", 0));
        assertEquals(0xFF8E24AA, ThemeColors.accentColor());
        File saved = new File(a.getFilesDir(), "themes/我的主题.json");
        assertTrue(Files.readString(saved.toPath()).contains("\"accent\":\"#8E24AA\""));
        assertEquals("我的主题", a.getSharedPreferences("xp_theme_pack", Context.MODE_PRIVATE).getString("active", ""));

        // 换了配色，页面按新主题重建；存过的主题在列表里，长按删除
        ThemeEditorActivity rebuilt = c.get();
        assertEquals(0xFF8E24AA, rebuilt.slotColor(0));
        View list = rebuilt.getWindow().getDecorView();
        Views.tapTarget(list, "我的主题", 0, true).performLongClick();
        assertFalse(saved.exists());
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertTrue(Views.shown(list).contains("还没有存过主题"));
    }
}
