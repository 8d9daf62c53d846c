package ui;

import android.app.AlertDialog;
import android.view.View;

import app.launcher.TaskCallback;

/** picker 里的一项：关掉弹窗，再把索引回传给回调。 */
public final class PickerItemListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final TaskCallback callback;
    public final int index;
    public final int mode;

    public PickerItemListener(AlertDialog dialog, TaskCallback callback, int index, int mode) {
        this.dialog = dialog;
        this.callback = callback;
        this.index = index;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (callback != null) callback.onItemPicked(index);
    }
}
