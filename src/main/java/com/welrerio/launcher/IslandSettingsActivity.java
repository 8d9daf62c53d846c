package com.welrerio.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.launcher.R;

import app.aircon.ui.SettingsRowBuilder;
import app.launcher.ActivityHolder;
import app.launcher.ThemedActivity;
import app.split.TaskRunnable;
import island.IslandManager;
import island.IslandPrefs;

/**
 * 灵动岛设置：总开关、每一栏的高度比例（低/中/高）、显示内容页、恢复默认。改动立刻让运行中的岛刷新。
 */
public class IslandSettingsActivity extends ThemedActivity {
    private static final String[] LEVELS = {"低", "中", "高"};
    private static Context appContext;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("灵动岛");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        SettingsRowBuilder rows = new SettingsRowBuilder(this, (LinearLayout) findViewById(R.id.page_container), 0);
        rows.addSwitchRow("灵动岛", "在屏幕顶部显示导航、歌词与车道", IslandPrefs.getPrefs(this).getBoolean("enabled", true), (button, on) -> {
            IslandPrefs.setEnabled(this, on);
            notifyChanged();
        }).setSaveFromParentEnabled(false); // 重建的页面（恢复默认）按设置显示，别的行里同 id 的隐藏开关存下的状态不恢复到它上面
        for (int i = 0; i < IslandPrefs.keys.length; i++) {
            String key = IslandPrefs.keys[i];
            float ratio = IslandPrefs.getRatio(this, key);
            boolean[] sel = {ratio <= 0.25f, ratio > 0.25f && ratio <= 0.5f, ratio > 0.5f};
            rows.addChoiceGroup(IslandPrefs.labels[i], "所占高度", LEVELS, null, sel, true, new SettingsRowBuilder(0, this, key, false));
        }
        rows.addArrowRow("显示内容", "选择岛上显示哪些信息", v -> startActivity(new Intent(this, IslandContentActivity.class)));
        rows.addArrowRow("恢复默认", "所有灵动岛设置回到出厂值", v -> new TaskRunnable(new ActivityHolder(this), 21).run());
    }

    /** 出厂值里除各栏外的部分：各屏的开关与高度比例、字号与透明度，然后通知岛。 */
    public static void applyDefaults() {
        if (appContext == null) return;
        for (String key : IslandPrefs.keys) IslandPrefs.getPrefs(appContext).edit().remove("panel_" + key).remove("ratio_" + key).remove("nav_" + key).remove("lyric_" + key).apply();
        IslandPrefs.setFontSize(appContext, 16);
        IslandPrefs.setAlpha(appContext, 92);
        notifyChanged();
    }

    /** 设置变了：岛在运行就刷新，没运行而开关开着就按配置启动。 */
    public static void notifyChanged() {
        IslandManager manager = IslandManager.instance;
        if (manager != null) {
            manager.refresh();
        } else if (appContext != null && IslandPrefs.getPrefs(appContext).getBoolean("enabled", true)) {
            IslandManager.start(appContext);
        }
    }
}
