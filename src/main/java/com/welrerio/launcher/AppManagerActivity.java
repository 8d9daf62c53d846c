package com.welrerio.launcher;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import app.aircon.ui.SettingsRowBuilder;
import app.launcher.AppEntry;
import app.launcher.ThemeColors;
import app.launcher.ThemedActivity;
import app.launcher.WallpaperItem;
import app.split.ActionClickListener;
import app.split.TaskRunnable;

/**
 * 应用管理：列出已装应用（TaskRunnable 14 在后台读取并排序），按名字或包名搜索；
 * 点一行打开应用，长按进系统的应用详情。
 */
public class AppManagerActivity extends ThemedActivity {
    public final ArrayList appList = new ArrayList();
    public EditText searchBox;
    private LinearLayout listBox;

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
        back.setOnClickListener(new ActionClickListener(this, 1));
        bar.addView(back);
        bar.addView(text("应用管理", 24, ThemeColors.textPrimary()));
        page.addView(bar);
        searchBox = new EditText(this);
        searchBox.setHint("搜索应用名或包名");
        searchBox.setSingleLine(true);
        searchBox.setTextColor(ThemeColors.textPrimary());
        searchBox.setHintTextColor(ThemeColors.hintTextColor());
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void afterTextChanged(Editable s) { filterApps(AppManagerActivity.this, s.toString()); }
        });
        page.addView(searchBox);
        ScrollView scroll = new ScrollView(this);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(listBox);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(page);
        listBox.addView(text("正在读取应用…", 16, ThemeColors.textSecondary()));
        new Thread(new TaskRunnable(this, 14), "xp-appmgr").start();
    }

    /** 按名字或包名过滤（不分大小写）后重画列表。 */
    public static void filterApps(final AppManagerActivity a, String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        a.listBox.removeAllViews();
        int shown = 0;
        for (Object o : a.appList) {
            final WallpaperItem it = (WallpaperItem) o;
            if (q.length() > 0 && !it.label.toLowerCase(Locale.ROOT).contains(q) && !it.path.toLowerCase(Locale.ROOT).contains(q)) continue;
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(a.dp(8), a.dp(10), a.dp(8), a.dp(10));
            ImageView icon = new ImageView(a);
            if (it.icon != null) icon.setImageDrawable(it.icon);
            row.addView(icon, new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
            LinearLayout texts = new LinearLayout(a);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(a.dp(14), 0, 0, 0);
            texts.addView(a.text(it.label, 18, ThemeColors.textPrimary()));
            texts.addView(a.text(it.path + (it.checked ? " · 系统" : ""), 13, ThemeColors.textSecondary()));
            row.addView(texts);
            // 打开和系统详情交给 SettingsRowBuilder 的应用选项（0 打开，1 详情；打不开的应用总是进详情）
            final SettingsRowBuilder options = new SettingsRowBuilder(1, a, new AppEntry(it.path, it.label, it.enabled), false);
            row.setOnClickListener(v -> options.onSelected(0));
            row.setOnLongClickListener(v -> {
                options.onSelected(1);
                return true;
            });
            a.listBox.addView(row);
            shown++;
        }
        if (shown == 0) a.listBox.addView(a.text(a.appList.isEmpty() ? "没有应用" : "没有匹配的应用", 16, ThemeColors.textSecondary()));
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
