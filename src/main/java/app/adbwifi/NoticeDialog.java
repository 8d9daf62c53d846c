/*
 * When run, builds and shows a dialog with one button, using the context, title and message
 * captured at construction. The message TextView sits under a title bar inside an
 * AutoDismissLayout container. The title bar's close button and the button row both act on the
 * same AlertDialog, which is shown through DialogUtils.showDialogSafely. Because run creates
 * views, it has to execute on the main thread.
 */
package app.adbwifi;

import app.aircon.ui.AutoDismissLayout;
import app.aircon.ui.DialogDismissListener;
import app.aircon.ui.DialogUtils;
import app.launcher.ThemeColors;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

/**
 * 只有一个「知道了」按钮的提示框 —— showNotice 的延后构建，须在主线程运行。
 */
public final class NoticeDialog implements Runnable {
    public final Context context;
    public final String title, message;

    public NoticeDialog(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public final void run() {
        Context ctx = this.context;
        AutoDismissLayout container = DialogUtils.createContainer(ctx);
        TextView closeBtn = DialogUtils.addTitleBar(ctx, container, title);
        TextView m = new TextView(ctx);
        m.setText(message);
        m.setTextColor(ThemeColors.textSecondary());
        m.setTextSize(17);
        m.setLineSpacing(DialogUtils.dp(ctx, 5), 1.0f);
        m.setPadding(0, DialogUtils.dp(ctx, 14), 0, 0);
        container.addView(m);
        // The dialog must exist before the close listener and the button row are set up, since
        // both receive this instance.
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(container).create();
        closeBtn.setOnClickListener(new DialogDismissListener(dialog, 2));
        DialogUtils.addButtons(ctx, container, dialog, "知道了", null, null, false);
        DialogUtils.showDialogSafely(ctx, dialog, container);
    }
}
