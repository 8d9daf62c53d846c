package com.welrerio.launcher;

import adb.provider.AmStackParser;

import app.labels.AppManager;
import app.labels.DashMask;
import app.labels.SameScreen;
import app.launcher.ProjectionClickListener;
import app.launcher.ProjectionSwitchListener;
import app.launcher.ThemedActivity;
import app.launcher.UiTask;
import app.split.ActionClickListener;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 投屏页：副驾屏（槽 1）和仪表屏（槽 2）各投一个应用，加兼容模式与遮罩开关。
 * 调试口 OPEN_SETTINGS page=projection mirror=off|passenger|dash 在这里接手同显。
 */
public class ProjectionActivity extends ThemedActivity {
    static final int REQ_MIRROR = 0x5a00;

    // 调试口带进来的同显指令，页面打开时取走
    public static String mirrorPackage;

    public TextView copilotText, dashText;
    public Switch compatSwitch, maskSwitch, maskOnlySwitch;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_projection);
        copilotText = findViewById(R.id.proj_txt_copilot);
        dashText = findViewById(R.id.proj_txt_dash);
        compatSwitch = findViewById(R.id.proj_switch_compat);
        maskSwitch = findViewById(R.id.proj_switch_mask);
        maskOnlySwitch = findViewById(R.id.proj_switch_mask_only);
        findViewById(R.id.proj_back).setOnClickListener(new ActionClickListener(this, 6));
        findViewById(R.id.proj_card_copilot).setOnClickListener(new ProjectionClickListener(this, 1, 0));
        findViewById(R.id.proj_clear_copilot).setOnClickListener(new ProjectionClickListener(this, 1, 1));
        findViewById(R.id.proj_card_dash).setOnClickListener(new ProjectionClickListener(this, 2, 0));
        findViewById(R.id.proj_clear_dash).setOnClickListener(new ProjectionClickListener(this, 2, 1));
        refreshCards();
        String mirror = mirrorPackage;
        mirrorPackage = null;
        if (mirror != null) runOnUiThread(new UiTask(this, mirror, 8));
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCards();
    }

    /** 按已存的槽位和开关刷新卡片；开关先摘监听再设值，免得回写偏好。 */
    public void refreshCards() {
        if (copilotText == null) return;
        copilotText.setText(AppManager.getSlotName(1) + "：" + AppManager.describeSlot(this, 1));
        dashText.setText(AppManager.getSlotName(2) + "：" + AppManager.describeSlot(this, 2));
        setSwitch(compatSwitch, getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .getBoolean("projection_compat_mode", false), 0);
        setSwitch(maskSwitch, DashMask.getMaskPrefs(this).getBoolean("dash_mask_enabled", true), 1);
        setSwitch(maskOnlySwitch, DashMask.getMaskPrefs(this).getBoolean("dash_mask_only", false), 2);
    }

    void setSwitch(CompoundButton s, boolean on, int mode) {
        s.setOnCheckedChangeListener(null);
        s.setChecked(on);
        s.setOnCheckedChangeListener(new ProjectionSwitchListener(this, mode));
    }

    /** 同显：mode 1 到副驾屏，2 到仪表屏；先要录屏授权，结果在 onActivityResult。 */
    public static void startMirror(ProjectionActivity a, int mode) {
        MediaProjectionManager mpm = (MediaProjectionManager) a.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            a.startActivityForResult(mpm.createScreenCaptureIntent(), REQ_MIRROR + mode);
        } catch (Throwable t) {
            Toast.makeText(a, "同显开不起来：系统不给录屏授权", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int mode = requestCode - REQ_MIRROR;
        if (mode != 1 && mode != 2) return;
        int display = mode == 1 ? 1 : AmStackParser.findDisplayId(this, 2);
        boolean ok = resultCode == RESULT_OK && SameScreen.start(this, resultCode, data, display);
        Toast.makeText(this, ok ? "同显已开到" + AppManager.getSlotName(mode) : "同显没开起来", Toast.LENGTH_SHORT).show();
    }
}
