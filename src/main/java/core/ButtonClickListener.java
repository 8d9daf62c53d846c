/*
 * Dispatches the projection page's buttons by kind. Launches go through launchOn, which starts an
 * intent on a given display and reports failure as false. The dual-screen action reads the
 * packages that AppPickListener stored in "proj_dual". The navigation actions first save the typed
 * destination into ProjectionSettings and then choose a target package from AppSettings.
 */
package core;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.view.Display;
import android.view.View;

import app.adbwifi.AdbWifiBootstrap;

import com.welrerio.launcher.instrument.ProjectionSettingsActivity;

/**
 * 投影设置页的按钮：0 列出显示屏，1 一键无线 ADB，2 断开 ADB 通道，3/4 选仪表屏/副屏应用，5 双屏投放，
 * 6 重置，7 返回，8 开始导航，9 投影导航，10 检测环境。仪表屏是 display 2，副驾屏是 display 1。
 */
public final class ButtonClickListener implements View.OnClickListener {
    /**
     * These are fixed display IDs; launchOn returns false if the display cannot be launched on.
     */
    static final int DASH_DISPLAY = 2, COPILOT_DISPLAY = 1;

    public final ProjectionSettingsActivity activity;
    public final int kind;

    public ButtonClickListener(ProjectionSettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        ProjectionSettingsActivity a = activity;
        switch (kind) {
            case 0: {
                StringBuilder sb = new StringBuilder();
                // Builds one "display id: name" line per display that DisplayManager reports.
                for (Display d : ((DisplayManager) a.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append("display ").append(d.getDisplayId()).append(": ").append(d.getName());
                }
                a.setResultText(sb.length() == 0 ? "没有可用的显示屏" : sb.toString());
                return;
            }
            case 1:
                a.manager.adbEnabled = true;
                AdbWifiBootstrap.bootWirelessAdb(a, false);
                a.setResultText("正在打开无线 ADB…");
                a.updateAdbStatus();
                return;
            case 2:
                a.manager.adbEnabled = false;
                a.updateAdbStatus();
                a.setResultText("ADB 通道已断开");
                return;
            case 3:
            case 4:
                a.showAppPicker(kind == 3);
                return;
            case 5: {
                // One-element arrays let showProjectionResult receive both the attempt count and
                // the per-screen outcomes.
                int[] counts = {0};
                boolean[] tried = new boolean[2];
                String[] pkgs = {
                    a.getSharedPreferences("proj_dual", Context.MODE_PRIVATE).getString("dash", null),
                    a.getSharedPreferences("proj_dual", Context.MODE_PRIVATE).getString("copilot", null)};
                int[] displays = {DASH_DISPLAY, COPILOT_DISPLAY};
                for (int i = 0; i < 2; i++) {
                    // A screen with no stored package, or whose package has no launch intent, is
                    // marked as not tried without starting anything.
                    Intent it = pkgs[i] == null ? null : a.getPackageManager().getLaunchIntentForPackage(pkgs[i]);
                    tried[i] = it != null && launchOn(a, it, displays[i]);
                    // The count goes up on every pass, so it always ends at 2, whether or not a
                    // launch happened.
                    counts[0]++;
                }
                a.showProjectionResult(counts, tried);
                return;
            }
            case 6:
                // Clears both preference files, then reloads so the page shows the defaults.
                a.getSharedPreferences(ProjectionSettings.PREFS, Context.MODE_PRIVATE).edit().clear().apply();
                a.getSharedPreferences("proj_dual", Context.MODE_PRIVATE).edit().clear().apply();
                a.loadSettings();
                a.setResultText("已恢复默认设置");
                return;
            case 7:
                a.finish();
                return;
            case 8:
            case 9: {
                ProjectionSettings s = AppSettings.load(a);
                String dest = a.mDestEdit.getText().toString().trim();
                s.destination = dest;
                s.save(a);
                // An out-of-range navApp falls back to index 0; for example, navApp 7 picks the
                // first package.
                String pkg = AppSettings.navAppPackages[s.navApp >= 0 && s.navApp < 4 ? s.navApp : 0];
                // A non-empty destination builds a geo query limited to the chosen package, and
                // that intent is never null. An empty destination uses the package's launch
                // intent, which is null if the package is not installed.
                Intent it = dest.length() > 0
                        ? new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(dest))).setPackage(pkg)
                        : a.getPackageManager().getLaunchIntentForPackage(pkg);
                // This branch is reached only with an empty destination; when a destination is
                // given and the app is missing, launchOn returns false instead.
                if (it == null) {
                    a.reportResult(AppSettings.navAppNames[s.navApp >= 0 && s.navApp < 4 ? s.navApp : 0] + " 没有安装", false);
                    return;
                }
                // Kind 8 launches on the default display; kind 9 picks the copilot screen only for
                // mode 1, and the dash for every other mode.
                boolean ok = kind == 8 ? launchOn(a, it, Display.DEFAULT_DISPLAY)
                        : launchOn(a, it, s.mode == 1 ? COPILOT_DISPLAY : DASH_DISPLAY);
                a.reportResult(kind == 8 ? "导航" : "投影到" + AppSettings.modeNames[s.mode == 1 ? 1 : 0], ok);
                return;
            }
            // Kind 10, and any other kind, re-enables the ADB flag and reports the display count.
            default: {
                a.manager.adbEnabled = true;
                a.updateAdbStatus();
                int n = ((DisplayManager) a.getSystemService(Context.DISPLAY_SERVICE)).getDisplays().length;
                a.setResultText("检测到 " + n + " 块显示屏");
                return;
            }
        }
    }

    /** 在指定屏上拉起；失败返回 false。 */
    static boolean launchOn(Context ctx, Intent it, int displayId) {
        try {
            // NEW_TASK is required when starting from a non-Activity context, and MULTIPLE_TASK
            // allows a separate task on the target display.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // Any Throwable, including a refused display, is caught below and returned as false.
            ctx.startActivity(it, ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
