/*
 * Click handler for one alert dialog button: it dismisses the dialog first and then runs the
 * optional action, so the action always runs with the dialog already closed.
 */
package app.aircon.ui;

import android.app.AlertDialog;
import android.view.View;

/** 弹窗按钮：先关弹窗，再跑按钮的动作（可为空）。mode 只标明是哪个按钮。 */
public final class DialogButtonListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final Runnable action;
    public final int mode;

    public DialogButtonListener(AlertDialog dialog, Runnable action, int mode) {
        this.dialog = dialog;
        this.action = action;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (action != null) action.run();
    }
}
