/*
 * A Runnable built from a target object and a kind, which the caller posts or starts on whichever
 * thread suits the step. run casts target to the type the kind implies and performs one step. The
 * caller must pair them correctly, because a mismatched target throws ClassCastException. Any kind
 * without its own case, not only 18, falls through to the freeform notification.
 */
package app.launcher;

import android.util.Log;

import ambient.AmbientSync;
import app.diag.AdbNotifier;
import app.freeform.FreeformSessions;
import app.split.BackgroundTask2;

import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.WorkLogActivity;
import com.welrerio.launcher.XiaoxiaoSettingsActivity;

import perf.CardHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

/**
 * 延后或换线程执行的一步，kind 决定 target 的类型与要做的事：
 * 1 WorkLogActivity 采集工作日志（后台线程），2 XiaoxiaoSettingsActivity 刷新状态，
 * 4 ThemedActivity 主题变了（在前台就原地刷新，否则等 onResume 对版本号），
 * 5 桌面启动 8 s 后恢复上次的播放（WeakReference<LauncherActivity>），
 * 6 行车安全项确认后真正打开（TaskSwitchListener），7 选应用对话框“返回”（UiTask → 任务编辑器），
 * 10 氛围灯同步的节拍（AmbientSync），11 功能策略变了，卡片带重建（CardHost），
 * 18 自由窗口挪完位置后刷新多窗台页（SplitTask）。
 */
public final class PolicyTask implements Runnable {
    public final Object target;
    public final int kind;

    public PolicyTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                collectWorkLog((WorkLogActivity) target);
                return;
            case 2:
                ((XiaoxiaoSettingsActivity) target).refresh();
                return;
            case 4: {
                ThemedActivity page = (ThemedActivity) target;
                // Skipped when the page is paused or finishing, so no views are touched while the
                // page is off screen.
                if (page.mResumed && !page.isFinishing()) page.refreshTheme();
                return;
            }
            case 5: {
                // A weak reference keeps the delayed post from holding the launcher. A cleared
                // reference or a finishing activity cancels the resume.
                LauncherActivity a = ((WeakReference<LauncherActivity>) target).get();
                if (a == null || a.isFinishing()) return;
                // Runs on a new named thread with the application context, so the background work
                // holds no reference to the activity.
                new Thread(new BackgroundTask2(a.getApplicationContext(), 27), "xp-resume-boot").start();
                return;
            }
            case 6: {
                TaskSwitchListener l = (TaskSwitchListener) target;
                // The flag is raised only while setChecked runs, marking that check change as
                // programmatic. execManual then runs with the confirmed argument set to true.
                l.activity.mManualSyncing = true;
                l.toggle.setChecked(true);
                l.activity.mManualSyncing = false;
                l.activity.execManual(l.index, l.toggle, true);
                return;
            }
            case 7:
                ((TaskUiRunnable) ((UiTask) target).target).activity.backToEditor();
                return;
            case 10:
                AmbientSync.tick((AmbientSync) target);
                return;
            case 11: {
                CardHost host = (CardHost) target;
                if (!host.activity.isFinishing()) host.reload();
                return;
            }
            default:
                // The windows have their new bounds (SplitTask); the multi-window page redraws.
                FreeformSessions.notifyChanged();
                return;
        }
    }

    /**
     * 工作日志：诊断报告加最近的 logcat，写到 AdbNotifier.logDirs 里第一个写得进去的目录，
     * 然后在界面上显示（最多 6000 字）。
     */
    private static void collectWorkLog(final WorkLogActivity page) {
        StringBuilder sb = new StringBuilder(AdbNotifier.diagnosticReport(page));
        sb.append("\n--- logcat ---\n");
        try {
            // -d dumps the log and exits, and -t 2000 limits it to the last 2000 lines, so
            // readLine reaches the end instead of blocking.
            Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "2000"});
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
            br.close();
        } catch (Throwable t) {
            // A failure is appended to the report instead of aborting, so the diagnostic part is
            // still saved and shown.
            sb.append("（读不到 logcat：").append(t).append("）\n");
        }
        File written = null;
        // Directories are tried in order. The first successful write stops the loop; a failing
        // directory is logged and skipped.
        for (File dir : AdbNotifier.logDirs(page)) {
            if (dir == null) continue;
            try {
                dir.mkdirs();
                File f = new File(dir, AdbNotifier.WORK_LOG);
                // Append is false, so any earlier log file is overwritten.
                FileOutputStream out = new FileOutputStream(f, false);
                try {
                    out.write(sb.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                written = f;
                break;
            } catch (Throwable t) {
                Log.w("XpWorkLog", "写不进 " + dir + ": " + t);
            }
        }
        final File file = written;
        // When a file was written, the text is read back from it, capped at 6000. When none was
        // written, the full in-memory text is shown without a cap.
        final String text = file != null ? AdbNotifier.readText(file, 6000) : sb.toString();
        // Collection runs off the UI thread, so logFile and the view are set by posting to it.
        page.runOnUiThread(new Runnable() {
            @Override public void run() {
                page.logFile = file;
                page.logView.setText(text);
            }
        });
    }
}
