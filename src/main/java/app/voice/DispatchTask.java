/*
 * A Runnable whose behaviour is fixed by `kind`, which each constructor sets. Kind 0 shows a text
 * message in a floating overlay window. Kind 1 hands its runnable to
 * `VoiceController.runWhenMicFree`. Any other kind polls the static key state in
 * `KeyControlService` while a dialog is open, reposting itself until a key arrives, the dialog
 * closes or time runs out. The overlay views are cached in static fields of `ToastHelper` and
 * shared by every kind-0 task. The probe branch reads and clears the static `probeMode`,
 * `lastKeyTime` and `lastKeyCode` of `KeyControlService`.
 */
package app.voice;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import app.aircon.ui.DialogUtils;
import app.launcher.ThemeInputHandler;
import app.launcher.LogUtil;
import app.pritavo.KeyHelper;

import com.welrerio.launcher.KeySettingsActivity;
import com.welrerio.launcher.R;
import com.welrerio.launcher.system.KeyControlService;

/** Runnable for the voice HUD, mic-free waiting and steering-key probing. */
public final class DispatchTask implements Runnable {

    private static final String TAG             = "XpDoubao";

    /**
     * 0 and 1 match their own cases, while 2 and any other value take the default key-probe
     * branch.
     */
    public final int kind;
    public final Object target;
    /**
     * The meaning depends on `kind`. For 0 it is the hide delay, and for 1 it is passed to
     * `runWhenMicFree`. For 2 it is compared with `lastKeyTime` and with
     * `System.currentTimeMillis()`, so it must be the probe's start time in epoch milliseconds.
     */
    public final long delayMillis;
    public final Object payload;

    /**
     * The text travels in `payload`; a `delayMillis` of zero or less posts no hide task, so the
     * overlay stays visible.
     */
    public DispatchTask(Context target, String payload, long delayMillis) {
        kind = 0;
        this.target = target;
        this.payload = payload;
        this.delayMillis = delayMillis;
    }

    /**
     * The activity goes into `payload` and the dialog into `target`; `run` casts them back the
     * same way.
     */
    public DispatchTask(KeySettingsActivity payload, AlertDialog target, long delayMillis) {
        kind = 2;
        this.payload = payload;
        this.target = target;
        this.delayMillis = delayMillis;
    }

    /**
     * `payload` is the work to run once the mic is free, after `delayMillis`.
     */
    public DispatchTask(Context target, long delayMillis, Runnable payload) {
        kind = 1;
        this.target = target;
        this.delayMillis = delayMillis;
        this.payload = payload;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                // Show the HUD text overlay, hiding it again after delayMillis.
                Context context = (Context) target;
                try {
                    // The window manager and view are built once and kept in ToastHelper, so later
                    // calls only update the text.
                    if (ToastHelper.windowManager == null) {
                        ToastHelper.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    }
                    if (ToastHelper.toastView == null) {
                        TextView view = new TextView(context);
                        view.setTextColor(0xFF00CF67);
                        view.setTextSize(30.0F);
                        view.setGravity(Gravity.CENTER);
                        view.setBackgroundResource(R.drawable.xp_voice_hud_bg);
                        view.setPadding(ToastHelper.dp(context, 40.0F), ToastHelper.dp(context, 26.0F),
                                ToastHelper.dp(context, 40.0F), ToastHelper.dp(context, 26.0F));
                        view.setMaxWidth(ToastHelper.dp(context, 900.0F));
                        // API 26 and later require `TYPE_APPLICATION_OVERLAY`. The flags keep the
                        // overlay from taking focus or touches, so input still reaches the windows
                        // beneath it.
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                Build.VERSION.SDK_INT >= 26
                                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                        : WindowManager.LayoutParams.TYPE_PHONE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                PixelFormat.TRANSLUCENT);
                        params.gravity = Gravity.CENTER;
                        // A negative y moves the centred overlay up by 120 dp.
                        params.y = -ToastHelper.dp(context, 120.0F);
                        // The view is stored only after `addView` succeeds, so a failed add leaves
                        // `toastView` null and the next call rebuilds it.
                        ToastHelper.windowManager.addView(view, params);
                        ToastHelper.toastView = view;
                    }
                    ToastHelper.toastView.setText((String) payload);
                    ToastHelper.toastView.setVisibility(View.VISIBLE);
                    Handler handler = ToastHelper.handler;
                    TaskRunnable2 hideTask = ToastHelper.hideTask;
                    // Removing the pending hide restarts the timer. For example, showing text with
                    // 3000 ms and showing again 1000 ms later with 3000 ms hides the overlay 4000
                    // ms after the first call.
                    handler.removeCallbacks(hideTask);
                    if (delayMillis > 0L) {
                        handler.postDelayed(hideTask, delayMillis);
                    }
                } catch (Throwable t) {
                    // Any failure while building or showing the overlay is logged, never thrown to
                    // the poster.
                    LogUtil.logFailure("hud show fail: ", t, TAG);
                }
                return;
            }
            case 1:
                VoiceController.runWhenMicFree((Context) target, delayMillis, (Runnable) payload);
                return;
            default: {
                // Poll for a steering-key press while the probe dialog is open.
                AlertDialog dialog = (AlertDialog) target;
                // If the dialog was closed, probe mode is turned off and the task does not repost,
                // which ends the polling.
                if (!dialog.isShowing()) {
                    KeyControlService.probeMode = false;
                } else if (KeyControlService.lastKeyTime > delayMillis) {
                    int code = KeyControlService.lastKeyCode;
                    KeyControlService.probeMode = false;
                    dialog.dismiss();
                    KeySettingsActivity activity = (KeySettingsActivity) payload;
                    // The pressed code becomes the dialog title and is passed with the activity to
                    // the handler that applies the chosen action.
                    DialogUtils.showChoice(activity, KeyHelper.keyCodeName(code), "选择这个按键要执行的动作",
                            KeyHelper.keyLabels, new ThemeInputHandler(activity, code, 0), "取消");
                } else if (System.currentTimeMillis() - delayMillis > 15000L) {
                    KeyControlService.probeMode = false;
                    dialog.dismiss();
                    Toast.makeText((KeySettingsActivity) payload,
                            "没收到按键，确认方控服务已启用后再试",
                            Toast.LENGTH_SHORT).show();
                } else {
                    ((KeySettingsActivity) payload).handler.postDelayed(this, 250L);
                }
                return;
            }
        }
    }
}
