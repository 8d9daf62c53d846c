/*
 * Static helpers that set a launch display on ActivityOptions and fill in default values for a
 * package install session.
 */
package app.split;

import android.app.ActivityOptions;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

/** 启动参数与安装会话参数的小工具：投屏拉起指定屏幕，自更新安装会话的默认值。 */
public abstract class InstallParamsUtils {

    // 目标屏幕写进 ActivityOptions，toBundle() 之前调用才会带上
    public static void setLaunchDisplay(ActivityOptions options, int displayId) {
        // Null options or a negative display id leave the options untouched.
        if (options == null || displayId < 0) return;
        options.setLaunchDisplayId(displayId);
    }

    // 安装会话：记为用户发起；API 31 起更新自己时不再要求用户确认
    public static void applySessionDefaults(PackageInstaller.SessionParams params) {
        if (params == null) return;
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        // setRequireUserAction exists only from API 31, so older systems skip it.
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
    }
}
