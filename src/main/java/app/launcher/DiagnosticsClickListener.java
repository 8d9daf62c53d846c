/*
 * Handles clicks on the diagnostics page's buttons. The action code fixed at construction picks
 * one branch per click: close the page, open the work log, write a UTF-8 report file, start a
 * background upload thread, show the wireless ADB boot log, or show or clear the records held by
 * the shared NaviSync instance. The record branches take both the NaviSync instance lock and the
 * records list lock. The display branch copies the list under those locks and then formats the
 * copy outside them.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.aircon.ui.DialogUtils;
import app.diag.AdbNotifier;
import app.diag.DiagTask;
import app.navi.NaviSync;
import com.welrerio.launcher.DiagnosticsActivity;
import com.welrerio.launcher.WorkLogActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * DiagnosticsActivity's button dispatch: {@code action} selects which button was clicked.
 */
public final class DiagnosticsClickListener implements View.OnClickListener {

    /**
     * Codes 0 to 5 each select a branch in onClick. Any other value falls to the default branch,
     * which clears the navigation records.
     */
    public final int action;
    public final DiagnosticsActivity activity;

    public DiagnosticsClickListener(DiagnosticsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
        case 0:
            DiagnosticsActivity activity = this.activity;
            activity.finish();
            return;
        case 1:
            Context context = (Context) this.activity;
            context.startActivity(new Intent(context, WorkLogActivity.class));
            return;
        case 2:
            DiagnosticsActivity activity2 = this.activity;
            try {
                // The export directory comes from IntentHelper and is created if missing. If
                // creation fails, opening the FileOutputStream throws, and the catch below shows
                // that failure as a short toast.
                File root = IntentHelper.exportDir(activity2);
                if (!root.exists())
                    root.mkdirs();
                File target = new File(root, "diag.txt");
                // The stream is closed in finally, so a failed write still releases the file
                // before the catch reports the error.
                FileOutputStream stream = new FileOutputStream(target);
                try {
                    stream.write(AdbNotifier.diagnosticReport(activity2).getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                Toast.makeText(activity2, "诊断已导出：" + target.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } catch (Throwable failure) {
                Toast.makeText(activity2, "导出失败：" + failure.getMessage(), Toast.LENGTH_SHORT).show();
            }
            return;
        case 3:
            DiagnosticsActivity a2 = this.activity;
            Toast.makeText(a2, "正在上传诊断…", Toast.LENGTH_SHORT).show();
            try {
                // Only the application context is handed to the upload task, so the new thread
                // gets no reference to this activity from this call.
                Context app = a2.getApplicationContext();
                new Thread(new DiagTask(app, 0), "xp-diag-upload").start();
                Toast.makeText(a2, "正在上传诊断日志，请稍等…", Toast.LENGTH_SHORT).show();
            } catch (Throwable failure) {
                Log.w("XpDiag", "start fail", failure);
            }
            return;
        case 4:
            DiagnosticsActivity activity4 = this.activity;
            // A null or whitespace-only log is replaced by a hint that says where to start
            // wireless ADB, so the notice is never blank.
            String history = AdbNotifier.adbBootLog(activity4);
            String message =
                (history == null || history.trim().length() == 0)
                    ? "还没有自举记录，先去「权限管理」点「一键开启无线 ADB」" : history;
            DialogUtils.showNotice(activity4, "无线 ADB 自举日志", message);
            return;
        case 5:
            ArrayList<String> copy;
            NaviSync sink = NaviSync.instance;
            // The copy is taken while holding both the instance lock and the list's own lock.
            // Formatting and the empty check then work on the copy without any lock held.
            synchronized (sink) {
                synchronized (sink.records) {
                    copy = new ArrayList<>(sink.records);
                }
            }
            if (copy.isEmpty()) {
                Toast.makeText(this.activity, "还没有收到导航广播", Toast.LENGTH_SHORT).show();
                return;
            }

            // Each record is followed by a blank line. The title carries the count, so three
            // records give a title ending in "（3 条）".
            StringBuilder not = new StringBuilder();
            for (int i = 0; i < copy.size(); i++)
                not.append(copy.get(i)).append("\n\n");
            DialogUtils.showNotice(this.activity, "导航数据自检（" + copy.size() + " 条）", not.toString());
            return;
        default:
            // Reached for any action outside 0 to 5. It clears the list under the same two locks
            // used for copying.
            NaviSync naviSync = NaviSync.instance;
            synchronized (naviSync) {
                synchronized (naviSync.records) {
                    naviSync.records.clear();
                }
            }
            Toast.makeText(this.activity, "导航记录已清空", Toast.LENGTH_SHORT).show();
            return;
        }
    }
}
