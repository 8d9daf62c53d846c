/*
 * With replace set, starts a fresh download of the ResidueCleaner's url, name and sha256.
 * Otherwise installs the APK already held by the SpeakCallback through Downloader.install, with
 * SplitHandlers mode 1 as its handler.
 */
package app.launcher;

import com.welrerio.launcher.AppStoreActivity;

import app.download.Downloader;

import java.io.File;

public final class InstallRunnable implements Runnable {
    private final AppStoreActivity activity;
    private final boolean replace;
    private final ResidueCleaner task;
    private final SpeakCallback apkInfo;
    public InstallRunnable(AppStoreActivity a, boolean r, ResidueCleaner t, SpeakCallback k) {
        this.activity = a;
        this.replace = r;
        this.task = t;
        this.apkInfo = k;
    }
    @Override
public final void run() {
// apkInfo is read only when replace is false, so it may be null for a replace, but it must not be
// null for an install.
ResidueCleaner t = this.task; AppStoreActivity activity = this.activity; boolean replace = this.replace; SpeakCallback apkInfo = this.apkInfo;
        if (replace) {
            activity.startDownload(t.url, t.name, t.sha256);
            return;
        }
        // 安装已下载的 APK；同一时间只允许一个任务。
        File src = apkInfo.file;
        // installing acts as a one-at-a-time guard; it is set here before the install starts and
        // cleared by StatusUpdateRunnable in every mode.
        if (activity.installing) { activity.toast("已有任务在进行"); return; }
        activity.installing = true;
        activity.statusView.setText("正在安装 " + src.getName() + "…");
        Downloader.install(activity, src, new SplitHandlers(activity, 1));
    }
}
