/*
 * Shows each result message from the file manager as a long toast. ShareTask also reads the
 * activity field to build its dialog and toasts.
 */
package app.launcher;

import android.widget.Toast;

import app.message.ResultListener;

import com.welrerio.launcher.FileManagerActivity;

/** 消息回调：直接 toast 出来 */
public final class ToastCallback implements ResultListener {

    public final FileManagerActivity activity;

    public ToastCallback(FileManagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
