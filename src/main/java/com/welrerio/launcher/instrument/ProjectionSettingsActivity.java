package com.welrerio.launcher.instrument;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.launcher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adb.AdbHelper;
import app.adbwifi.AdbWifiBootstrap;
import core.AppPickListener;
import core.AppSettings;
import core.ButtonClickListener;
import core.CheckedListener;
import core.ColorClickListener;
import core.ItemSelectedListener;
import core.PackageLabelComparator;
import core.ProjectionManager;
import core.ProjectionSettings;

/**
 * Settings screen for projection. It restores saved settings into the controls, wires the buttons,
 * and picks the apps for the dash and copilot screens.
 */
public class ProjectionSettingsActivity extends Activity {

    public static final int DEFAULT_SELECTION = 0;

    public ProjectionManager manager;

    // 投影开关
    public android.widget.Switch mEnabledSwitch;
    public Spinner mModeSpinner;
    public Spinner mNavAppSpinner;
    public EditText mDestEdit;
    public Switch mDayNightSwitch;

    public TextView mAdbStatusText;
    public TextView mResultText;
    public TextView mDashAppText;
    public TextView mCopilotAppText;
    public Button mNavButton;
    public Button mProjectButton;
    public Button mProbeButton;
    public Button mListDisplaysButton;
    public Button mDisconnectButton;

    // 双屏独立模式 UI
    public android.widget.Button mPickDashButton;
    public android.widget.Button mPickCopilotButton;
    public android.widget.Button mProjectDualButton;
    public android.widget.Button mAutoWifiAdbButton;
    public TextView mResetView;
    public TextView mBackView;
    public String mDashPackage;
    public String mCopilotPackage;

    // ==========================================================================
    //  UI 初始化
    // ==========================================================================

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_projection_settings);
        manager = ProjectionManager.getInstance(this);

        // Bind views
        mEnabledSwitch      = findViewById(R.id.proj_switch_enabled);
        mModeSpinner        = findViewById(R.id.proj_spin_mode);
        mNavAppSpinner      = findViewById(R.id.proj_spin_navapp);
        mDestEdit          = findViewById(R.id.proj_edit_dest);
        mDayNightSwitch     = findViewById(R.id.proj_switch_daynight);
        mAdbStatusText      = findViewById(R.id.proj_txt_adb);
        mResultText         = findViewById(R.id.proj_txt_result);
        mNavButton          = findViewById(R.id.proj_btn_nav);
        mProjectButton      = findViewById(R.id.proj_btn_project);
        mProbeButton        = findViewById(R.id.proj_btn_probe);
        mListDisplaysButton = findViewById(R.id.proj_btn_listdisp);
        mDisconnectButton   = findViewById(R.id.proj_btn_disconnect);

        // 双屏独立模式 UI
        mPickDashButton        = findViewById(R.id.proj_btn_pick_dash);
        mPickCopilotButton     = findViewById(R.id.proj_btn_pick_copilot);
        mProjectDualButton     = findViewById(R.id.proj_btn_project_dual);
        mAutoWifiAdbButton     = findViewById(R.id.proj_btn_auto_wifi_adb);
        mDashAppText           = findViewById(R.id.proj_txt_dash_app);
        mCopilotAppText        = findViewById(R.id.proj_txt_copilot_app);
        mResetView             = findViewById(R.id.proj_btn_reset);
        mBackView              = findViewById(R.id.proj_btn_back);

        // 投影模式 Spinner
        mModeSpinner.setAdapter(new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, AppSettings.modeNames) {
            { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); }
        });

        // NavAppPkg Spinner
        mNavAppSpinner.setAdapter(new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, AppSettings.navAppNames) {
            { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); }
        });

        // 恢复设置
        loadSettings();

        // 投影开关
        mEnabledSwitch.setOnCheckedChangeListener(new CheckedListener(this, 0));

        // 模式/应用 Spinner
        mModeSpinner.setOnItemSelectedListener(new ItemSelectedListener(this, 0));
        mNavAppSpinner.setOnItemSelectedListener(new ItemSelectedListener(this, 1));

        // 遮罩颜色预设
        int[] colorIds = { R.id.proj_color_1, R.id.proj_color_2, R.id.proj_color_3, R.id.proj_color_4 };
        // The bound 4 matches the length of colorIds. Each preset gets its own index 0..3.
        for (int i = 0; i < 4; i++) {
            findViewById(colorIds[i]).setOnClickListener(new ColorClickListener(this, i));
        }

        // 日夜切换
        mDayNightSwitch.setChecked(AppSettings.load(this).dayMode);
        // The checked state is set before the listener is attached, so restoring it does not fire
        // CheckedListener.
        mDayNightSwitch.setOnCheckedChangeListener(new CheckedListener(this, 1));

        // ── 按钮事件 ──
        mNavButton.setOnClickListener(new ButtonClickListener(this, 8));
        // Button indices 0..10 are each used once across the buttons below.
        mProjectButton.setOnClickListener(new ButtonClickListener(this, 9));
        mProbeButton.setOnClickListener(new ButtonClickListener(this, 10));
        mListDisplaysButton.setOnClickListener(new ButtonClickListener(this, 0));
        mAutoWifiAdbButton.setOnClickListener(new ButtonClickListener(this, 1));
        mDisconnectButton.setOnClickListener(new ButtonClickListener(this, 2));

        mPickDashButton.setOnClickListener(new ButtonClickListener(this, 3));
        mPickCopilotButton.setOnClickListener(new ButtonClickListener(this, 4));
        mProjectDualButton.setOnClickListener(new ButtonClickListener(this, 5));

        // ── 重置按钮 ──
        mResetView.setOnClickListener(new ButtonClickListener(this, 6));

        // ── 返回按钮 ──
        mBackView.setOnClickListener(new ButtonClickListener(this, 7));

        // 初始化时从 SharedPreferences 恢复已选应用的显示
        String dashPackage    = getSharedPreferences("proj_dual", MODE_PRIVATE).getString("dash", null);
        // Null means no app was picked yet, and the layout's default text is kept.
        String copilotPackage = getSharedPreferences("proj_dual", MODE_PRIVATE).getString("copilot", null);
        if (dashPackage    != null) setAppLabel(mDashAppText,    dashPackage);
        if (copilotPackage != null) setAppLabel(mCopilotAppText, copilotPackage);
    }

    // ==========================================================================
    //  应用选择
    // ==========================================================================

    public final void showAppPicker(boolean forDash) {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        // 只显示可启动的应用
        List<ApplicationInfo> launchable = new ArrayList<>();
        for (ApplicationInfo ai : apps) {
            if (pm.getLaunchIntentForPackage(ai.packageName) != null) {
                launchable.add(ai);
            }
        }
        // 按显示名排序
        Collections.sort(launchable, new PackageLabelComparator(pm));

        // labels and packages are parallel arrays. The clicked index selects the package.
        String[] labels = new String[launchable.size()];
        final String[] packages = new String[launchable.size()];
        for (int i = 0; i < launchable.size(); i++) {
            // Shown as "Label  (package.name)" so apps with the same label can be told apart.
            labels[i] = pm.getApplicationLabel(launchable.get(i)) + "  (" + launchable.get(i).packageName + ")";
            packages[i] = launchable.get(i).packageName;
        }
        new AlertDialog.Builder(this)
            .setTitle(forDash ? "选择仪表屏应用" : "选择副屏应用")
            .setItems(labels, new AppPickListener(this, packages, forDash))
            .show();
    }

    /**
     * If the package is not installed, the lookup throws and only the raw package name is shown.
     */
    public final void setAppLabel(TextView textView, String pkg) {
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            textView.setText(pm.getApplicationLabel(ai) + "\n" + pkg);
        } catch (Exception e) {
            textView.setText(pkg);
        }
    }

    public final void updateAdbStatus() {
        boolean ok = manager.adbEnabled && AdbHelper.provider != null
                && (AdbHelper.provider.isConnected(this) || AdbWifiBootstrap.isAdbPortOpen());
        mAdbStatusText.setText(ok
            ? "ADB 通道：已连接（127.0.0.1:5555）"
            : "ADB 通道：未连接（点「检测环境」尝试建立）");
    }

    public final void loadSettings() {
        ProjectionSettings s = AppSettings.load(this);
        mEnabledSwitch.setChecked(s.enabled);
        // Out-of-range saved indices (mode outside 0..1, nav app outside 0..3) fall back to 0 so
        // setSelection gets a valid position.
        mModeSpinner.setSelection(s.mode >= 0 && s.mode < 2 ? s.mode : 0);
        int navIdx = s.navApp;
        mNavAppSpinner.setSelection(navIdx >= 0 && navIdx < 4 ? navIdx : 0);
        // A null destination shows as an empty field.
        mDestEdit.setText(s.destination != null ? s.destination : "");
        updateAdbStatus();
    }

    public final void setResultText(String msg) {
        mResultText.setText(msg);
    }

    public final void reportResult(String msg, boolean ok) {
        mResultText.setText(ok ? "✅ " + msg : "❌ " + msg);
        showToast(ok ? "成功" : "失败");
    }

    /**
     * Nothing is shown until counts[0] reaches 2. triedDisplay needs at least two entries: [0] is
     * the dash screen and [1] the copilot screen.
     */
    public final void showProjectionResult(int[] counts, boolean[] triedDisplay) {
        if (counts[0] >= 2) {
            String msg = "仪表屏:" + (triedDisplay[0] ? "✅" : "❌") +
                         "  副屏:" + (triedDisplay[1] ? "✅" : "❌");
            mResultText.setText(msg);
            // Counts as done when either screen succeeded.
            showToast((triedDisplay[0] || triedDisplay[1]) ? "投屏完成" : "投屏失败");
        }
    }

    public final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override public final void onDestroy() { super.onDestroy(); }
}
