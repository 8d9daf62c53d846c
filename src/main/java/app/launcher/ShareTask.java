/*
 * Runs for the file manager's message callback. Mode 0 treats text as the quick-transfer address
 * and shows a dialog with a QR code and the address. Any other mode shows text as a long toast.
 * The QR image is built in its own try, so a failure there still shows the dialog with the address
 * and a different tip. The dialog buttons copy the address, refresh the list, or stop the
 * transfer.
 */
package app.launcher;

import android.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.launcher.FileManagerActivity;

/** 文件管理页的消息 Runnable：mode 0 弹出快传地址和二维码，其余直接 toast 出文本 */
public final class ShareTask implements Runnable {

    public final int mode;
    public final String text;
    /**
     * The activity used for every view, dialog and toast is read from this callback.
     */
    public final ToastCallback host;

    public ShareTask(ToastCallback host, String text, int mode) {
        this.mode = mode;
        this.host = host;
        this.text = text;
    }

    @Override
    public final void run() {
        String url = text;
        ToastCallback callback = host;
        switch (mode) {
        case 0: {
            FileManagerActivity activity = callback.activity;
            try {
                LinearLayout box;
                box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setGravity(Gravity.CENTER_HORIZONTAL);
                int pad;
                pad = activity.dp(20);
                box.setPadding(pad, pad, pad, pad);
                ImageView img;
                img = new ImageView(activity);
                boolean qrOk;
                qrOk = false;
                // Only an exception while building or setting the bitmap is caught here. qrOk
                // stays false in that case and the image is left out.
                try {
                    img.setImageBitmap(FileManagerActivity.qrBitmap(url));
                    qrOk = true;
                } catch (Throwable e) {
                    Log.w("XpTransfer", "\u4e8c\u7ef4\u7801\u751f\u6210\u5931\u8d25: " + e);
                }
                // The image is added at 320 dp square, and only when the bitmap was set.
                if (qrOk) box.addView(img, new LinearLayout.LayoutParams(activity.dp(320), activity.dp(320)));

                TextView tip;
                tip = new TextView(activity);
                tip.setText(
                    (url + (qrOk ? "\n\u624b\u673a\u8fde\u8f66\u673a\u70ed\u70b9\u540e\u626b\u7801\uff0c\u6216\u76f4\u63a5\u6253\u5f00\u4e0a\u9762\u7684\u5730\u5740"
                        : "\n\u4e8c\u7ef4\u7801\u751f\u6210\u5931\u8d25\uff0c\u8bf7\u5728\u624B\u673A\u6D4F\u89C8\u5668\u76F4\u63A5\u8F93\u5165\u4E0A\u9762\u7684\u5730\u5740")));

                tip.setTextSize(16);
                tip.setTextColor(ThemeColors.textPrimary());
                tip.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams tipLp;
                // -2 is WRAP_CONTENT for both sides. The 10 dp top margin separates the tip from
                // the image, or from the top edge when there is no image.
                tipLp = new LinearLayout.LayoutParams(-2, -2);
                tipLp.topMargin = activity.dp(10);
                box.addView(tip, tipLp);

                // The neutral and negative buttons reuse DialogActionListener modes 1 and 0, which
                // either refresh the list or stop the server and then refresh.
                new AlertDialog.Builder(activity)
                    .setTitle("\u6587\u4ef6\u5feb\u4f20")
                    .setView(box)
                    .setPositiveButton("\u590d\u5236\u5730\u5740", new ClipboardDialogListener(activity, url, 4))
                    .setNeutralButton("\u5237\u65b0\u5217\u8868", new DialogActionListener(activity, 1))
                    .setNegativeButton("\u505c\u6b62\u5feb\u4f20", new DialogActionListener(activity, 0))
                    .show();
            } catch (Throwable e) {
                // Any other failure while building the dialog falls back to a long toast with the
                // exception message.
                Toast.makeText(activity, "\u4e8c\u7ef4\u7801\u751f\u6210\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            break;
        }
        default: {
            Toast.makeText(callback.activity, url, Toast.LENGTH_LONG).show();
            break;
        }
        }
    }
}
