/*
 * Runs one of two actions for a ResidueCleaner item in AppStoreActivity: mode 0 launches the
 * installed package through its launcher intent, and any other mode shows a toast saying the item
 * has no download address yet.
 */
package app.launcher;

import android.content.Intent;

import com.welrerio.launcher.AppStoreActivity;

// ====================================================================
// 打开应用 / 无下载地址提示
// ====================================================================
// mode 0：用 getLaunchIntentForPackage 拉起已装应用。
// 其余：提示该应用还没有下载地址。
public final class AppActionRunnable implements Runnable {
    private final AppStoreActivity activity;
    private final ResidueCleaner item;
    private final int mode;
    public AppActionRunnable(AppStoreActivity a, ResidueCleaner i, int mode) { this.activity = a; this.item = i; this.mode = mode; }
    @Override
    public final void run() {
        switch (mode) {
            default: {
activity.toast(item.name + " 还没有下载地址，敬请期待"); return;
            }
            case 0: {
ResidueCleaner item = this.item;
        String pkg = item.packageName;
        try {
            Intent it = activity.getPackageManager().getLaunchIntentForPackage(pkg);
            // getLaunchIntentForPackage returns null when the package has no launcher activity or
            // is not installed, so the user gets a toast instead.
            if (it == null) { activity.toast("没有可打开的界面"); return; }
            // NEW_TASK starts the target app in its own task rather than on the store's back
            // stack.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(it);
        } catch (Throwable t) { activity.toast("打开失败：" + t.getMessage()); }
                return;
            }
        }
    }
}
