/*
 * Process-wide singleton that holds the ADB-enabled flag toggled by the projection page.
 */
package core;

import android.content.Context;

import adb.AdbHelper;

/** 投影设置页用的投影状态：本机 ADB 通道是否启用（断开按钮关掉，检测环境重新打开）。 */
public final class ProjectionManager {
    private static ProjectionManager instance;

    /**
     * The field is volatile so that writes from UI handlers are visible to other threads.
     */
    public volatile boolean adbEnabled;

    private ProjectionManager() {
        // The flag starts true only if an ADB provider exists when the singleton is first created.
        this.adbEnabled = AdbHelper.provider != null;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ProjectionManager getInstance(Context ctx) {
        if (instance == null) instance = new ProjectionManager();
        return instance;
    }
}
