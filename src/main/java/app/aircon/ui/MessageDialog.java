/*
 * Deferred builder behind showMessage: run() assembles a panel with a title bar, the message text
 * and a button row, then shows it through DialogUtils.showDialogSafely.
 */
package app.aircon.ui;

import app.launcher.ThemeColors;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

/**
 * 带可选"确定"回调的统一消息对话框 —— showMessage 的延后构建。
 */
public final class MessageDialog implements Runnable {
    public final Context context;
    public final String title, message, positiveText;
    public final boolean cancelable;
    public final Runnable onConfirm;

    public MessageDialog(Context context, String title, String message, String positiveText,
                         boolean cancelable, Runnable onConfirm) {
        this.context = context; this.title = title; this.message = message;
        this.positiveText = positiveText; this.cancelable = cancelable; this.onConfirm = onConfirm;
    }

    @Override
    public final void run() {
        Context ctx = this.context;
        AutoDismissLayout container = DialogUtils.createContainer(ctx);
        TextView closeBtn = DialogUtils.addTitleBar(ctx, container, title);
        TextView m = new TextView(ctx);
        m.setText(message); m.setTextColor(ThemeColors.textSecondary());
        m.setTextSize(17); m.setLineSpacing(DialogUtils.dp(ctx, 5), 1.0f);
        m.setPadding(0, DialogUtils.dp(ctx, 14), 0, 0);
        container.addView(m);
        // The dialog is created after the content views so that the close button and the buttons
        // added next can refer to it.
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(container).create();
        closeBtn.setOnClickListener(new DialogDismissListener(dialog, 2));
        // The cancel label is fixed as 取消, and cancelable is forwarded as addButtons'
        // processDialog flag, which selects the confirm button's colours; a null positiveText
        // leaves only the cancel button.
        DialogUtils.addButtons(ctx, container, dialog, positiveText, onConfirm, "取消", cancelable);
        DialogUtils.showDialogSafely(ctx, dialog, container);
    }
}
