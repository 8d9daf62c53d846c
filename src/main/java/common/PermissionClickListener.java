/*
 * Handles the permission page's buttons, choosing the action from the mode fixed at construction.
 * Most modes call a helper or open a system settings screen. Modes 1, 3 and 4 post the activity's
 * refreshRunnable after 1.5 seconds so the page re-reads its status. Mode 8, and any other
 * unlisted mode, reconnects ADB on a background thread and then posts the refresh back through the
 * activity's handler. Grant results come back as the strings "ok", "already" or "no_perm" and are
 * shown through PermissionCenterActivity.showWriteSecureResult.
 */
package common;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.welrerio.launcher.PermissionCenterActivity;
import com.welrerio.launcher.system.KeyControlService;
import com.welrerio.launcher.system.XpNotificationListener;
import com.welrerio.launcher.xiaoxiao.DoubaoA11y;

import adb.AdbClient;
import adb.AdbHelper;
import app.adbwifi.AdbWifiBootstrap;
import app.launcher.LogUtil;
import app.voice.ApiClient;

/**
 * 权限管理页的行：0 一键开启无线 ADB，1 一键自授权，2 返回，3 晓晓无障碍，4 方控无障碍，
 * 5 通知读取设置，6 悬浮窗设置，7 定位授权，8 重连本机 ADB。
 */
public final class PermissionClickListener implements View.OnClickListener {
    public final PermissionCenterActivity activity;
    public final int mode;

    public PermissionClickListener(PermissionCenterActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        final PermissionCenterActivity a = this.activity;
        // Modes 0 to 7 are matched explicitly; every other value falls to the reconnect branch.
        switch (mode) {
            case 0:
                Toast.makeText(a, "正在打开原车 ADB 开关…", Toast.LENGTH_SHORT).show();
                AdbWifiBootstrap.requestAutoGrant(a, true);
                return;
            case 1: {
                // 覆盖安装后补回：两个无障碍服务、通知监听（都要 WRITE_SECURE_SETTINGS），再申请运行时权限
                String r = ApiClient.enableAccessibilityService(a, DoubaoA11y.class);
                String k = ApiClient.enableAccessibilityService(a, KeyControlService.class);
                String n = grantNotificationListener(a);
                // "ok" is shown only if every one of the three results is "ok" or "already"; any
                // other result from any of them shows "no_perm".
                PermissionCenterActivity.showWriteSecureResult(a, okOrAlready(r) && okOrAlready(k) && okOrAlready(n) ? "ok" : "no_perm");
                // Location is requested only when it is missing, so a second tap does not open the
                // runtime permission prompt again; request code 7101 is the same one mode 7 uses.
                if (!PermissionCenterActivity.hasLocation(a)) {
                    a.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 7101);
                }
                // The delay gives the settings writes time to apply before the page re-reads them.
                a.handler.postDelayed(a.refreshRunnable, 1500L);
                return;
            }
            case 2:
                a.finish();
                return;
            case 3:
                PermissionCenterActivity.showWriteSecureResult(a, ApiClient.enableAccessibilityService(a, DoubaoA11y.class));
                a.handler.postDelayed(a.refreshRunnable, 1500L);
                return;
            case 4:
                PermissionCenterActivity.showWriteSecureResult(a, ApiClient.enableAccessibilityService(a, KeyControlService.class));
                a.handler.postDelayed(a.refreshRunnable, 1500L);
                return;
            case 5:
                open(a, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                return;
            case 6:
                open(a, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + a.getPackageName())));
                return;
            case 7:
                a.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 7101);
                return;
            default:
                a.adbStatus.setText("正在重连…");
                // The reconnect runs off the UI thread; any Throwable is logged, and the refresh
                // is posted back through the handler whether or not the reconnect succeeded.
                new Thread(() -> {
                    try {
                        // 点了就是要重连：不等退避
                        if (AdbHelper.provider instanceof AdbClient) ((AdbClient) AdbHelper.provider).clearRetry();
                        AdbHelper.provider.isAutoBootstrap(a);
                    } catch (Throwable t) {
                        LogUtil.logError("adb reconnect fail: ", t, "XpPerm");
                    }
                    a.handler.post(a.refreshRunnable);
                }, "xp-adb-reconnect").start();
        }
    }

    /**
     * Treats both a new grant and an existing one as success.
     */
    private static boolean okOrAlready(String r) {
        return "ok".equals(r) || "already".equals(r);
    }

    /** 把本应用的通知监听加进系统的启用列表；已在列表里返回 already，没权限返回 no_perm。 */
    private static String grantNotificationListener(PermissionCenterActivity a) {
        // The flattened "package/class" form is the format the system list stores.
        String me = new ComponentName(a, XpNotificationListener.class).flattenToString();
        try {
            String cur = Settings.Secure.getString(a.getContentResolver(), "enabled_notification_listeners");
            // This is a substring test on the colon-separated list, so any existing entry that
            // contains this component's text counts as already enabled.
            if (cur != null && cur.contains(me)) return "already";
            // Appends with a colon separator; for example, current "a/.X" becomes "a/.X:" followed
            // by this component, and a null or empty list becomes just this component.
            Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners", cur == null || cur.isEmpty() ? me : cur + ":" + me);
            return "ok";
        } catch (SecurityException e) {
            return "no_perm";
        }
    }

    private static void open(PermissionCenterActivity a, Intent i) {
        try {
            a.startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(a, "系统设置页打不开", Toast.LENGTH_SHORT).show();
        }
    }
}
