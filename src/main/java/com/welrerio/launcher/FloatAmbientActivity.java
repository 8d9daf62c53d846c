/*
 * Drives a settings page with tiles for the floating back button on the main and secondary
 * displays and for the ambient light. refreshStates re-reads every status label from the
 * xp_ixrivia preferences, IxriViaManager, AmbientLamp and AmbientSync, and it runs on create, on
 * resume and after each toggleFloat. toggleFloat flips the per-display preference "show_" plus the
 * display ID, checks the overlay permission before any switch is turned on, and then attaches or
 * removes the overlays through IxriViaManager.
 */
package com.welrerio.launcher;

import app.launcher.AmbientClickListener;
import app.launcher.ThemedActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import ambient.AmbientLamp;
import ambient.AmbientSync;

import app.ixrivia.IxriViaManager;

/** 悬浮后退键与氛围灯设置页。 */
public class FloatAmbientActivity extends ThemedActivity {

    public static final int RESERVED = 0;

    public TextView floatStateText;
    public TextView floatMainStateText;
    public TextView floatSubStateText;
    public TextView alphaValueText;

    public TextView ambientStateText;
    public TextView musicStateText;

    /** 悬浮后退按钮开关：key = "show_" + displayId，0=主屏 1=副屏。 */
    public static void toggleFloat(FloatAmbientActivity activity, int displayId) {
        // The new state is the inverse of the stored one; for display 1 the key written is
        // "show_1".
        boolean on = IxriViaManager.isEnabled(activity, displayId);
        boolean next = !on;
        // 开启需要悬浮窗权限；关闭不用查权限
        if (next && !activity.ensureOverlayPermission()) return;
        activity.getSharedPreferences("xp_ixrivia", MODE_PRIVATE).edit()
                .putBoolean("show_" + displayId, next).apply();
        if (next) {
            // 开启：总开关开着时重新挂载悬浮块
            IxriViaManager.retryCount = 0;
            if (activity.getSharedPreferences("xp_ixrivia", MODE_PRIVATE)
                    .getBoolean("enabled", true)) {
                // Overlays are attached right away only when the master switch "enabled" is on;
                // otherwise the master switch is turned on further below.
                IxriViaManager.attachOverlays(activity);
            }
        } else {
            // 关闭：撤掉该 displayId 的悬浮块
            synchronized (IxriViaManager.class) {
                IxriViaManager.removeOverlay(displayId);
            }
        }
        // 打开单屏开关时，总开关关着就一并打开
        if (next
                && !activity.getSharedPreferences("xp_ixrivia", MODE_PRIVATE)
                        .getBoolean("enabled", true)) {
            IxriViaManager.setEnabled(activity, true);
        }
        activity.refreshStates();
    }

    /** 没有悬浮窗权限时引导去授权，返回 false 表示本次没开上（已发起授权跳转） */
    public final boolean ensureOverlayPermission() {
        int[] displayIds = IxriViaManager.DISPLAY_IDS;
        boolean granted = false;
        try {
            // Any exception from canDrawOverlays counts as not granted.
            granted = Settings.canDrawOverlays(this);
        } catch (Throwable ignored) {}
        if (granted) return true;
        Toast.makeText(this, "请先允许悬浮窗，再回来打开", Toast.LENGTH_LONG).show();
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Throwable ignored) {}
        // Returning false after opening the settings screen means the user has to tap the tile
        // again after granting the permission.
        return false;
    }

    public final void refreshStates() {
        int[] displayIds = IxriViaManager.DISPLAY_IDS;
        boolean enabled = getSharedPreferences("xp_ixrivia", MODE_PRIVATE)
                .getBoolean("enabled", true);
        // The master-switch label depends only on "enabled", which defaults to true.
        floatStateText.setText(enabled ? "已开启" : "未开启");
        // 主/副屏悬浮键开关各自状态（总开关关了→都显示「总开关已关」）
        floatMainStateText.setText(!enabled ? "总开关已关"
                : (IxriViaManager.isEnabled(this, 0) ? "已开启" : "未开启"));
        floatSubStateText.setText(!enabled ? "总开关已关"
                : (IxriViaManager.isEnabled(this, 1) ? "已开启" : "未开启"));
        // The size is clamped to 48–128 dp with a default of 80, so a stored 200 shows as 128dp
        // and a stored 30 as 48dp.
        alphaValueText.setText("当前 " + IxriViaManager.getOpacityPercent(this)
                + "% · " + Math.max(48, Math.min(128, getSharedPreferences("xp_ixrivia", MODE_PRIVATE)
                        .getInt("size_dp", 80))) + "dp");
        ambientStateText.setText(AmbientLamp.isAmbientOn(this) ? "已开启" : "已关闭");
        musicStateText.setText(AmbientSync.isEnabled(this) ? "已开启" : "未开启");
        // 暗色联动开关状态（mode == 1 即已开启）
        TextView tv = findViewById(R.id.txt_follow_dark_state);
        if (tv != null) {
            String st;
            try {
                // Only mode 1 counts as on; any other mode, or a failure to read the preferences,
                // shows "未开启".
                int mode = AmbientLamp.getPrefs(this).getInt("mode", 0);
                st = (mode == 1) ? "已开启 · 暗色开 / 浅色关" : "未开启";
            } catch (Throwable t) {
                st = "未开启";
            }
            tv.setText(st);
        }
    }

    @Override public final void onCreate(Bundle s) {
        super.onCreate(s); setContentView(R.layout.activity_float_ambient);
        // Every label must be looked up before refreshStates, because that method dereferences
        // them without null checks.
        floatStateText = findViewById(R.id.txt_float_state);
        floatMainStateText = findViewById(R.id.txt_float_main_state);
        floatSubStateText = findViewById(R.id.txt_float_sub_state);
        alphaValueText = findViewById(R.id.txt_alpha_value);
        ambientStateText = findViewById(R.id.txt_ambient_state);
        musicStateText = findViewById(R.id.txt_music_state);

        findViewById(R.id.btn_back).setOnClickListener(new AmbientClickListener(this, 0));

        findViewById(R.id.tile_float).setOnClickListener(new AmbientClickListener(this, 1));
        findViewById(R.id.tile_float_main).setOnClickListener(new AmbientClickListener(this, 2));
        findViewById(R.id.tile_float_sub).setOnClickListener(new AmbientClickListener(this, 3));
        findViewById(R.id.tile_float_alpha).setOnClickListener(new AmbientClickListener(this, 4));

        findViewById(R.id.tile_ambient).setOnClickListener(new AmbientClickListener(this, 5));
        findViewById(R.id.tile_music).setOnClickListener(new AmbientClickListener(this, 6));
        findViewById(R.id.tile_follow_dark).setOnClickListener(new AmbientClickListener(this, 7));

        refreshStates();
    }

    /**
     * Re-reading on resume brings in changes made elsewhere, such as the permission granted after
     * the grant screen opened.
     */
    @Override public final void onResume() { super.onResume(); refreshStates(); }
}
