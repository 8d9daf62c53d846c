/*
 * Routes dialog button clicks by a fixed mode. Mode 0 stops the transfer server and refreshes the
 * file list, mode 1 refreshes and confirms with a toast, and any other mode runs the target as an
 * ActivationRunnable.
 */
package app.launcher;

import android.content.DialogInterface;
import android.widget.Toast;

import app.transfer.TransferServer;

import com.welrerio.launcher.FileManagerActivity;

/** 对话框按钮的共用回调：mode 0 停止快传并刷新，mode 1 刷新列表，其余执行目标任务 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    /**
     * Only 0 and 1 are special. Every other value takes the default branch.
     */
    public final int mode;
    /**
     * The runtime type of the target must match the mode: FileManagerActivity for 0 and 1,
     * ActivationRunnable otherwise. A mismatch throws ClassCastException.
     */
    public final Object target;

    public DialogActionListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object targetObj = target;
        switch (mode) {
        case 0: {
            // The server is stopped first, so the list is reloaded after quick transfer is down.
            TransferServer.stop();
            ((FileManagerActivity) targetObj).refreshList();
            break;
        }
        case 1: {
            FileManagerActivity self = (FileManagerActivity) targetObj;
            self.refreshList();
            Toast.makeText(self, "列表已刷新", Toast.LENGTH_SHORT).show();
            break;
        }
        default: {
            ((ActivationRunnable) targetObj).run();
            break;
        }
        }
    }
}
