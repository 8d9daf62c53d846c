/*
 * Permission hub for the launcher. It shows one status row each for two accessibility services,
 * notification access, overlay, location and local ADB, and every row is clickable with its own
 * PermissionClickListener action code. refreshStatuses fills the texts on create, on every resume,
 * and after a result for request 7101. hasNotif and hasLocation are static and catch every
 * Throwable, so a failed check reads as "not granted". showWriteSecureResult turns a
 * secure-settings attempt result into a toast.
 */
package com.welrerio.launcher;

import app.split.TaskRunnable;

import app.aircon.ui.SettingsRowBuilder;

import app.voice.ApiClient;

import common.PermissionClickListener;
import app.launcher.SettingToggleListener;
import app.launcher.ThemedActivity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.launcher.system.KeyControlService;
import com.welrerio.launcher.xiaoxiao.DoubaoA11y;

import adb.AdbHelper;

public class PermissionCenterActivity extends ThemedActivity {
    public final Handler handler = new Handler();
    public final TaskRunnable refreshRunnable = new TaskRunnable(this, 27);
    public TextView voiceServiceStatus;
    public TextView keyServiceStatus;
    public TextView notificationStatus;
    public TextView overlayStatus;
    public TextView locationStatus;
    public TextView adbStatus;

    /**
     * Any result other than exactly "ok", null included, shows the longer authorization hint.
     */
    public static void showWriteSecureResult(PermissionCenterActivity activity, String result) {
        if ("ok".equals(result)) Toast.makeText(activity, "已提交，稍等 1-2 秒生效", Toast.LENGTH_SHORT).show();
        else Toast.makeText(activity, "需要 WRITE_SECURE_SETTINGS 授权后才能自动开启", Toast.LENGTH_LONG).show();
    }

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("权限管理");
        findViewById(R.id.btn_back).setOnClickListener(new PermissionClickListener(this, 2));
        // Value rows start with empty text; refreshStatuses fills them in at the end of onCreate.
        SettingsRowBuilder ui = new SettingsRowBuilder(this, (LinearLayout) findViewById(R.id.page_container), 0);
        ui.addNote("桌面的控车、投屏、方控、歌词都依赖本机 ADB 与下面这几项权限，这里一次性看全，缺哪点哪。");
        ui.addSectionTitle("系统权限");
        voiceServiceStatus = ui.addValueRow("无障碍 · 晓晓语音", "接管语音键与读取识别文字", "", new PermissionClickListener(this, 3));
        keyServiceStatus = ui.addValueRow("无障碍 · 方控按键", "接收方向盘按键做自定义映射", "", new PermissionClickListener(this, 4));
        notificationStatus = ui.addValueRow("通知读取", "桌面歌词与播放进度需要", "", new PermissionClickListener(this, 5));
        overlayStatus = ui.addValueRow("悬浮窗", "灵动岛、语音浮层、仪表遮罩共用", "", new PermissionClickListener(this, 6));
        locationStatus = ui.addValueRow("定位", "天气问答取位置；不授权仍可车控", "", new PermissionClickListener(this, 7));
        ui.addSectionTitle("本机 ADB");
        ui.addSwitchRow("ADB 自举", "开机和断线时自动拉起无线 ADB（会弹原车工程页）", AdbHelper.isAutoBootstrapEnabled(this), new SettingToggleListener(this, 1));
        adbStatus = ui.addValueRow("本机 ADB", "控车、投屏、原车功能开关共用", "", new PermissionClickListener(this, 8));
        ui.addArrowRow("一键开启无线 ADB", "自动打开原车演示页并点开无线 ADB 开关", new PermissionClickListener(this, 0));
        ui.addArrowRow("一键自授权", "补回无障碍、通知监听与运行时权限（覆盖安装后常用）", new PermissionClickListener(this, 1));
        refreshStatuses();
    }

    @Override public final void onResume() {
        super.onResume();
        refreshStatuses();
    }

    public final void refreshStatuses() {
        // Guards against being called before onCreate has created the rows.
        if (voiceServiceStatus == null) return;
        voiceServiceStatus.setText(ApiClient.isComponentEnabled(this, DoubaoA11y.class) ? "已启用" : "未启用（点击开启）");
        keyServiceStatus.setText(ApiClient.isComponentEnabled(this, KeyControlService.class) ? "已启用" : "未启用（点击开启）");
        notificationStatus.setText(hasNotif(this) ? "已开启" : "未开启（点击开启）");
        overlayStatus.setText(Settings.canDrawOverlays(this) ? "已允许" : "未允许（点击开启）");
        locationStatus.setText(hasLocation(this) ? "已允许" : "未允许（点击授权）");
        boolean adbOk = false;
        // Any exception from the ADB provider counts as not connected.
        try { adbOk = AdbHelper.provider.isConnected(this); } catch (Throwable ignored) {}
        adbStatus.setText(adbOk ? "已连接" : "未连接（点击重连）");
    }
    public static boolean hasNotif(Context c) {
        try {
            // The setting lists the enabled listener components; a match on this package name in
            // that text counts as granted, and a null value counts as not granted.
            String e = Settings.Secure.getString(c.getContentResolver(), "enabled_notification_listeners");
            return e != null && e.contains(c.getPackageName());
        } catch (Throwable t) { return false; }
    }
    public static boolean hasLocation(Context c) {
        try {
            // Either fine or coarse location is enough to count as allowed.
            return c.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    || c.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return false; }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 7101 refresh the rows and show a toast; other codes only
        // go to super.
        if (requestCode == 7101) {
            refreshStatuses();
            Toast.makeText(this, hasLocation(this) ? "定位已允许" : "未授予定位权限", Toast.LENGTH_SHORT).show();
        }
    }
}
