/*
 * Copies a fixed string through the activation page's copy method, then shows a toast that matches
 * what was copied.
 */
package app.launcher;

import android.view.View;
import android.widget.Toast;

import com.welrerio.launcher.ActivationActivity;

/** 激活页面板上的复制按钮：0 复制设备码，1 复制付款链接。 */
public final class CopyButtonClickListener implements View.OnClickListener {
    public final ActivationActivity activity;
    public final String text;
    public final int mode;

    public CopyButtonClickListener(ActivationActivity activity, String text, int mode) {
        this.activity = activity;
        this.text = text;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        activity.copy(text);
        // Only mode 0 is treated as a device code. Every other mode, not just 1, gets the
        // payment-link toast.
        if (mode == 0) {
            Toast.makeText(activity, "设备码已复制：" + text, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, "付款链接已复制，请在手机浏览器打开", Toast.LENGTH_LONG).show();
        }
    }
}
