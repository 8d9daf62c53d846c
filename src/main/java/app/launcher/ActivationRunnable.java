/*
 * Runs one of two activation jobs for the activation screen. Mode 0 checks the license about every
 * two seconds until the page is gone or the device is activated, then drops the trial state and
 * leaves the screen. Any other mode wipes the local license cache and trial state and restarts the
 * launcher activity in a fresh task.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import app.license.OnlineLicense;
import com.welrerio.launcher.ActivationActivity;
import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.license.LicenseManager;

public final class ActivationRunnable implements Runnable {
    public final int mode;
    public final ActivationActivity activity;

    public ActivationRunnable(ActivationActivity act, int mode) {
        this.mode = mode;
        this.activity = act;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            ActivationActivity activity = this.activity;
            // Stops the self-reposting check once the page is gone.
            if (activity.dead()) {
                return;
            }
            activity.updateStatus();
            if (LicenseManager.isActivated(activity)) {
                OnlineLicense.clearTrialState(activity);
                activity.dismissDialog();
                activity.releaseToHome();
                return;
            }
            // Posting this same object again keeps the loop going; inside run, the two returns
            // above are the only ways it ends.
            activity.mHandler.postDelayed(this, 2000L);
            return;
        }
        default: {
            Context ctx = this.activity;
            OnlineLicense.clearLicenseCache(ctx);
            OnlineLicense.clearTrialState(ctx);
            Log.w("XpPay",
                "已清除本机授权缓存，重启桌面复现未授权路径");
            Toast.makeText(ctx,
                "已清除本机授权缓存，正在重启桌面…",
                Toast.LENGTH_LONG).show();
            Intent launch = new Intent(
                ctx, LauncherActivity.class);
            // CLEAR_TASK together with NEW_TASK clears the task's existing activities, so the
            // launcher starts over without the cached license.
            launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(launch);
            return;
        }
        }
    }
}
