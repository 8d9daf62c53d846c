package com.welrerio.launcher;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import app.aircon.ui.DialogUtils;
import app.aircon.ui.SettingsRowBuilder;
import app.floatwindow.PrefsProvider;
import app.launcher.LogUtil;
import app.launcher.ThemeColors;
import app.launcher.ThemeDialogClickListener;
import app.launcher.ThemedActivity;
import app.split.BackgroundTask;
import app.split.TaskRunnable;
import app.theme.ThemePackStore;
import lyric.LyricInfo;
import theme.AppColors;
import theme.ColorParser;
import theme.ThemeFileHelper;

/**
 * 主题编辑：主色与副色两个颜色位（预设色或十六进制输入）、预览、应用并存成主题文件
 * （files/themes/&lt;名字&gt;.json，和主题商店下载的同一种 JSON），已存主题可套用或删除。
 */
public class ThemeEditorActivity extends ThemedActivity {
    public static final String[] SLOT_NAMES = {"主色", "副色"};
    public static final String[] colorLabels = SLOT_NAMES;
    private static final String[] SLOT_KEYS = {"custom_accent", "custom_secondary"};
    public static final int[] PRESET_COLORS = {
            0xFF2F8FFF, 0xFF5AA8FF, 0xFF00BFA5, 0xFF43A047, 0xFF7CB342, 0xFFFFB300, 0xFFFB8C00, 0xFFF4511E,
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF7C5CFF, 0xFF3949AB, 0xFF00ACC1, 0xFF6D4C41, 0xFF757575};
    public static final String[] PRESET_NAMES = {
            "天蓝", "浅蓝", "青绿", "绿色", "草绿", "琥珀", "橙色", "橘红",
            "红色", "玫红", "紫色", "蓝紫", "靛蓝", "青色", "棕色", "灰色"};

    /** 正在编辑的主题：名字、颜色位和引用的壁纸。 */
    public static final class Theme {
        public String name = "我的主题";
        public final int[] colors = new int[SLOT_NAMES.length];
        public String wallpaperPath = "";
    }

    public static final class State {
        public final Theme theme = new Theme();
    }

    public final State themeState = new State();
    /** 列表里点中的已存主题（删除用）。 */
    public LyricInfo themeItem;
    private View preview;
    private TextView previewText;
    private LinearLayout slotBox;
    private LinearLayout themeList;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        for (int i = 0; i < SLOT_KEYS.length; i++) {
            themeState.theme.colors[i] = getSharedPreferences(ThemeColors.PREFS, MODE_PRIVATE).getInt(SLOT_KEYS[i], i == 0 ? ThemeColors.accentColor() : 0);
        }
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("主题编辑");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        TextView apply = new TextView(this);
        apply.setText("应用");
        apply.setTextSize(20);
        apply.setTextColor(ThemeColors.accentColor());
        apply.setPadding(dp(32), 0, 0, 0);
        apply.setOnClickListener(v -> applyTheme());
        ((ViewGroup) findViewById(R.id.page_title).getParent()).addView(apply);
        LinearLayout body = findViewById(R.id.page_container);
        preview = new View(this);
        body.addView(preview, new LinearLayout.LayoutParams(-1, dp(64)));
        previewText = new TextView(this);
        previewText.setTextColor(ThemeColors.textSecondary());
        body.addView(previewText);
        slotBox = new LinearLayout(this);
        slotBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(slotBox);
        new SettingsRowBuilder(this, body, 0).addSectionTitle("已存主题（点一下套用，长按删除）");
        themeList = new LinearLayout(this);
        themeList.setOrientation(LinearLayout.VERTICAL);
        body.addView(themeList);
        // 从当前主题接着编辑（应用后页面按新配色重建，名字和壁纸不丢）
        LyricInfo current = ThemePackStore.load(this, getSharedPreferences("xp_theme_pack", MODE_PRIVATE).getString("active", ""));
        if (current != null) load(current);
        refreshPreview();
        refreshThemes();
    }

    public final int slotColor(int slot) {
        return themeState.theme.colors[slot];
    }

    public final int colorAt(int slot) {
        return slotColor(slot);
    }

    public static void setSlotColor(ThemeEditorActivity a, int slot, int color) {
        a.themeState.theme.colors[slot] = color;
    }

    /** 颜色位的行与预览条按当前颜色重画。 */
    public final void refreshPreview() {
        int[] c = themeState.theme.colors;
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{c[0] != 0 ? c[0] : ThemeColors.accentColor(), c[1] != 0 ? c[1] : ThemeColors.surfaceColor()});
        g.setCornerRadius(dp(14));
        preview.setBackground(g);
        previewText.setText("预览 · " + themeState.theme.name + (themeState.theme.wallpaperPath.length() > 0 ? " · 壁纸 " + new File(themeState.theme.wallpaperPath).getName() : ""));
        slotBox.removeAllViews();
        SettingsRowBuilder rows = new SettingsRowBuilder(this, slotBox, 0);
        for (int i = 0; i < SLOT_NAMES.length; i++) {
            LinearLayout row = rows.createRow(SLOT_NAMES[i], c[i] != 0 ? ColorParser.toHex(c[i]) : "未设置");
            GradientDrawable sw = new GradientDrawable();
            sw.setColor(c[i]);
            sw.setCornerRadius(dp(6));
            View icon = row.findViewById(R.id.row_icon);
            icon.setBackground(sw);
            icon.setVisibility(View.VISIBLE);
            row.setOnClickListener(new ThemeDialogClickListener(this, i, 2));
        }
        rows.addValueRow("名字", "存成 files/themes/<名字>.json", themeState.theme.name, v -> DialogUtils.showInput(this, "主题名字", null,
                themeState.theme.name, InputType.TYPE_CLASS_TEXT, "确定", text -> {
                    String n = text == null ? "" : text.trim();
                    if (n.length() == 0 || n.indexOf('/') >= 0) Toast.makeText(this, "名字不能为空，也不能带 /", Toast.LENGTH_SHORT).show();
                    else themeState.theme.name = n;
                    refreshPreview();
                }));
        rows.addValueRow("壁纸", "选一张本地图片", themeState.theme.wallpaperPath.length() > 0 ? new File(themeState.theme.wallpaperPath).getName() : "未设置",
                v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 1001));
    }

    /** 选好的本地图片在后台复制成主题壁纸，结果交 UiActionRunnable 默认分支（引用并应用）。 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1001 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        File target = new File(getFilesDir(), "theme_wallpaper_" + System.currentTimeMillis() + ".jpg");
        new Thread(new BackgroundTask(this, data.getData(), target, 9), "xp-theme-wallpaper").start();
    }

    /** 应用：颜色写进自定义色、壁纸写进壁纸键，存成主题文件并设为当前主题，桌面按新配色重画。 */
    public final void applyTheme() {
        Theme t = themeState.theme;
        android.content.SharedPreferences.Editor e = getSharedPreferences(ThemeColors.PREFS, MODE_PRIVATE).edit();
        for (int i = 0; i < SLOT_KEYS.length; i++) e.putInt(SLOT_KEYS[i], t.colors[i]);
        e.apply();
        if (t.wallpaperPath.length() > 0) PrefsProvider.setCurrentWallpaper(this, t.wallpaperPath);
        try {
            JSONObject o = new JSONObject();
            o.put("name", t.name);
            o.put("accent", ColorParser.toHex(t.colors[0]));
            o.put("secondary", ColorParser.toHex(t.colors[1]));
            o.put("wallpaper", t.wallpaperPath);
            File f = ThemeFileHelper.locateThemeFile(this, t.name);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
            getSharedPreferences("xp_theme_pack", MODE_PRIVATE).edit().putString("active", t.name).apply();
            ThemePackStore.active = LyricInfo.parse(o.toString());
        } catch (Throwable err) {
            LogUtil.logError("主题保存失败: ", err, "XpTheme");
        }
        AppColors.current = ThemeColors.buildPalette();
        ThemeColors.setMode(this, ThemeColors.themeMode);
        Toast.makeText(this, "主题已应用", Toast.LENGTH_SHORT).show();
        refreshPreview();
        refreshThemes();
    }

    /** 列出 files/themes 下存的主题。 */
    public final void refreshThemes() {
        themeList.removeAllViews();
        SettingsRowBuilder rows = new SettingsRowBuilder(this, themeList, 0);
        File dir = ThemeFileHelper.locateThemeFile(this, "x").getParentFile();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null || files.length == 0) {
            rows.addNote("还没有存过主题");
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            final LyricInfo info;
            try {
                info = LyricInfo.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (Throwable err) {
                continue;
            }
            if (info == null) continue;
            LinearLayout row = rows.createRow(info.name, "");
            row.setOnClickListener(v -> load(info));
            row.setOnLongClickListener(v -> {
                themeItem = info;
                new TaskRunnable(this, 29).run();
                return true;
            });
        }
    }

    private void load(LyricInfo info) {
        Theme t = themeState.theme;
        t.name = info.name;
        t.colors[0] = ColorParser.parse(info.json.optString("accent"));
        t.colors[1] = ColorParser.parse(info.json.optString("secondary"));
        t.wallpaperPath = info.json.optString("wallpaper", "");
        refreshPreview();
    }


    public final int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
