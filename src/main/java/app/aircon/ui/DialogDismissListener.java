/*
 * Click handler that dismisses its dialog on any click; the stored kind value has no effect on
 * onClick.
 */
package app.aircon.ui;

import android.app.AlertDialog;
import android.view.View;

/** 按钮点击后关闭对话框 */
public final class DialogDismissListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;

    public DialogDismissListener(AlertDialog d, int kind) {
        this.dialog = d;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
