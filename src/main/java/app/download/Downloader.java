/*
 * Installs a downloaded APK in stages, each run by a new instance of this Runnable with a
 * different mode. Mode 0 runs on a worker thread and calls FloatWindowUtils.installApk. It then
 * posts a new instance to the main looper: mode 1 when a message came back, mode 2 when none did.
 * Mode 1 passes that message to the callback. Mode 2 opens the system installer through a content
 * URI, but only for the external update/update.apk file, and reports either a note or a failure
 * text.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.floatwindow.FloatWindowUtils;
import app.labels.ResultCallback;
import app.message.ResultListener;

import java.io.File;

/**
 * 安装已下载的 APK：后台线程先走 PackageInstaller 会话（FloatWindowUtils.installApk，最多等 2 分钟），
 * 结果回主线程交给 ResultCallback；会话装不上时改用系统安装界面，经 UpdateApkProvider 提供文件。
 */
public final class Downloader implements Runnable {
    /** UpdateApkProvider 的 authority（见清单）。 */
    public static final String AUTHORITY = "com.welrerio.launcher.update";

    /**
     * Selects the stage: 0 is the session install on the worker thread, 1 delivers its result, and
     * any other value runs the installer-screen fallback.
     */
    public final int mode;
    public final Context context;
    public final File file;
    public final ResultCallback callback;
    /**
     * Set only on mode-1 instances, where it is the non-null message from installApk. Mode 0 and
     * mode 2 instances carry null.
     */
    public final String result;

    private Downloader(int mode, Context context, File file, ResultCallback callback, String result) {
        this.mode = mode;
        this.context = context;
        this.file = file;
        this.callback = callback;
        this.result = result;
    }

    /**
     * The callback may be null. In that case every stage still runs but nothing is reported.
     */
    public static void install(Context context, File apk, ResultCallback callback) {
        new Thread(new Downloader(0, context, apk, callback, null), "xp-install").start();
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                String msg = null;
                try {
                    msg = FloatWindowUtils.installApk(context, file);
                } catch (Throwable t) {
                    Log.w("XpInstall", "会话安装异常: " + t);
                }
                // Posting to the main looper means the callback and startActivity in the later
                // stages run on the main thread.
                new Handler(Looper.getMainLooper()).post(new Downloader(msg != null ? 1 : 2, context, file, callback, msg));
                return;
            }
            case 1:
                if (callback != null) callback.onResult(result);
                return;
            default: {
                // 会话安装没结果：系统安装界面兜底（只认外置 update/update.apk）
                String note;
                try {
                    // UpdateApkProvider 只提供这一个文件：别的安装包（应用商店下载的）没有系统安装界面可交
                    if (!file.equals(new File(new File(context.getExternalFilesDir(null), "update"), "update.apk"))) throw new java.io.FileNotFoundException(file.getName());
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setDataAndType(Uri.parse("content://" + AUTHORITY + "/" + file.getName()),
                            "application/vnd.android.package-archive");
                    // NEW_TASK lets a non-Activity context start the installer. The read grant
                    // lets the installer open the provider URI.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(it);
                    note = "已打开系统安装界面，请点「安装」";
                } catch (Throwable t) {
                    Log.w("XpInstall", "打开系统安装界面失败: " + t);
                    note = null;
                }
                // Only a ResultListener hears about success. A plain ResultCallback gets nothing
                // when the installer screen opens.
                if (note != null && callback instanceof ResultListener) {
                    ((ResultListener) callback).onMessage(note);
                } else if (note == null && callback != null) {
                    callback.onResult("安装失败：会话安装与系统安装界面都不可用");
                }
            }
        }
    }
}
