/*
 * Persists one of three ProjectionActivity switches, chosen by mode. Mode 1 writes
 * dash_mask_enabled to the mask preferences and refreshes the mask and cards. Mode 0 writes
 * projection_compat_mode to launcher_prefs and only shows a toast. Any other value writes
 * dash_mask_only, attaches the mask when on and refreshes it when off.
 */
package app.launcher;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.labels.DashMask;

import com.welrerio.launcher.ProjectionActivity;

// ProjectionActivity 里三个开关的监听器，按 mode 分派。
public final class ProjectionSwitchListener implements CompoundButton.OnCheckedChangeListener {
    private final ProjectionActivity activity;
    private final int mode;
    public ProjectionSwitchListener(ProjectionActivity a, int mode) { this.activity = a; this.mode = mode; }
    @Override
    public final void onCheckedChanged(CompoundButton b, boolean on) {
        switch (mode) {
            case 1: {
// 遮罩总开关：写入偏好后刷新遮罩和卡片。
ProjectionActivity a = activity;
        // apply() updates the in-memory value before returning, so the refresh calls that follow
        // already read the new setting.
        DashMask.getMaskPrefs(a).edit().putBoolean("dash_mask_enabled", on).apply();
        DashMask.refreshMaskOnMain(a);
        a.refreshCards();
                break; }
            default: {
// 仅投遮罩开关：开启时挂上遮罩，关闭时刷新遮罩。
ProjectionActivity a = activity;
        DashMask.getMaskPrefs(a).edit().putBoolean("dash_mask_only", on).apply();
        // Attaching passes an empty string; refreshCards still runs in both branches.
        if (on) DashMask.attachMaskOnMain(a, "");
        else DashMask.refreshMaskOnMain(a);
        Toast.makeText(a, on ? "仅投遮罩已开启" : "仅投遮罩已关闭", Toast.LENGTH_SHORT).show();
        a.refreshCards();
                break; }
            case 0: {
// 兼容模式开关：只写入偏好，下次投仪表屏时生效。
ProjectionActivity a = activity;
        try {
            a.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("projection_compat_mode", on).apply();
        } catch (Throwable e) {
            LogUtil.logWarn("写 projection_compat_mode 失败: ", e, "XpProjection");
        }
        Toast.makeText(a, on ? "下次投仪表屏按遮罩区域大小缩放" : "恢复整屏投送",
                Toast.LENGTH_SHORT).show();
                break; }
        }
    }
}
