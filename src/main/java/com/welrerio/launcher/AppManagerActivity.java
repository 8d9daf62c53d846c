/*
 * Shows the installed apps as a searchable list of rows. onCreate builds the page, inserts a
 * search box, shows a loading note and starts a named background thread. filterApps is the one
 * place that redraws the rows from appList, and the search box calls it after every edit. Each row
 * passes its clicks to its own SettingsRowBuilder, built around an AppEntry.
 */
package com.welrerio.launcher;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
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
    /**
     * Raw list whose elements filterApps casts to WallpaperItem. The label is shown and matched as
     * the row title, and the path as the subtitle.
     */
    public final ArrayList appList = new ArrayList();
    public EditText searchBox;
    private SettingsRowBuilder rows;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("应用管理");
        findViewById(R.id.btn_back).setOnClickListener(new ActionClickListener(this, 1));
        searchBox = new EditText(this);
        searchBox.setHint("搜索应用名或包名");
        searchBox.setSingleLine(true);
        searchBox.setTextColor(ThemeColors.textPrimary());
        searchBox.setHintTextColor(ThemeColors.hintTextColor());
        // afterTextChanged fires once per edit, so the whole list is rebuilt on every keystroke.
        // Deleting back to an empty box lists everything again.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void afterTextChanged(Editable s) { filterApps(AppManagerActivity.this, s.toString()); }
        });
        // 搜索框放在标题栏与列表之间
        ((ViewGroup) findViewById(R.id.page_title).getParent().getParent()).addView(searchBox, 1);
        rows = new SettingsRowBuilder(this, (LinearLayout) findViewById(R.id.page_container), 0);
        rows.addNote("正在读取应用…");
        // The loading note stays until filterApps clears the container and redraws it.
        new Thread(new TaskRunnable(this, 14), "xp-appmgr").start();
    }

    /** 按名字或包名过滤（不分大小写）后重画列表。 */
    public static void filterApps(final AppManagerActivity a, String query) {
        // A null or blank query becomes the empty string, which skips the filter below and lists
        // every app. Otherwise the match is a case-insensitive substring test: "MAP " becomes
        // "map" and keeps a row whose label or path contains it.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        ((LinearLayout) a.rows.target).removeAllViews();
        int shown = 0;
        for (Object o : a.appList) {
            final WallpaperItem it = (WallpaperItem) o;
            if (q.length() > 0 && !it.label.toLowerCase(Locale.ROOT).contains(q) && !it.path.toLowerCase(Locale.ROOT).contains(q)) continue;
            LinearLayout row = a.rows.createRow(it.label, it.path + (it.checked ? " · 系统" : ""));
            if (it.icon != null) {
                View icon = row.findViewById(R.id.row_icon);
                icon.setBackground(it.icon);
                icon.setVisibility(View.VISIBLE);
            }
            // 打开和系统详情交给 SettingsRowBuilder 的应用选项（0 打开，1 详情；打不开的应用总是进详情）
            final SettingsRowBuilder options = new SettingsRowBuilder(1, a, new AppEntry(it.path, it.label, it.enabled), false);
            row.setOnClickListener(v -> options.onSelected(0));
            // Returning true consumes the long press, so the click action does not also fire.
            row.setOnLongClickListener(v -> {
                options.onSelected(1);
                return true;
            });
            shown++;
        }
        // Tells an empty appList apart from a query that matched nothing.
        if (shown == 0) a.rows.addNote(a.appList.isEmpty() ? "没有应用" : "没有匹配的应用");
    }
}
