package app.aircon.ui;

import android.app.Dialog;
import android.widget.LinearLayout;

/**
 * Root layout of the air conditioning dialog. A delayed task is scheduled once
 * the dialog is attached and restarted on every touch.
 */
public final class AutoDismissLayout extends LinearLayout {
    /**
     * Uses the main looper, so dismissTask always runs on the UI thread.
     */
    public final android.os.Handler handler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    public final java.lang.Runnable dismissTask = new java.lang.Runnable() {
        @Override public void run() {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }
    };
    public Dialog dialog;
    public boolean autoDismiss = true;
    public final long dismissDelayMs = 5000L;

    public AutoDismissLayout(android.content.Context context) {
        super(context);
    }

    public final void attachDialog(Dialog d) {
        dialog = d;
        if (!autoDismiss) return;
        handler.removeCallbacks(dismissTask);
        handler.postDelayed(dismissTask, dismissDelayMs);
    }

    @Override public final boolean dispatchTouchEvent(android.view.MotionEvent event) {
        // Only ACTION_DOWN restarts the five-second countdown, so additional pointers and moves do
        // not extend it. The event is always passed on to the children.
        if (autoDismiss) switch (event.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(dismissTask);
                handler.postDelayed(dismissTask, dismissDelayMs);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    // Drop the pending task once the layout leaves the window.
    @Override public final void onDetachedFromWindow() {
        handler.removeCallbacks(dismissTask);
        super.onDetachedFromWindow();
    }

    /**
     * Turning it off cancels a pending dismissal. Turning it back on does not restart the
     * countdown until the next ACTION_DOWN or attachDialog call.
     */
    public void setAutoDismiss(boolean value) {
        autoDismiss = value;
        if (!autoDismiss) handler.removeCallbacks(dismissTask);
    }

}
