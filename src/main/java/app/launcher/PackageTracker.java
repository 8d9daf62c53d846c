/*
 * Static, process-wide state for one pending uninstall, shared between the page that started it
 * and the removal receiver. Each field holds a single value, so only one uninstall is tracked at a
 * time.
 */
package app.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welrerio.launcher.AllAppsActivity;

/**
 * 正在等系统卸载界面确认的应用：发起卸载的页面、包名和名字，以及只注册一次的包移除监听。
 * 收到移除广播（或 3 分钟超时）后清掉。
 */
public final class PackageTracker {
    public static Activity activity;
    public static String pendingPackage;
    public static String pendingLabel;
    public static BroadcastReceiver receiver;
    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private PackageTracker() {}

    /** 卸载完成：刷新全部应用列表，再清掉等待状态。 */
    public static void onUninstalled(Activity host) {
        // Only an AllAppsActivity that is not finishing reloads its list; any other host just
        // resets.
        if (host instanceof AllAppsActivity && !host.isFinishing()) ((AllAppsActivity) host).refreshApps();
        reset(host);
    }

    /** 注销包移除监听并清掉等待的应用。 */
    public static void reset(Activity host) {
        if (receiver != null && host != null) {
            try {
                // Unregistering a receiver that is not registered on this host throws. The catch
                // logs it, so the fields below are still cleared.
                host.unregisterReceiver(receiver);
            } catch (Throwable t) {
                Log.w("XpUninstall", "注销卸载监听失败: " + t);
            }
        }
        receiver = null;
        pendingPackage = null;
        pendingLabel = null;
        activity = null;
    }
}
