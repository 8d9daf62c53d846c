/*
 * Finishes one of two jobs chosen by mode, and owner and payload are cast to the types that mode
 * expects. Mode 0 needs an AppStoreActivity and a File. Every other mode needs a Context and a
 * package-name string, and a wrong type throws ClassCastException.
 */
package app.launcher;

import android.content.Context;

import java.io.File;

import adb.AdbHelper;
import com.welrerio.launcher.AppStoreActivity;

/**
 * mode 0（主线程）：APK 下载校验完成，交给安装；mode 1（后台线程）：投屏槽位清空后，
 * 经本机 ADB 停掉原来投上去的应用。
 */
public final class SteadyPlaybackCallback implements Runnable {
    private final Object owner;
    private final Object payload;
    private final int mode;

    public SteadyPlaybackCallback(Object owner, Object payload, int mode) {
        this.owner = owner;
        this.payload = payload;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            AppStoreActivity activity = (AppStoreActivity) owner;
            File apk = (File) payload;
            // The installing flag is cleared and the list re-rendered before InstallRunnable runs
            // synchronously on this same thread.
            activity.installing = false;
            activity.statusView.setText("下载完成：" + apk.getName());
            activity.render();
            new InstallRunnable(activity, false, null, new SpeakCallback(apk)).run();
            return;
        }
        String pkg = (String) payload;
        try {
            // The output is null when ADB is not connected, and the log text notes that case. A
            // missing provider or any other failure ends up in the catch and is logged.
            String out = AdbHelper.provider.getStoredValue((Context) owner, "am force-stop " + pkg);
            LogUtil.appendAndLog(new StringBuilder("投屏槽位已清空，停止 "), pkg + (out == null ? "（ADB 未连接）" : ""), "XpProj");
        } catch (Throwable t) {
            LogUtil.logError("停止投屏应用失败: ", t, "XpProj");
        }
    }
}
