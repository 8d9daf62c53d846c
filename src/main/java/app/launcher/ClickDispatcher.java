/*
 * Routes a click on the activation page to one ActivationActivity action, chosen by the mode fixed
 * at construction. Each case calls one method on the page and returns. Any mode outside 0–12
 * starts the trial. Only the paste case (2) does its own work: it reads the clipboard and fills
 * the code field.
 */
package app.launcher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.welrerio.launcher.ActivationActivity;

/**
 * 激活页按钮：0 下载新版，1 查看免责声明，2 粘贴激活码，3 激活，4/5 扫码登录（含重新生成），
 * 6 关闭页内付款面板，7 返回，8 复制设备码，9/10/11 付款（去付款、一年、永久），12 立即校验，
 * 其余 暂不激活（限时体验）。
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final ActivationActivity activity;
    /**
     * Fixed per button. Modes 4 and 5 share the login action and 9–11 share the pay dialog, so
     * within each group the modes differ only by the button they are attached to.
     */
    public final int mode;

    public ClickDispatcher(ActivationActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        ActivationActivity a = this.activity;
        switch (mode) {
            case 0:
                a.showLinkDialog();
                return;
            case 1:
                a.showDisclaimerDialog();
                return;
            case 2: {
                ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clipboard service, the clip and its first item may each be absent. Any null
                // or empty result falls through to the toast instead of throwing.
                ClipData clip = cm == null ? null : cm.getPrimaryClip();
                CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(a);
                if (text == null || text.length() == 0) {
                    Toast.makeText(a, "剪贴板里没有内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Trimmed so whitespace copied along with the code does not end up in the field.
                a.mCode.setText(text.toString().trim());
                return;
            }
            case 3:
                a.doActivate();
                return;
            case 4:
            case 5:
                a.showAccountLogin();
                return;
            case 6:
                a.dismissInlinePay();
                return;
            case 7:
                a.gateBack();
                return;
            case 8: {
                String dev = a.devHex();
                a.copy(dev);
                Toast.makeText(a, "设备码已复制：" + dev, Toast.LENGTH_LONG).show();
                return;
            }
            case 9:
            case 10:
            case 11:
                a.showPayDialog();
                return;
            case 12:
                a.recheckLicense();
                return;
            default:
                // The default also catches unexpected values such as 13 or -1, so those modes
                // enter the trial as well.
                a.enterTrial();
        }
    }
}
