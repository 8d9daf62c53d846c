/*
 * Runs one of several unrelated jobs chosen by kind, each casting the stored target to the type
 * that job expects and reading arg as an attempt number, a count, a status code or a scroll
 * offset. Kinds 0 to 6 have their own branches; every other value, negative ones included, falls
 * into the default display-restore branch. The app-list kinds 3, 4 and 6 query installed apps on
 * whatever thread runs this object, then pass the results to the target activity's UI thread in a
 * new task object. The second constructor always builds kind 1 and keeps no string.
 */
package app.floatwindow;

import app.adbwifi.ActivityTask;

import app.diag.DiagTask;

import app.labels.AppManager;
import app.labels.DashMask;

import app.launcher.ActivityTracker;
import app.launcher.DesktopSettingsListener;
import app.launcher.LogUtil;
import app.launcher.UiTask;
import app.launcher.WallpaperItem;

import app.license.OnlineLicense;

import app.split.AppListTask;
import app.split.MainTask;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.welrerio.launcher.ActivationActivity;
import com.welrerio.launcher.AllAppsActivity;
import com.welrerio.launcher.CardPickerActivity;
import com.welrerio.launcher.DesktopSettingsActivity;
import com.welrerio.launcher.MultiWindowActivity;
import com.welrerio.launcher.license.LicenseManager;
import com.welrerio.launcher.wallpaper.VideoWallpaperView;

import java.util.ArrayList;
import java.util.HashMap;

public final class MultiTaskRunnable implements Runnable {

    /**
     * Must match the target's type; a mismatched pair throws ClassCastException when run.
     */
    public final int kind;
    public final Object target;
    public final int arg;

    public MultiTaskRunnable(Object target, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        Bitmap bitmap = null;
        switch (kind) {
            case 0: {
                PrefsProvider provider = (PrefsProvider) this.target;
                // With no video path there is nothing to sample, so no retry is scheduled either.
                if (provider.videoPath.length() == 0) {
                    return;
                }
                VideoWallpaperView view = provider.videoView;
                try {
                    if (view.getVisibility() == View.VISIBLE && view.isAvailable()) {
                        // A 32x18 sample is enough for isDarkBitmap; an exception from a view that
                        // is not ready leaves bitmap null and leads to the retry path.
                        bitmap = view.getBitmap(32, 18);
                    }
                } catch (Throwable ignored) {
                }

                if (bitmap != null) {
                    boolean dark = PrefsProvider.isDarkBitmap(bitmap);
                    bitmap.recycle();
                    // The callback runs only when the dark state flips, not on every sample.
                    if (provider.isDark != dark) {
                        provider.isDark = dark;
                        Runnable cb = provider.onBrightnessChanged;
                        if (cb != null) {
                            cb.run();
                        }
                    }
                } else {
                    int attempt = arg;
                    // arg counts attempts: when no frame was available, attempts 0 through 5
                    // schedule the next one, so a run with arg 6 is the last and stops without
                    // notice.
                    if (attempt < 6) {
                        provider.scheduleBrightnessCheck(attempt + 1);
                    }
                }
                return;
            }
            case 1: {
                ActivityTask desc = (ActivityTask) this.target;
                // A finishing activity gets neither toast nor refresh.
                if (!((DesktopSettingsActivity) desc.host).isFinishing()) {
                    DesktopSettingsActivity activity = (DesktopSettingsActivity) desc.host;
                    int count = arg;
                    // Zero means saving failed and above one reports the count, e.g. 3 gives the
                    // three-imported message; any other value, 1 included, gets the single static
                    // wallpaper message.
                    if (count == 0) {
                        Toast.makeText(activity, "壁纸保存失败", Toast.LENGTH_SHORT).show();
                    } else {
                        CharSequence msg;
                        if (count > 1) {
                            msg = "已导入 " + count + " 张壁纸，回到桌面生效";
                        } else {
                            msg = "静态壁纸已设置，回到桌面生效";
                        }
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    }

                    // The screen state is refreshed after either toast, failure included.
                    DesktopSettingsListener listener = (DesktopSettingsListener) desc.callback;
                    listener.activity.refreshState();
                }
                return;
            }
            case 2: {
                MainTask task = (MainTask) this.target;
                ((ActivationActivity) task.first).mRechecking = false;
                if (!((ActivationActivity) task.first).dead()) {
                    ((ActivationActivity) task.first).updateStatus();
                    // An activated license clears trial state, closes the dialog and leaves for
                    // home. Otherwise arg 2 picks the recheck_fail text and any other arg the
                    // recheck_notyet text, each read from config with the built-in message as
                    // fallback.
                    if (LicenseManager.isActivated((ActivationActivity) task.first)) {
                        OnlineLicense.clearTrialState((ActivationActivity) task.first);
                        ((ActivationActivity) task.first).dismissDialog();
                        ((ActivationActivity) task.first).releaseToHome();
                    } else {
                        String msg = arg == 2
                                ? OnlineLicense.getConfigString((ActivationActivity) task.first, "status.recheck_fail",
                                "校验失败：暂时连不上授权服务器，请稍后重试，或点「下载新版」自救。")
                                : OnlineLicense.getConfigString((ActivationActivity) task.first, "status.recheck_notyet",
                                "已联网复核：本设备尚未开通。若已付款，请确认转账说明填的是本机 16 位设备码，卖家人工确认后即可开通，无需重启。");
                        Toast.makeText((ActivationActivity) task.first, msg, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            case 3: {
                AllAppsActivity chk = (AllAppsActivity) this.target;
                ArrayList dataList = ActivityTracker.queryApps(chk, true, true);
                boolean hideSystem = chk.hideSystemEntries;
                String pkg = chk.getPackageName();
                ArrayList unchecked = new ArrayList();
                ArrayList checked = new ArrayList();
                for (WallpaperItem item : (ArrayList<WallpaperItem>) dataList) {
                    // With hideSystem on, this app's own package and com.android.systemui are
                    // dropped before the checked/unchecked split.
                    if (hideSystem && (pkg.equals(item.path) || "com.android.systemui".equals(item.path))) {
                        continue;
                    }
                    if (item.checked) {
                        checked.add(item);
                    } else {
                        unchecked.add(item);
                    }
                }

                // Icons are keyed by item.path, so items sharing a path keep only the icon loaded
                // last, checked items being loaded after unchecked ones.
                HashMap bitmaps = new HashMap();
                for (WallpaperItem item : (ArrayList<WallpaperItem>) unchecked) {
                    bitmaps.put(item.path, AllAppsActivity.loadIcon(chk, item.icon));
                }
                for (WallpaperItem item : (ArrayList<WallpaperItem>) checked) {
                    bitmaps.put(item.path, AllAppsActivity.loadIcon(chk, item.icon));
                }

                // Icon loading runs here on the calling thread; only the finished lists and map
                // reach the UI thread, through ActivityTask kind 5.
                chk.runOnUiThread(new ActivityTask(this, unchecked, checked, bitmaps, 5));
                return;
            }
            case 4: {
                CardPickerActivity picker = (CardPickerActivity) this.target;
                ArrayList dataList = ActivityTracker.queryApps(picker, true, true);
                String pkg = picker.getPackageName();
                ArrayList apps = new ArrayList();
                HashMap launchClasses = new HashMap();
                for (WallpaperItem item : (ArrayList<WallpaperItem>) dataList) {
                    if (item != null) {
                        String itemPackage = item.path;
                        // Null items, empty packages, this app's own package and checked items
                        // stay out of the picker list.
                        if (!TextUtils.isEmpty(itemPackage) && !pkg.equals(itemPackage) && !item.checked) {
                            apps.add(item);
                            try {
                                Intent launchIntent = picker.getPackageManager().getLaunchIntentForPackage(itemPackage);
                                ComponentName component;
                                if (launchIntent == null) {
                                    component = null;
                                } else {
                                    component = launchIntent.getComponent();
                                }
                                // An empty string means no launch class was found: no launch
                                // intent, no component, or a lookup that threw; every listed
                                // package therefore has an entry.
                                launchClasses.put(itemPackage, component == null ? "" : component.getClassName());
                            } catch (Throwable ex) {
                                launchClasses.put(itemPackage, "");
                            }
                        }
                    }
                }
                picker.runOnUiThread(new AppListTask(this, apps, launchClasses, 6));
                return;
            }
            case 5:
                ((ScrollView) this.target).setScrollY(this.arg);
                return;
            case 6: {
                Activity activity = (MultiWindowActivity) this.target;
                // Unlike kinds 3 and 4 this passes false as the last flag and filters nothing
                // before UiTask kind 3 takes the list.
                ArrayList apps = ActivityTracker.queryApps(activity, true, false);
                activity.runOnUiThread(new UiTask(this, apps, 3));
                return;
            }
            default: {
                DiagTask diag = (DiagTask) this.target;
                // Both displays are restored and the mask refreshed before the pending checks, so
                // settled reflects the state after this attempt.
                AppManager.restoreDisplay(diag.context, 1);
                AppManager.restoreDisplay(diag.context, 2);
                DashMask.refreshMaskOnMain(diag.context);
                // projectionPending is cleared only when neither display 1 nor display 2 still has
                // a pending restore. Otherwise it stays set.
                boolean settled = !AppManager.hasPendingRestore(diag.context, 1)
                        && !AppManager.hasPendingRestore(diag.context, 2);
                // The mask flag counts as on when the pref is absent; arg is logged as the attempt
                // number.
                LogUtil.info(new StringBuilder("restore 完成 attempt=").append(arg)
                                .append(" 仪表投出=")
                                .append(AppManager.isProjected(diag.context, 2) ? "是" : "否")
                                .append(" 副驾投出=")
                                .append(AppManager.isProjected(diag.context, 1) ? "是" : "否")
                                .append(" mask="),
                        DashMask.getMaskPrefs(diag.context).getBoolean("dash_mask_enabled", true) ? "开" : "关",
                        "XpProjection");
                if (settled) {
                    AppManager.projectionPending = false;
                }
                return;
            }
        }
    }

    public MultiTaskRunnable(ActivityTask target, int arg, String extra) {
        // The string argument is ignored; this overload only fixes kind to 1.
        this.kind = 1;
        this.target = target;
        this.arg = arg;
    }
}
