/*
 * Settings page with one switch for each of the first three FeatureToggle.featureKeys. Each switch
 * starts from the "xp_orig" preferences, defaulting to on. refresh re-reads those values on every
 * resume and re-attaches ToggleCheckListener. confirmToggle checks that the component is installed
 * before asking the user through a dialog.
 */
package com.welrerio.launcher;

import app.split.ActionClickListener;
import app.split.TaskRunnable;

import app.aircon.ui.DialogUtils;
import app.aircon.ui.SettingsRowBuilder;

import app.voice.ThreadTask;

import app.launcher.SwitchListener;
import app.launcher.ThemedActivity;
import common.ToggleCheckListener;

import app.feature.FeatureToggle;

import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class OrigSettingsActivity extends ThemedActivity {
    public final Handler handler = new Handler();
    public SettingsRowBuilder pageBuilder;
    public final Switch[] switches = new Switch[3];

    /**
     * An uninstalled component only gets a toast. Otherwise the dialog runs ThreadTask on confirm,
     * and TaskRunnable is posted right after the dialog is shown, not after the user answers.
     */
    public static void confirmToggle(OrigSettingsActivity activity, String key, boolean enable) {
        if (!FeatureToggle.isFeatureInstalled(activity, key)) {
            Toast.makeText(activity, "车上没有这个组件，忽略", Toast.LENGTH_SHORT).show();
        } else {
            DialogUtils.showMessage(activity, enable ? "开启" + FeatureToggle.getFeatureLabel(key) : "关闭" + FeatureToggle.getFeatureLabel(key),
                    enable ? "会停掉这个组件自己跑着的那个服务，并补发它的启动广播。"
                    : "只停这一个组件自己的服务（不卸载、不停用整包），随时可再开启。",
                    "确定", !enable, new ThreadTask(activity, key, enable));
            activity.handler.post(new TaskRunnable(activity, 25));
        }
    }

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("原车功能");
        findViewById(R.id.btn_back).setOnClickListener(new ActionClickListener(this, 5));

        pageBuilder = new SettingsRowBuilder(this, (LinearLayout) findViewById(R.id.page_container), 0);
        pageBuilder.addNote("这里控制的是原车自带的三个组件，关闭=停用该组件（不卸载、不删数据），随时可以再打开；改状态需要本机 ADB 已连接。");
        for (int i = 0; i < 3; i++) {
            String key = FeatureToggle.featureKeys[i];
            // The subtitle is chosen by key: "cards" and "media" have their own text, and any
            // other key gets the third description.
            Switch sw = pageBuilder.addSwitchRow(FeatureToggle.getFeatureLabel(key), "cards".equals(key) ? "原车桌面那排卡片，关闭后由小跑卡片接管"
                    : "media".equals(key) ? "从左边缘划出的原车媒体窗" : "从右边缘划出的副屏同显", getApplicationContext().getSharedPreferences("xp_orig", MODE_PRIVATE).getBoolean(key, true),
                    new SwitchListener(this, key, 2));
            switches[i] = sw;
        }
    }

    @Override public final void onResume() {
        super.onResume();
        refresh();
    }

    public final void refresh() {
        for (int i = 0; i < 3; i++) {
            Switch sw = switches[i];
            // Skips any switch that was never created, so refresh cannot throw if it runs before
            // onCreate has built the rows.
            if (sw == null) continue;
            String key = FeatureToggle.featureKeys[i];
            // The listener is detached first so that restoring the saved state is not handled as a
            // user toggle.
            sw.setOnCheckedChangeListener(null);
            sw.setChecked(getApplicationContext().getSharedPreferences("xp_orig", MODE_PRIVATE).getBoolean(key, true));
            sw.setOnCheckedChangeListener(new ToggleCheckListener(this, i, 0));
        }
    }
}
