package com.welrerio.launcher;

import app.theme.ThemePackStore;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import app.aircon.ui.SettingsRowBuilder;
import app.launcher.LogUtil;
import app.launcher.ThemeColors;
import app.launcher.ThemedActivity;
import app.launcher.UiTask;
import lyric.LyricInfo;
import theme.AppColors;
import theme.ColorParser;
import theme.ThemeFileHelper;

/**
 * 主题商店：填一个主题 JSON 的 https 地址，下载解析（UiTask 10）后应用（UiTask 9 回到这里）：
 * 存成主题文件、设为当前主题，JSON 里的 accent / secondary 写进自定义色。
 */
public class ThemeStoreActivity extends ThemedActivity {
    private EditText urlBox;
    private TextView statusView;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("主题商店");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        LinearLayout box = findViewById(R.id.page_container);
        urlBox = new EditText(this);
        urlBox.setHint("主题 JSON 的 https 地址");
        urlBox.setSingleLine(true);
        urlBox.setTextColor(ThemeColors.textPrimary());
        urlBox.setHintTextColor(ThemeColors.hintTextColor());
        box.addView(urlBox);
        new SettingsRowBuilder(this, box, 0).addArrowRow("下载并应用", "下载这个地址的主题，存下并设为当前主题", v -> {
            String url = urlBox.getText().toString().trim();
            if (!url.startsWith("https://")) {
                Toast.makeText(this, "请填写 https 开头的主题地址", Toast.LENGTH_SHORT).show();
                return;
            }
            statusView.setText("正在下载…");
            new Thread(new UiTask(this, url, 10), "xp-theme-dl").start();
        });
        statusView = new TextView(this);
        statusView.setTextColor(ThemeColors.textSecondary());
        box.addView(statusView);
    }

    public static void applyTheme(ThemeStoreActivity a, LyricInfo theme) {
        try {
            File f = ThemeFileHelper.locateThemeFile(a, theme.name);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(theme.json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            LogUtil.logError("主题保存失败: ", t, "XpTheme");
        }
        android.content.SharedPreferences.Editor e = a.getSharedPreferences(ThemeColors.PREFS, MODE_PRIVATE).edit();
        e.putInt("custom_accent", ColorParser.parse(theme.json.optString("accent")));
        e.putInt("custom_secondary", ColorParser.parse(theme.json.optString("secondary")));
        e.apply();
        a.getSharedPreferences("xp_theme_pack", MODE_PRIVATE).edit().putString("active", theme.name).apply();
        ThemePackStore.active = theme;
        AppColors.current = ThemeColors.buildPalette();
        ThemeColors.setMode(a, ThemeColors.themeMode);
        a.statusView.setText("已应用主题：" + theme.name);
        Toast.makeText(a, "已应用主题：" + theme.name, Toast.LENGTH_SHORT).show();
    }
}
