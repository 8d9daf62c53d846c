/*
 * Handles the buttons on KeySettingsActivity, with the action code chosen at construction. Action
 * 0 closes the screen. Action 1 tries to switch on the key accessibility service. Action 2 starts
 * learning one steering-wheel key. Any other code asks for confirmation before clearing every key
 * mapping. Actions 1 and 2 use the activity's handler to schedule their follow-up work.
 */
package app.launcher;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import app.aircon.ui.DialogUtils;
import app.split.TaskRunnable;
import app.voice.ApiClient;
import app.voice.DispatchTask;
import app.pritavo.KeyHelper;
import com.welrerio.launcher.KeySettingsActivity;
import com.welrerio.launcher.system.KeyControlService;

public final class KeySettingsClickListener implements View.OnClickListener {
    public final int action;
    public final KeySettingsActivity activity;

    public KeySettingsClickListener(KeySettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                this.activity.finish();
                return;
            case 1: {
                KeySettingsActivity activity = this.activity;
                // Only the results "ok" and "already" count as success. Any other string means the
                // service could not be switched on automatically.
                String s = ApiClient.enableAccessibilityService(activity, KeyControlService.class);
                // The "a11y_on" preference is stored as true before the result is checked, so it
                // is set even when enabling failed.
                KeyHelper.getPrefs(activity).edit().putBoolean("a11y_on", true).apply();
                if (!"ok".equals(s) && !"already".equals(s)) {
                    Toast.makeText(activity, "需要 WRITE_SECURE_SETTINGS 授权后才能自动开启", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, "已提交，稍等 1-2 秒生效", Toast.LENGTH_SHORT).show();
                    // On success, the TaskRunnable with mode 22 is posted 2000 ms later, giving
                    // the service time to start. The screen is refreshed right away in both
                    // branches.
                    activity.handler.postDelayed(new TaskRunnable(activity, 22), 2000L);
                }
                activity.refresh();
                return;
            }
            case 2: {
                KeySettingsActivity activity = this.activity;
                // A null instance means the service is not running, and it could not report key
                // presses. The user is pointed to the service button instead.
                if (KeyControlService.instance == null) {
                    Toast.makeText(activity, "方控服务未启用，先点上方「方控服务」", Toast.LENGTH_SHORT).show();
                } else {
                    // The start time is taken before the dialog is built. It is handed to
                    // DispatchTask, which gets it together with the dialog.
                    long currentTimeMillis = System.currentTimeMillis();
                    // The service reports the next key press while this flag is set.
                    KeyControlService.probeMode = true;
                    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("学习按键").setMessage("请按方向盘上要设置的按键（15 秒内），或在弹窗里取消。").setNegativeButton("取消", null).create();
                    try {
                        dialog.show();
                    } catch (Throwable ignored) {
                        // If the dialog cannot be shown, the probe flag is cleared again so the
                        // service does not stay in probe mode with nothing waiting for it.
                        KeyControlService.probeMode = false;
                        return;
                    }
                    DispatchTask task = new DispatchTask(activity, dialog, currentTimeMillis);
                    activity.handler.post(task);
                }
                return;
            }
            default:
                // The TaskRunnable with mode 23 is handed to the confirmation dialog together with
                // the "清空" button label.
                TaskRunnable clearTask = new TaskRunnable(this, 23);
                DialogUtils.showMessage(this.activity, "清空全部映射", "将删除所有方控按键映射，方控恢复车机原生行为。", "清空", true, clearTask);
                return;
        }
    }
}
