/*
 * Handles broadcasts by kind. Kind 8 tracks the night bit of the configuration's uiMode; on a real
 * change after the first recorded value, it calls setMode with 0 when ThemeColors.themeMode is 0.
 * Every other kind refreshes the dash mask on the main thread.
 */
package app.adbwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import app.labels.DashMask;
import app.launcher.ThemeColors;

/**
 * kind 8：配置变化（车机昼夜切换改了 uiMode）时，“跟随系统”的深浅色重新通知一遍；
 * kind 9：整分钟/改时间时，仪表遮罩按时段重选日夜图。
 */
public final class TimeTickReceiver extends BroadcastReceiver {
    public final int kind;
    /** 开机时的昼夜（kind 8 在 XpApp.boot 里建，那时 ThemeColors.appContext 已有），第一次切换就要通知。 */
    private int lastNight = ThemeColors.appContext == null ? -1
            : ThemeColors.appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

    public TimeTickReceiver(int kind) {
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 8) {
            int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (night == lastNight) return;
            // lastNight is -1 only when no app context existed at construction. In that case the
            // first value is recorded without calling setMode: for example, the first broadcast
            // stores night silently, and a later switch to day notifies.
            boolean first = lastNight == -1;
            lastNight = night;
            if (!first && ThemeColors.themeMode == 0) ThemeColors.setMode(context, 0);
            return;
        }
        DashMask.refreshMaskOnMain(context);
    }
}
