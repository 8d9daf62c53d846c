/*
 * Tracks whether self-granting has succeeded, so repeated poll calls stop calling
 * AmStackParser.grantPermissions once it returns true, until invalidate clears the flag. It also
 * writes policy_control back through the local ADB provider.
 */
package adb.provider;

import android.content.Context;
import android.util.Log;

import adb.AdbHelper;
import adb.AdbProvider;

/**
 * 开机后的自授权守望（线程 xp-grant 前 5 分钟反复 poll）：权限没齐就经本机 ADB 补，
 * 补齐后不再动；invalidate 让下一次 poll 重新检查。另管分屏沉浸设置 policy_control 的还原。
 */
public final class AppWindowIndex {
    /** 自授权已齐。 */
    static volatile boolean granted;

    private AppWindowIndex() {}

    public static void invalidate() {
        granted = false;
    }

    public static void poll(Context context) {
        if (granted) return;
        // A false result leaves granted false, so the next poll tries again.
        granted = AmStackParser.grantPermissions(context);
        if (granted) Log.i("XpBoot", "自授权守望：权限已齐");
    }

    /** 经本机 ADB 把 policy_control 写回分屏前的值；写不成时抛出，调用方留着备份下次再试。 */
    public static void restore(Context context, String policyControl) {
        AdbProvider p = AdbHelper.provider;
        // With no provider, or with auto bootstrap off, out stays null and the method throws below
        // instead of logging.
        String out = p == null || !p.isAutoBootstrap(context) ? null
                : p.getStoredValue(context, "settings put global policy_control '" + policyControl + "'");
        if (out == null) throw new IllegalStateException("本机 ADB 未连接，policy_control 暂不还原");
        Log.i("XpSplitBars", "policy_control 还原为 " + policyControl + " → " + AmStackParser.summarize(out));
    }
}
