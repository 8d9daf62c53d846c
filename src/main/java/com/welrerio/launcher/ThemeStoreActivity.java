package com.welrerio.launcher;

import app.theme.ThemePackStore;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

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
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(24), dp(16), dp(24), dp(16));
        page.setBackgroundColor(ThemeColors.backgroundColor());
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = text("返回", 20, ThemeColors.accentColor());
        back.setPadding(0, dp(8), dp(20), dp(8));
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        bar.addView(text("主题商店", 24, ThemeColors.textPrimary()));
        page.addView(bar);
        urlBox = new EditText(this);
        urlBox.setHint("主题 JSON 的 https 地址");
        urlBox.setSingleLine(true);
        urlBox.setTextColor(ThemeColors.textPrimary());
        urlBox.setHintTextColor(ThemeColors.hintTextColor());
        page.addView(urlBox);
        TextView go = text("下载并应用", 20, ThemeColors.accentColor());
        go.setPadding(0, dp(12), 0, dp(12));
        go.setOnClickListener(v -> {
            String url = urlBox.getText().toString().trim();
            if (!url.startsWith("https://")) {
                Toast.makeText(this, "请填写 https 开头的主题地址", Toast.LENGTH_SHORT).show();
                return;
            }
            statusView.setText("正在下载…");
            new Thread(new UiTask(this, url, 10), "xp-theme-dl").start();
        });
        page.addView(go);
        statusView = text("", 16, ThemeColors.textSecondary());
        page.addView(statusView);
        setContentView(page);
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


    public final int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }
}
