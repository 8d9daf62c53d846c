/*
 * Handles a dialog button press by copying or opening the stored text for its owning activity,
 * with the behaviour fixed by the mode given at construction. Modes 0, 1 and 3 treat the owner as
 * an ActivationActivity, copy the text through it and show a long toast that differs per mode.
 * Mode 2 opens the text as a link. Any other mode treats the owner as a FileManagerActivity and
 * writes the text straight to the system clipboard. The owner's runtime type must match the mode,
 * otherwise the cast throws when the button is pressed.
 */
package app.launcher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.welrerio.launcher.ActivationActivity;
import com.welrerio.launcher.FileManagerActivity;

public final class ClipboardDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ThemedActivity owner;
    public final String text;

    public ClipboardDialogListener(ThemedActivity owner, String text, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ThemedActivity owner = this.owner;
        String text = this.text;
        switch (mode) {
            case 0: {
                ActivationActivity activity = (ActivationActivity) owner;
                activity.copy(text);
                Toast.makeText(activity, "付款链接已复制，请在手机浏览器打开", Toast.LENGTH_LONG).show();
                return;
            }
            case 1: {
                ActivationActivity activity = (ActivationActivity) owner;
                activity.copy(text);
                // Only this message repeats the copied text back to the user, so the toast shows
                // the device code itself.
                Toast.makeText(activity, "设备码已复制：" + text, Toast.LENGTH_LONG).show();
                return;
            }
            case 2:
                ((ActivationActivity) owner).openLink(text);
                return;
            case 3: {
                ActivationActivity activity = (ActivationActivity) owner;
                activity.copy(text);
                Toast.makeText(activity, "下载链接已复制，请到手机浏览器打开", Toast.LENGTH_LONG).show();
                return;
            }
            default:
                // No toast appears if the clipboard service is null. Any failure while copying is
                // swallowed, so the press then does nothing visible.
                Context context = (FileManagerActivity) owner;
                try {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService("clipboard");
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("url", text));
                        Toast.makeText(context, "地址已复制", Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable ignored) {
                }
                return;
        }
    }
}
