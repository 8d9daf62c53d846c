/*
 * A long press on the recheck button asks the activation page to confirm clearing the license
 * cache.
 */
package app.launcher;

import android.view.View;

import com.welrerio.launcher.ActivationActivity;

/** 长按「立即校验」：确认后清除本机授权缓存并重启桌面（授权排查用）。 */
public final class RecheckLongClickListener implements View.OnLongClickListener {
    public final ActivationActivity activity;
    public final int mode;

    public RecheckLongClickListener(ActivationActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final boolean onLongClick(View v) {
        activity.confirmClearLicenseCache();
        // Returning true consumes the long press, so no click fires after it.
        return true;
    }
}
