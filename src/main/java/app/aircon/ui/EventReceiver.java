package app.aircon.ui;

import app.launcher.LogUtil;
import app.launcher.PackageTracker;
import app.launcher.ThemedActivity;

import adb.provider.AmStackParser;
import app.update.AutoUpdater;
import app.license.LicenseState;
import app.navi.NaviSync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.welrerio.launcher.AllAppsActivity;
import com.welrerio.launcher.XpApp;
import com.welrerio.launcher.ui.BatteryBadgeView;

/**
 * Broadcast receiver shared by several components; {@code kind} selects the target type.
 */
public final class EventReceiver extends BroadcastReceiver {
    /**
     * kind fixes what target must be: 0 BatteryBadgeView, 1 Context, 2 AllAppsActivity, 3 XpApp, 4
     * ThemedActivity, 5 Activity, 6 LicenseState, and any other value NaviSync. A mismatched pair
     * throws ClassCastException in onReceive.
     */
    public final int kind;
    public final Object target;

    public EventReceiver(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                BatteryBadgeView v = (BatteryBadgeView) target;
                v.updateBattery();
                v.invalidate();
                return;
            }
            case 1: {
                Context ctx = (Context) target;
                if (AutoUpdater.shouldAutoCheck(ctx)) {
                    Log.i("XpUpdate", "\u7f51\u7edc\u5c31\u7eea\u5e7f\u64ad\u89e6\u53d1\u81ea\u52a8\u68c0\u67e5");
                    AutoUpdater.checkForUpdates(ctx, false);
                }
                return;
            }
            case 2: {
                ((AllAppsActivity) target).refreshApps();
                return;
            }
            case 3: {
                XpApp app = (XpApp) target;
                // Unregisters itself before boot() so a repeated broadcast cannot start it a
                // second time. If unregistering fails, the failure is ignored and boot still runs.
                try {
                    app.unregisterReceiver(this);
                } catch (Throwable ignored) {
                }
                Log.i("XpApp", "\u7528\u6237\u5df2\u89e3\u9501\uff0c\u8865\u8dd1\u542f\u52a8");
                app.boot();
                return;
            }
            case 4: {
                AmStackParser.dump((ThemedActivity) target);
                return;
            }
            case 5: {
                Uri d = intent.getData();
                // The package name is the scheme-specific part of the intent data. Only the
                // package recorded as pending triggers the toast and onUninstalled, and the label
                // falls back to the package name.
                String pkgR = (d == null) ? null : d.getSchemeSpecificPart();
                if (pkgR != null && pkgR.equals(PackageTracker.pendingPackage)) {
                    String lbl = (PackageTracker.pendingLabel != null) ? PackageTracker.pendingLabel : pkgR;
                    Log.i("XpUninstall", "\u5df2\u5378\u8f7d: " + pkgR);
                    String msg = "\u5df2\u5378\u8f7d\u300c" + lbl + "\u300d";
                    try {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {
                    }
                    PackageTracker.onUninstalled((Activity) target);
                }
                return;
            }
            case 6: {
                LicenseState ls = (LicenseState) target;
                // Nothing happens without a license key.
                if (ls.licenseKey != null) {
                    Log.i("XpLicense", "\u89e6\u53d1\u6388\u6743\u5237\u65b0: \u7f51\u7edc\u53d8\u5316\uff08\u5f3a\u5236\u5168\u91cf\uff09");
                    // Both flags are set inside the lock before notifyAll, so a thread waiting on
                    // ls.lock sees them when it wakes.
                    synchronized (ls.lock) {
                        ls.forceFullRefresh = true;
                        ls.refreshPending.set(true);
                        ls.lock.notifyAll();
                    }
                }
                return;
            }
            default: {
                try {
                    NaviSync.handleBroadcast((NaviSync) target, NaviSync.appContext, intent);
                } catch (Throwable error) {
                    LogUtil.e("\u5e7f\u64ad\u5904\u7406\u5931\u8d25: ", error, "XpNaviSync");
                }
                return;
            }
        }
    }
}
