/*
 * Provides three switchable features by key, maps each key to a package and a display label, and
 * turns a feature on or off by running an activity-manager shell command through the ADB provider
 * held in AdbHelper. setFeatureEnabled picks a start command (service start or targeted boot
 * broadcast) or a stop command (service stop or force-stop) per key and hands it to
 * runShellCommand. runShellCommand reduces the provider's reply to null for success or an error
 * text. Only when that result is null is the new state written to the "xp_orig" preferences under
 * the feature key.
 */
package app.feature;

import android.content.Context;
import android.util.Log;

import adb.AdbHelper;
import adb.AdbProvider;

/** 原车功能开关:经本机 ADB 启停原车组件 */
public abstract class FeatureToggle {
    /** 可独立开关的功能 key */
    public static final String[] featureKeys = {"cards", "media", "cast"};

    /** 功能 key 对应的原车包名 */
    public static String getFeaturePackage(String f) {
        // Any key other than the three known ones yields null, which isFeatureInstalled treats as
        // not installed and setFeatureEnabled rejects as an unknown feature.
        if ("cards".equals(f)) return "com.rightware.kanzi.c11smartcontrl";
        if ("media".equals(f)) return "com.leapmotor.mediaclient";
        if ("cast".equals(f)) return "com.leapmotor.castscreen";
        return null;
    }

    /** 功能中文名 */
    public static String getFeatureLabel(String f) {
        // An unknown key is returned unchanged as its own label, so callers always get a non-null
        // string for a non-null key.
        if ("cards".equals(f)) return "原车桌面卡片";
        if ("media".equals(f)) return "左侧边缘媒体窗";
        if ("cast".equals(f)) return "右侧边缘副屏同显";
        return f;
    }

    /** 判断目标功能的原车包是否已安装 */
    public static boolean isFeatureInstalled(Context ctx, String f) {
        String pkg = getFeaturePackage(f);
        if (pkg == null) return false;
        try {
            // getApplicationInfo throws when the package is absent; any Throwable here is read as
            // not installed rather than passed on.
            ctx.getPackageManager().getApplicationInfo(pkg, 0);
            return true;
        } catch (Throwable ign) {
            return false;
        }
    }

    /**
     * 切换功能:enable=true 走 startservice / boot 广播拉起(SomeIpService/LaunchReceiver/BootReceiver);
     * enable=false 走 stopservice 停服务 / force-stop 停进程;成功后记入 xp_orig
     * @param targetEnable true=开启(恢复原车) false=关闭
     * @return null=成功;非 null=失败原因
     */
    public static String setFeatureEnabled(Context ctx, String feature, boolean targetEnable) {
        // Rejecting unknown keys first is what lets each final else branch below assume the key is
        // "cast".
        if (getFeaturePackage(feature) == null) return "未知功能";
        AdbProvider p = AdbHelper.provider;
        // With no local ADB connection it returns at once, so no command is sent and the stored
        // state is left as it was.
        if (!p.isAutoBootstrap(ctx)) return "本机 ADB 未连接";
        String err;
        if (targetEnable) {
            String cmd;
            if ("cards".equals(feature)) {
                cmd = "am startservice -n com.rightware.kanzi.c11smartcontrl/.SomeIpService";
            } else if ("media".equals(feature)) {
                cmd = "am broadcast -a com.leapmotor.action.BOOT_COMPLETED -n com.leapmotor.mediaclient/.receiver.LaunchReceiver";
            } else {
                cmd = "am broadcast -a com.leapmotor.action.BOOT_COMPLETED -n com.leapmotor.castscreen/.receiver.BootReceiver";
            }
            err = runShellCommand(ctx, cmd, p);
        } else {
            String cmd;
            if ("cards".equals(feature)) {
                cmd = "am stopservice -n com.rightware.kanzi.c11smartcontrl/.SomeIpService";
            } else if ("media".equals(feature)) {
                cmd = "am stopservice -n com.leapmotor.mediaclient/.service.SlideService";
            } else {
                // Disabling cast stops the whole process rather than one service, unlike the other
                // two keys.
                cmd = "am force-stop com.leapmotor.castscreen";
            }
            err = runShellCommand(ctx, cmd, p);
        }
        // On failure the preference keeps its previous value, so it still reflects the last
        // successful switch.
        if (err != null) {
            Log.w("XpOrig", "切换失败 " + feature + " on=" + targetEnable + " err=" + err);
            return "切换失败：" + err;
        }
        // The per-feature flag is written only after the command succeeded, and apply() writes it
        // asynchronously.
        ctx.getApplicationContext().getSharedPreferences("xp_orig", Context.MODE_PRIVATE).edit().putBoolean(feature, targetEnable).apply();
        Log.i("XpOrig", "切换成功 " + feature + " on=" + targetEnable);
        return null;
    }

    /** 跑一条 shell 命令:返回 null=成功;非 null=失败原因(无输出返回、异常信息,或含 error/exception/not allowed/denied 的输出) */
    public static String runShellCommand(Context ctx, String shellCmd, AdbProvider p) {
        String out;
        try {
            // The command text is passed to the provider and its returned string is treated as the
            // command's output.
            out = p.getStoredValue(ctx, shellCmd);
        } catch (Throwable t) {
            return t.getMessage();
        }
        // A null reply counts as failure, while an empty or blank reply counts as success, because
        // am commands such as stopservice may print nothing.
        if (out == null) return "无返回";
        String trimmed = out.trim();
        if (trimmed.length() == 0) return null;
        // Matching is case-insensitive: an output of "Error: Not found" lowercases to contain
        // "error", so the trimmed original text is returned as the failure reason.
        String lower = trimmed.toLowerCase();
        if (lower.contains("error") || lower.contains("exception") || lower.contains("not allowed") || lower.contains("denied")) {
            return trimmed;
        }
        return null;
    }
}
