/*
 * Clears the activation page's current-dialog field when a dialog closes.
 */
package app.launcher;

import android.content.DialogInterface;

import com.welrerio.launcher.ActivationActivity;

/** 激活页弹窗关闭后，把页面记着的当前弹窗清掉（只清它自己那一个）。 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final ActivationActivity activity;

    public DialogDismissListener(ActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The identity check means that when an older dialog is dismissed after a newer one was
        // shown, it leaves the newer reference in place.
        if (activity.mDialog == dialog) activity.mDialog = null;
    }
}
