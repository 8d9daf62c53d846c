package com.welrerio.launcher;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.aircon.ui.SettingsRowBuilder;
import app.launcher.KeySettingsClickListener;
import app.launcher.SettingToggleListener;
import app.launcher.SwitchListener;
import app.launcher.ThemeDialogClickListener;
import app.launcher.ThemedActivity;
import app.pritavo.KeyHelper;
import app.voice.ApiClient;

import com.welrerio.launcher.system.KeyControlService;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * 方控按键设置：方向盘媒体键接管开关与接管的音乐应用，方控无障碍服务，
 * 学习按键并绑定动作（key_binding/map，KeyControlService 执行），清空映射。
 */
public class KeySettingsActivity extends ThemedActivity {

    public static final String[] keyNames = KeyHelper.keyNames;

    public final Handler handler = new Handler();
    public TextView serviceStatus;
    public LinearLayout mapRows;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("方控按键");
        findViewById(R.id.btn_back).setOnClickListener(new KeySettingsClickListener(this, 0));
        LinearLayout container = (LinearLayout) findViewById(R.id.page_container);
        SettingsRowBuilder ui = new SettingsRowBuilder(this, container, 0);
        ui.addNote("方向盘的上一首、下一首、播放/暂停转给下面勾选的音乐应用；其他按键可先学习，再绑定要执行的动作。");
        ui.addSectionTitle("媒体键接管");
        ui.addSwitchRow("方控接管", "关闭后方控全部交还车机原生", KeyHelper.getPrefs(this).getBoolean("enabled", true),
                new SettingToggleListener(this, 0));
        // 本机的音乐应用与已在接管列表里的包
        TreeSet<String> pkgs = new TreeSet<>(KeyHelper.getTakeoverPackages(this));
        Intent music = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC);
        for (ResolveInfo ri : getPackageManager().queryIntentActivities(music, 0)) pkgs.add(ri.activityInfo.packageName);
        for (String pkg : pkgs) {
            ui.addSwitchRow(appLabel(pkg), pkg, KeyHelper.getTakeoverPackages(this).contains(pkg),
                    new SwitchListener(this, pkg, 1));
        }
        ui.addSectionTitle("按键映射");
        serviceStatus = ui.addValueRow("方控服务", "无障碍服务，学习与执行映射都需要它", "", new KeySettingsClickListener(this, 1));
        ui.addArrowRow("学习按键", "按一下方向盘上的键，再选它要执行的动作", new KeySettingsClickListener(this, 2));
        mapRows = new LinearLayout(this);
        mapRows.setOrientation(LinearLayout.VERTICAL);
        container.addView(mapRows);
        ui.addArrowRow("清空全部映射", "方控恢复车机原生行为", new KeySettingsClickListener(this, 3));
        refresh();
    }

    @Override public void onResume() {
        super.onResume();
        refresh();
    }

    public String appLabel(String pkg) {
        try {
            return getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0)).toString();
        } catch (Throwable t) {
            return pkg;
        }
    }

    /** 服务状态与映射列表（每行点开可改动作） */
    public final void refresh() {
        if (serviceStatus == null) return;
        serviceStatus.setText(ApiClient.isComponentEnabled(this, KeyControlService.class)
                ? (KeyControlService.instance != null ? "已连接" : "已启用") : "未启用（点击开启）");
        mapRows.removeAllViews();
        SettingsRowBuilder rows = new SettingsRowBuilder(this, mapRows, 0);
        try {
            JSONObject map = new JSONObject(getSharedPreferences("key_binding", MODE_PRIVATE).getString("map", "{}"));
            if (map.length() == 0) rows.addNote("还没有映射：点「学习按键」添加。");
            for (Iterator<String> it = map.keys(); it.hasNext(); ) {
                String k = it.next();
                int code = Integer.parseInt(k);
                rows.addValueRow(KeyHelper.keyCodeName(code), "点击改绑定的动作", actionLabel(map.optString(k)),
                        new ThemeDialogClickListener(this, code, 0));
            }
        } catch (Throwable t) {
            rows.addNote("映射读取失败：" + t.getMessage());
        }
    }

    /** 开启服务 2 秒后重读：服务连上时会重新加载映射 */
    public final void reloadKeys() {
        refresh();
    }

    public static String actionLabel(String action) {
        for (int i = 0; i < keyNames.length; i++) if (keyNames[i].equals(action)) return KeyHelper.keyLabels[i];
        return action;
    }
}
