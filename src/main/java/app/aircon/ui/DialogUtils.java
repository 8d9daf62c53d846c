/*
 * Builds the themed dialogs used across the UI from shared pieces. createContainer makes the
 * rounded vertical panel, and addTitleBar and addButtons append a title row and a button row to
 * it. showDialogSafely then shows the AlertDialog, sizes its window and attaches the dialog to the
 * panel. The show* entry points wrap MessageDialog, SelectionDialog or NoticeDialog runnables and
 * pass them to runOnMainThread, so callers on any thread get them run on the main thread.
 */
package app.aircon.ui;

import app.launcher.ThemeColors;
import app.adbwifi.NoticeDialog;
import theme.AppColors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class DialogUtils {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void addButtons(Context context, AutoDismissLayout container,
                                  AlertDialog dialog, String positiveText, Runnable onConfirm,
                                  String negativeText, boolean processDialog) {
        // With neither label there is nothing to add, so no empty row is attached.
        if (positiveText == null && negativeText == null) return;

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        // The cancel button is added before the confirm button, so it sits on the left. Both
        // buttons take weight 1 in zero-width slots and split the row evenly, with a 12dp gap
        // after the cancel button.
        if (negativeText != null) {
            TextView negativeBtn = new TextView(context);
            negativeBtn.setText(negativeText);
            negativeBtn.setTextColor(ThemeColors.textPrimary());
            negativeBtn.setTextSize(20);
            negativeBtn.setGravity(Gravity.CENTER);
            negativeBtn.setBackground(roundedBackground(dp(context, 14), ThemeColors.buttonBackground()));
            negativeBtn.setOnClickListener(new DialogDismissListener(dialog, 4));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(context, 54), 1);
            lp.rightMargin = dp(context, 12);
            buttonRow.addView(negativeBtn, lp);
        }
        if (positiveText != null) {
            TextView positiveBtn = new TextView(context);
            positiveBtn.setText(positiveText);
            // processDialog switches the confirm button to the highlight text colour and a dark or
            // light tint chosen by ThemeColors.isDark().
            positiveBtn.setTextColor(processDialog ? ThemeColors.accentColor() : ThemeColors.onAccent());
            positiveBtn.setTextSize(20);
            positiveBtn.setTypeface(null, Typeface.BOLD);
            positiveBtn.setGravity(Gravity.CENTER);
            positiveBtn.setBackground(roundedBackground(dp(context, 14),
                    processDialog ? (ThemeColors.isDark() ? 0xFF3A2A2E : 0xFFFCE8E8)
                                  : AppColors.DEFAULT.accent));
            positiveBtn.setOnClickListener(new DialogButtonListener(dialog, onConfirm, 0));
            buttonRow.addView(positiveBtn, new LinearLayout.LayoutParams(0, dp(context, 54), 1));
        }
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
        buttonParams.topMargin = dp(context, 10);
        // The row is appended after whatever the container already holds, so callers add their
        // content first.
        container.addView(buttonRow, buttonParams);
    }

    /**
     * Returns the close button instead of wiring it, because callers build the title bar before
     * the AlertDialog exists and attach the dismiss listener once it is created.
     */
    public static TextView addTitleBar(Context context, AutoDismissLayout container, String title) {
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(ThemeColors.textPrimary());
        titleView.setTextSize(24);
        titleView.setTypeface(null, Typeface.BOLD);
        titleRow.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        TextView closeButton = new TextView(context);
        closeButton.setText("\u2715");
        closeButton.setTextColor(ThemeColors.textSecondary());
        closeButton.setTextSize(20);
        closeButton.setPadding(dp(context, 14), dp(context, 2), dp(context, 2), dp(context, 2));
        titleRow.addView(closeButton);
        container.addView(titleRow);
        return closeButton;
    }

    public static AutoDismissLayout createContainer(Context context) {
        AutoDismissLayout container = new AutoDismissLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(context, 28), dp(context, 24), dp(context, 28), dp(context, 22));
        container.setBackground(roundedBackground(dp(context, 20), ThemeColors.dialogBackground()));
        return container;
    }

    public static int dp(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 14dp at density 2.625 is 36.75 + 0.5 = 37.25, truncated to
        // 37.
        return (int) (dp * density + 0.5f);
    }

    public static GradientDrawable roundedBackground(int radius, int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(radius);
        return gd;
    }

    public static void runOnMainThread(Runnable r) {
        // On the main thread the runnable runs at once, before this method returns; from any other
        // thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public static void showDialogSafely(Context context, AlertDialog dialog,
                                        AutoDismissLayout container) {
        if (context == null) return;
        Context base = context;
        // Unwraps ContextWrapper layers until an Activity is found. The loop stops on a null or
        // self-referencing base context, and a context with no Activity beneath it skips the
        // lifecycle check.
        while (base instanceof ContextWrapper && !(base instanceof Activity)) {
            Context inner = ((ContextWrapper) base).getBaseContext();
            if (inner == null || inner == base) break;
            base = inner;
        }
        if (base instanceof Activity) {
            Activity activity = (Activity) base;
            try {
                // A finishing or destroyed Activity gets no dialog; if these checks themselves
                // throw, the dialog is still shown.
                if (activity.isFinishing()) return;
                if (activity.isDestroyed()) return;
            } catch (Throwable t) {
            }
        }

        try {
            dialog.show();
        } catch (Throwable t) {
            // When show() fails, the window is not sized and the dialog is not attached to the
            // container.
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the container's rounded drawable form the
            // visible shape; the window is 680dp wide and wraps its height (-2).
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setLayout(dp(context, 680), -2);
        }
        container.attachDialog(dialog);
    }

    public static void showNotice(final Context context, final String title, final String message) {
        runOnMainThread(new NoticeDialog(context, title, message));
    }

    public static void showMessage(final Context context, final String title, final String message,
                                   final String positiveText, final boolean cancelable,
                                   final Runnable onConfirm) {
        runOnMainThread(new MessageDialog(context, title, message, positiveText, cancelable, onConfirm));
    }

    public static void showInput(final Context context, final String title, final String message,
                                 final String defaultValue, final int inputType, final String confirmText,
                                 final InputCallback listener) {
        runOnMainThread(new SelectionDialog(context, title, message, defaultValue, inputType, confirmText, listener));
    }

    public static void showChoice(final Context context, final String title, final String message,
                                  final String[] items, final ChoiceCallback listener,
                                  final String cancelText) {
        // Passes -1 as the selected index so no item is highlighted, and cancelText becomes the
        // text of the only button.
        runOnMainThread(new SelectionDialog(context, title, message, items, listener, -1, cancelText));
    }
}
