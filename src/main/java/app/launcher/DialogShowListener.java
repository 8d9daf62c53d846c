/*
 * Once a dialog appears, asks the activation page to cap its window size.
 */
package app.launcher;

import android.content.DialogInterface;

import com.welrerio.launcher.ActivationActivity;

/** 激活页弹窗显示后限制窗口尺寸：0 付款（含收款码）与 2 免责声明用高窗，1 下载链接自适应。 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final ActivationActivity activity;
    public final int mode;

    public DialogShowListener(ActivationActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Every mode except 1 passes true (tall window), so an unknown mode such as 3 is sized
        // like the pay or disclaimer dialogs.
        activity.limitDialogWindow(dialog, mode != 1);
    }
}
