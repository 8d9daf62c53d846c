package com.welrerio.launcher;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.aircon.ui.SettingsRowBuilder;
import app.launcher.IslandToggleListener;
import app.launcher.ThemedActivity;
import app.split.ActionClickListener;
import island.IslandPrefs;

/** 灵动岛显示内容：红绿灯/导航、歌词/车道两组开关，以及每一栏的导航与歌词开关。 */
public class IslandContentActivity extends ThemedActivity {
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("灵动岛显示内容");
        findViewById(R.id.btn_back).setOnClickListener(new ActionClickListener(this, 4));
        SettingsRowBuilder rows = new SettingsRowBuilder(this, (LinearLayout) findViewById(R.id.page_container), 0);
        SharedPreferences sp = IslandPrefs.getPrefs(this);
        rows.addChoiceGroup("导航信息", "可多选", new String[]{"红绿灯", "导航"}, null,
                new boolean[]{sp.getBoolean("show_light", true), sp.getBoolean("show_nav", true)}, false, new IslandToggleListener(this, 0));
        rows.addChoiceGroup("音乐与车道", "可多选", new String[]{"歌词", "车道"}, null,
                new boolean[]{sp.getBoolean("show_lyric", true), sp.getBoolean("show_lanes", true)}, false, new IslandToggleListener(this, 1));
        for (int i = 0; i < IslandPrefs.keys.length; i++) {
            String key = IslandPrefs.keys[i];
            rows.addChoiceGroup(IslandPrefs.labels[i], "这块屏上", new String[]{"显示灵动岛", "显示歌词"}, null,
                    new boolean[]{IslandPrefs.isEnabledFor(this, key), sp.getBoolean("lyric_" + key, true)}, false,
                    new SettingsRowBuilder(3, this, key, false));
        }
    }
}
