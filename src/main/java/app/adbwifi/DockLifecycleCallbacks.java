/*
 * Routes activity resume and pause events to one of three behaviours chosen by kind. Kind 0
 * handles the launcher activity for dock hiding. Kind 1 keeps ActivityTracker.current pointing at
 * the resumed activity. Any other kind sets DeviceSettings.desktopFlag for the launcher. An
 * instance does only one of these jobs, so covering all three takes one registration per kind.
 * Only resume and pause have logic; the other lifecycle hooks are empty.
 */
package app.adbwifi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.launcher.ActivityTracker;

import com.welrerio.launcher.LauncherActivity;

import java.lang.ref.WeakReference;

/**
 * Activity 生命周期的三路观察，kind：0 桌面与原车栏（桌面 resumed 时按设置收起栏并开看门狗，
 * 离开时停看门狗、稍后放回），1 记下当前 resumed 的 Activity（ActivityTracker.current），
 * 2 桌面在不在前台（DeviceSettings.desktopFlag，和前台轮询互为补充）。
 */
public final class DockLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final int kind;

    public DockLifecycleCallbacks(int kind) {
        this.kind = kind;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        switch (kind) {
            case 0:
                if (!(activity instanceof LauncherActivity)) return;
                DeviceSettings.activityRef = new WeakReference<>(activity);
                DeviceSettings.autoRestored = false;
                // The dock is collapsed on resume only when the hide setting is on and no launch
                // window is open, meaning launchPending is not set or launchDeadline has already
                // passed. During that window the dock is left where it is.
                if (DeviceSettings.isDockHidden(activity)
                        && !(DeviceSettings.launchPending
                        && System.currentTimeMillis() < DeviceSettings.launchDeadline)) {
                    DeviceSettings.setDockPosition(activity, 0);
                    DockVisibility.setVisible(true);
                }
                // The watchdog runs only while the hide setting is on. The setting is read again
                // here, so it applies even when the launch window skipped the collapse above.
                DeviceSettings.setWatching(DeviceSettings.isDockHidden(activity));
                return;
            case 1:
                ActivityTracker.current = activity;
                return;
            default:
                if (activity instanceof LauncherActivity) DeviceSettings.desktopFlag = true;
                return;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        switch (kind) {
            case 0:
                if (!(activity instanceof LauncherActivity)) return;
                DeviceSettings.activityRef = null;
                DeviceSettings.setWatching(false);
                DockVisibility.setVisible(false);
                // On pause, the weak reference and the watchdog are dropped and the edge strip is
                // removed before the restore is scheduled.
                DeviceSettings.scheduleCoverRestore();
                return;
            case 1:
                // Current is cleared only if it is still this activity, so a pause that arrives
                // after another activity's resume does not wipe the newer value.
                if (ActivityTracker.current == activity) ActivityTracker.current = null;
                return;
            default:
                if (activity instanceof LauncherActivity) DeviceSettings.desktopFlag = false;
                return;
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
