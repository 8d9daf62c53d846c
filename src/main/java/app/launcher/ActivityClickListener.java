/*
 * Handles the work-log page's buttons, choosing the action by the mode fixed at construction.
 * Generating a log runs a PolicyTask on a worker thread. Sharing sends the current or a found log
 * as plain text, or copies its path to the clipboard when no app can take it. The default branch
 * deletes log files one by one.
 */
package app.launcher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.welrerio.launcher.WorkLogActivity;

import java.io.File;

import app.diag.AdbNotifier;

/** 工作日志页的按钮：0 返回，1 生成日志，2 分享日志，3 清空日志。 */
public final class ActivityClickListener implements View.OnClickListener {
    public final WorkLogActivity activity;
    public final int mode;

    public ActivityClickListener(WorkLogActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        WorkLogActivity a = this.activity;
        switch (mode) {
            case 0:
                a.finish();
                return;
            case 1:
                // The placeholder text is set on the UI thread before the worker starts.
                a.logView.setText("正在采集日志…");
                new Thread(new PolicyTask(a, 1), "xp-worklog").start();
                return;
            case 2: {
                // The file from the last generation is used while it still exists. Otherwise
                // AdbNotifier looks one up, and null means there is nothing to share.
                File f = a.logFile != null && a.logFile.exists() ? a.logFile : AdbNotifier.findLogFile(a);
                if (f == null) {
                    Toast.makeText(a, "还没有日志，请先生成", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, f.getName())
                        .putExtra(Intent.EXTRA_TEXT, AdbNotifier.readText(f, 100000));
                // resolveActivity confirms some app can take ACTION_SEND before the chooser is
                // shown.
                if (send.resolveActivity(a.getPackageManager()) != null) {
                    a.startActivity(Intent.createChooser(send, "分享日志"));
                } else {
                    // 车机上没有分享应用：把文件路径放进剪贴板
                    ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("worklog", f.getAbsolutePath()));
                    Toast.makeText(a, "没有可用的分享应用，已复制日志路径：" + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Mode 3, and any other unlisted mode, lands here.
            default: {
                int n = 0;
                // Each pass asks for a log file and deletes it. The loop ends when none is found,
                // when a delete fails, or once the count reaches 100.
                for (File f = AdbNotifier.findLogFile(a); f != null && f.delete() && n < 100; f = AdbNotifier.findLogFile(a)) n++;
                // The remembered file is forgotten, so a later share searches again.
                a.logFile = null;
                a.logView.setText("");
                Toast.makeText(a, "已删除 " + n + " 个日志文件", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
