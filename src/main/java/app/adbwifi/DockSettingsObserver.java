/*
 * Reacts to a global setting change according to kind. Kind 0 polls the foreground again. Kind 1
 * reapplies dock visibility from the OEM bar state. Kind 2 pushes the dock back to position 0 when
 * it was pulled out while the desktop is in front and hiding is wanted. Any other kind publishes
 * the changed setting's name to CarSettingsBus.
 */
package app.adbwifi;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import adb.provider.CarSettingsBus;

/**
 * 全局设置的观察者，kind 决定看什么：0 主屏前台（display_0_resume）变了，1 原车栏位置变了
 * （在 handler 上，告诉桌面让出/收回底部带），2 同一个设置的快速通道（binder 线程上，桌面在前台且
 * 用户要隐藏时立刻把被拉回的栏压回去），4 车况回读（strCarVehicleLock 等，发到 CarSettingsBus）。
 */
public final class DockSettingsObserver extends ContentObserver {
    public final int kind;

    public DockSettingsObserver(Handler handler, int kind) {
        super(handler);
        this.kind = kind;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        switch (kind) {
            case 0:
                DeviceSettings.pollForeground();
                return;
            case 1:
                // With no stored context, false is passed.
                DeviceSettings.applyVisibility(DeviceSettings.context != null
                        && DeviceSettings.isOemBarVisible(DeviceSettings.context));
                return;
            case 2: {
                android.content.Context ctx = DeviceSettings.context;
                // manualHold suppresses the push-back. An open launch window also suppresses it:
                // launchPending set and launchDeadline still in the future.
                if (ctx == null || DeviceSettings.manualHold) return;
                boolean inLaunch = DeviceSettings.launchPending
                        && System.currentTimeMillis() < DeviceSettings.launchDeadline;
                if (!inLaunch && DeviceSettings.isDesktopFront(ctx) && DeviceSettings.isDockHidden(ctx)
                        && DeviceSettings.getDockPosition(ctx) != 0) {
                    Log.i("XpDock", "栏被拉回，立刻压回隐藏");
                    DeviceSettings.setDockPosition(ctx, 0);
                }
                return;
            }
            default:
                // The last path segment of the settings URI is published as the key. A null uri
                // publishes nothing.
                if (uri != null) CarSettingsBus.publishSetting(uri.getLastPathSegment());
                return;
        }
    }
}
