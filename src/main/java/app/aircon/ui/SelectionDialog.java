/*
 * Builds either a single-choice list dialog (mode 0, from showChoice) or a text-input dialog (mode
 * 1, from showInput). The two constructors store different data in the shared fields, and run()
 * casts them back by mode. Both paths build a container, add a title bar, create the AlertDialog,
 * wire the close button and the buttons, then show it through DialogUtils.showDialogSafely.
 */
package app.aircon.ui;

import app.launcher.ThemeColors;
import app.split.MainTask;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;

/**
 * 通用选择 / 文本输入对话框 —— showChoice（mode=0，单选列表）与 showInput（mode=1，文本输入）共用。
 */
public final class SelectionDialog implements Runnable {
    public final int mode;
    public final Context context;
    public final String title, message, defaultText;
    public final int selectedIndex;   // mode0=已选中项(-1 无) / mode1=inputType
    /**
     * Typed Serializable because both a String[] and a String fit it.
     */
    public final Serializable items;  // mode0=列表项 / mode1=确认按钮文字
    public final Object callback;     // mode0=ChoiceCallback / mode1=InputCallback

    public SelectionDialog(Context context, String title, String message, String[] items,
                           ChoiceCallback callback, int selectedIndex, String defaultText) {
        this.mode = 0;
        this.context = context; this.title = title; this.message = message;
        this.items = items; this.callback = callback;
        // In mode 0, defaultText holds the cancel button's text, not an input default.
        this.selectedIndex = selectedIndex; this.defaultText = defaultText;
    }

    public SelectionDialog(Context context, String title, String message, String defaultText,
                           int inputType, String confirmText, InputCallback callback) {
        this.mode = 1;
        this.context = context; this.title = title; this.message = message;
        this.defaultText = defaultText; this.selectedIndex = inputType;
        this.items = confirmText; this.callback = callback;
    }

    @Override
    public final void run() {
        Context ctx = this.context;
        // Any mode other than 0 falls to the text-input branch.
        switch (mode) {
            case 0: {  // 单选列表对话框
                    final String[] items = (String[]) this.items;
                    final AutoDismissLayout container = DialogUtils.createContainer(ctx);
                    TextView closeBtn = DialogUtils.addTitleBar(ctx, container, title);
                    // A null or empty message adds no subtitle line.
                    if (message != null && message.length() > 0) {
                        TextView m = new TextView(ctx);
                        m.setText(message); m.setTextColor(ThemeColors.textSecondary());
                        m.setTextSize(15); m.setPadding(DialogUtils.dp(ctx, 2), DialogUtils.dp(ctx, 8), 0, 0);
                        container.addView(m);
                    }
                    final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(container).create();
                    closeBtn.setOnClickListener(new DialogDismissListener(dialog, 5));
                    ScrollView scroll = new ScrollView(ctx);
                    scroll.setVerticalScrollBarEnabled(false);
                    LinearLayout listWrap = new LinearLayout(ctx);
                    listWrap.setOrientation(LinearLayout.VERTICAL);
                    listWrap.setPadding(0, DialogUtils.dp(ctx, 16), 0, DialogUtils.dp(ctx, 2));
                    for (int j = 0; j < items.length; j++) {
                        LinearLayout row = new LinearLayout(ctx);
                        row.setOrientation(LinearLayout.VERTICAL);
                        row.setPadding(DialogUtils.dp(ctx, 18), DialogUtils.dp(ctx, 13), DialogUtils.dp(ctx, 18), DialogUtils.dp(ctx, 13));
                        row.setBackground(DialogUtils.roundedBackground(DialogUtils.dp(ctx, 14), ThemeColors.inputBackground()));
                        TextView rt = new TextView(ctx);
                        // Only the row whose index equals selectedIndex gets the accent colour; -1
                        // matches none.
                        rt.setText(items[j]); rt.setTextColor(j == selectedIndex ? ThemeColors.accentColor() : ThemeColors.textPrimary());
                        rt.setTextSize(20); rt.setMaxLines(1); rt.setEllipsize(TextUtils.TruncateAt.END);
                        row.addView(rt);
                        // Each row closes the dialog and reports its own index j to the
                        // ChoiceCallback through ButtonClickListener mode 0.
                        row.setOnClickListener(new ButtonClickListener(dialog, (ChoiceCallback) callback, j, 0));
                        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
                        pp.bottomMargin = DialogUtils.dp(ctx, 10);
                        listWrap.addView(row, pp);
                    }
                    scroll.addView(listWrap);
                    int maxH = DialogUtils.dp(ctx, 520);
                    int minH = DialogUtils.dp(ctx, 72) * items.length + DialogUtils.dp(ctx, 18);
                    // The list height is 72dp per item plus 18dp, capped at 520dp, beyond which it
                    // scrolls. At density 1, 3 items give 234px, while 8 items give 594 and are
                    // capped at 520.
                    int h = Math.min(minH, maxH);
                    container.addView(scroll, new LinearLayout.LayoutParams(-1, h));
                    // A null confirm label leaves a single button whose text is the cancel text;
                    // if that is null too, no button row is added.
                    DialogUtils.addButtons(ctx, container, dialog, null, null, defaultText, false);
                    DialogUtils.showDialogSafely(ctx, dialog, container);
                }
                return;
            default: {  // 文本输入对话框
                    AutoDismissLayout container = DialogUtils.createContainer(ctx);
                    container.setAutoDismiss(false);
                    TextView closeBtn = DialogUtils.addTitleBar(ctx, container, title);
                    final EditText input = new EditText(ctx);
                    input.setHint(message);
                    input.setText(defaultText == null ? "" : defaultText);
                    input.setTextColor(ThemeColors.textPrimary());
                    input.setHintTextColor(ThemeColors.textSecondary());
                    input.setTextSize(20);
                    input.setPadding(DialogUtils.dp(ctx, 18), DialogUtils.dp(ctx, 16), DialogUtils.dp(ctx, 18), DialogUtils.dp(ctx, 16));
                    input.setBackground(DialogUtils.roundedBackground(DialogUtils.dp(ctx, 14), ThemeColors.inputBackground()));
                    input.setInputType(selectedIndex);
                    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
                    ip.topMargin = DialogUtils.dp(ctx, 16);
                    container.addView(input, ip);
                    final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(container).create();
                    closeBtn.setOnClickListener(new DialogDismissListener(dialog, 7));
                    // The confirm action is given the EditText and the InputCallback, and the
                    // items field, holding the confirm text, labels the button.
                    Runnable action = new MainTask((InputCallback) callback, input, 7);
                    DialogUtils.addButtons(ctx, container, dialog, (String) this.items, action, "取消", false);
                    DialogUtils.showDialogSafely(ctx, dialog, container);
                    // Focus is requested only after the dialog has been shown, once the EditText
                    // is in a visible window.
                    input.requestFocus();
                }
        }
    }
}
