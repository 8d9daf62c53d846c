/*
 * A Runnable whose kind picks one launcher job. Several jobs run on, or post back to, the
 * activity's handler h. Most kinds are a single call into the activity. Kind 8 is a periodic tick:
 * it refreshes the clock and badges, checks trial expiry, logs memory use and reposts itself every
 * 30 seconds. Kind 9 redraws the current theme across the view tree.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.adbwifi.AdbWifiBootstrap;
import app.adbwifi.DeviceSettings;
import app.adbwifi.UiActionRunnable;
import app.split.FreeformSplitter;
import app.split.SplitManager;
import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.ui.GlassCardView;

/**
 * Simple launcher jobs run on the handler, chosen by kind.
 */
public final class LauncherTask implements Runnable {
    public final int kind;
    public final LauncherActivity activity;

    public LauncherTask(LauncherActivity act, int kind) {
        this.kind = kind;
        this.activity = act;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            this.activity.applyTheme();
            return;
        case 1:
            if (this.activity.mWallpaper != null) {
                this.activity.mWallpaper.refresh();
            }
            return;
        case 2:
            try {
                this.activity.sendBroadcast(new Intent(
                    "android.intent.action.CLOSE_SYSTEM_DIALOGS"));
            } catch (Throwable ignored) { }
            return;
        case 3:
            this.activity.setCardEditing(true);
            return;
        case 4:
            this.activity.checkReserveStable();
            return;
        case 5:
            // Copies the first three split slots, so SplitManager.packages must hold at least three
            // entries.
            String[] slotPackages = new String[3];
            for (int i = 0; i < 3; i++) {
                slotPackages[i] = i >= 0 && i < 3 ? SplitManager.packages[i] : "";
            }
            FreeformSplitter.maybeDropCamera(
                this.activity,
                FreeformSplitter.getResumedPackage(this.activity),
                slotPackages);
            return;
        case 6:
            LauncherActivity dialog = this.activity;
            dialog.setOemBarState(DeviceSettings.isOemBarVisible(dialog));
            dialog.applyBottomReserve();
            return;
        case 7:
            // The probe result is posted to h rather than used here, and mAdbProbing is cleared
            // before the post.
            boolean open = AdbWifiBootstrap.isAdbPortOpen();
            this.activity.mAdbProbing = false;
            this.activity.h.post(
                new UiActionRunnable(this, open, 4));
            return;
        case 8:
            LauncherActivity activity = this.activity;
            activity.updateClock();
            activity.updateTopBadges();
            boolean trialExpired = false;
            try {
                SharedPreferences tp =
                    activity.getSharedPreferences(
                        "xp_trial", Context.MODE_PRIVATE);
                // The trial counts as expired only after at least one use and once the current
                // time reaches expires_at. With nothing stored, uses is 0, so the trial is not
                // expired.
                int uses = tp.getInt("uses", 0);
                long expiresAt = tp.getLong("expires_at", 0);
                boolean expired = uses > 0
                    && System.currentTimeMillis() >= expiresAt;
                // expired_logged makes the expiry message appear once rather than on every 30
                // second tick.
                if (expired
                        && !tp.getBoolean("expired_logged", false)) {
                    Log.i("XpTrial",
                        "限时体验已到期 uses=" + uses
                            + " expiresAt=" + expiresAt);
                    tp.edit().putBoolean("expired_logged", true).apply();
                }
                trialExpired = expired;
            } catch (Throwable ignored) { }
            if (trialExpired) {
                // The used count stays: clearing xp_trial here would give the two trials back.
                // When gateLicense returns true the periodic task ends here and is not posted
                // again.
                if (activity.gateLicense()) {
                    return;
                }
            }
            // Shifting right by 20 turns bytes into whole megabytes, so 52428800 bytes is logged
            // as 50MB.
            Log.i("XpMem", "native="
                + (Debug.getNativeHeapAllocatedSize() >> 20)
                + "MB java="
                + ((Runtime.getRuntime().totalMemory()
                    - Runtime.getRuntime().freeMemory()) >> 20)
                + "MB");
            // Posting this same object again continues the tick chain.
            activity.h.postDelayed(this, 30000);
            return;
        case 9:
            LauncherActivity app = this.activity;
            app.applyTheme();
            // 卡片带的玻璃卡（时钟卡）按新主题重建底色，并把主题交给里面的表盘
            if (app.mCardHost != null) for (View tile : app.mCardHost.container.tiles) {
                View card = ((ViewGroup) tile).getChildAt(0);
                if (card instanceof GlassCardView) ((GlassCardView) card).setDarkTheme(ThemeColors.isDark());
            }
            // After the theme is applied, the whole content tree is invalidated so that views
            // redraw with the new colours.
            LauncherActivity.invalidateTree(app.contentRoot());
            // mThemeToggleAt is set by the theme button click; when it is 0 or less, no duration
            // is added to the log.
            long t0 = app.mThemeToggleAt;
            LogUtil.logAppend(new StringBuilder("主题重绘指令完成"),
                t0 > 0 ? "，耗时 "
                        + (System.currentTimeMillis() - t0) + "ms" : "", "XpTheme");
            return;
        default:
            // Any kind above 9 updates the lock icon.
            this.activity.updateLockIcon();
            return;
        }
    }

}
