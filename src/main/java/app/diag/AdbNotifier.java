/*
 * Turns ADB bootstrap progress and app diagnostics into text. Status messages are timestamped into
 * a boot log under the class lock and then shown as a toast. Log files are read back only as
 * bounded byte slices decoded as UTF-8, and the report builders append these after package,
 * device, permission, setting and ADB state. One ordered list of candidate directories decides
 * both how the work log location is described and where it is found.
 */
package app.diag;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import adb.AdbHelper;
import adb.AdbProvider;
import app.adbwifi.DeviceSettings;
import app.ixrivia.IxriViaManager;
import app.launcher.IntentHelper;
import app.launcher.ThemeColors;
import app.license.OnlineLicense;
import app.pritavo.KeyHelper;
import app.toast.CarCheck;
import app.voice.ApiClient;
import com.welrerio.launcher.PermissionCenterActivity;
import com.welrerio.launcher.license.LicenseManager;
import com.welrerio.launcher.system.KeyControlService;
import com.welrerio.launcher.xiaoxiao.DoubaoA11y;
import island.IslandPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 无线 ADB 自举的状态提示与自举日志（files/adb_boot_log.txt），会话文件与日志文件的读取，
 * 诊断报告文字和上传地址。
 */
public final class AdbNotifier {
    public static final String BOOT_LOG = "adb_boot_log.txt";
    /** 工作日志的文件名；写进 logDirs 里第一个能写的目录。 */
    public static final String WORK_LOG = "xp_worklog.txt";
    /** 上一次会话文件（session_start.txt）的内容，XpApp 启动时填。 */
    public static volatile String lastSession = "";

    private AdbNotifier() {}

    /** 自举进度：记进自举日志，并在主线程弹一句提示。 */
    public static void notifyStatus(Context ctx, String message) {
        Log.i("XpAdbWifi", message);
        if (ctx == null) return;
        // Falls back to the given context when it has no application context, so the files
        // directory still resolves.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        String stamp = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        // Locking on the class keeps concurrent status calls from interleaving their writes to the
        // same file.
        synchronized (AdbNotifier.class) {
            File f = new File(app.getFilesDir(), BOOT_LOG);
            try {
                // 超过 64 KB 从头再记
                FileOutputStream out = new FileOutputStream(f, f.length() < 64 * 1024);
                try {
                    out.write((stamp + " " + message + "\n").getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (Throwable t) {
                Log.w("XpAdbWifi", "自举日志写入失败: " + t);
            }
        }
        // The toast is shown even when the file write failed, because the catch only logs the
        // error.
        IxriViaManager.showToast(app, message);
    }

    /** 自举日志的最近部分；没有记录时返回空串。 */
    public static String adbBootLog(Activity activity) {
        return readTail(new File(activity.getFilesDir(), BOOT_LOG), 6000);
    }

    /** 文件开头最多 max 个字符；读不到返回空串。 */
    public static String readText(File f, int max) {
        // Reads max * 4 bytes because one UTF-16 char never needs more than four UTF-8 bytes, then
        // cuts the result to max chars. For example, max 100 reads up to 400 bytes.
        String s = readBytes(f, 0, max * 4L);
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** 文件结尾最多 max 个字符；读不到返回空串。 */
    public static String readTail(File f, int max) {
        long len = f == null ? 0 : f.length();
        // The start offset is clamped at 0, so a file shorter than max * 4 bytes is read whole.
        // For example, len 10000 with max 1000 starts reading at byte 6000. A null file gives len
        // 0.
        String s = readBytes(f, Math.max(0, len - max * 4L), max * 4L);
        return s.length() > max ? s.substring(s.length() - max) : s;
    }

    private static String readBytes(File f, long from, long count) {
        if (f == null || !f.isFile()) return "";
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // The count is limited to the bytes left after from. A from at or past the end gives n
            // <= 0 and an empty string.
            int n = (int) Math.min(count, raf.length() - from);
            if (n <= 0) return "";
            byte[] buf = new byte[n];
            raf.seek(from);
            raf.readFully(buf);
            String s = new String(buf, StandardCharsets.UTF_8);
            // 从中间截开时丢掉半个字符
            return from > 0 && s.length() > 0 && s.charAt(0) == '\uFFFD' ? s.substring(1) : s;
        } catch (Throwable t) {
            // Any I/O failure reads as an empty string, the same result as a missing file.
            return "";
        }
    }

    /** 上传诊断的地址：偏好 xp_diag/diag_url，默认 192.168.1.100:8080/diag。 */
    public static String getUploadUrl(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("xp_diag", Context.MODE_PRIVATE)
                .getString("diag_url", "http://192.168.1.100:8080/diag");
    }

    /** 上传用的诊断报告：版本、机型、本机 ADB 状态、上次会话、最近运行日志。 */
    public static String buildReport(Context ctx) {
        StringBuilder sb = new StringBuilder();
        // Stays "?" when the package lookup throws, so the report is still built.
        String version = "?";
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pi.versionName + " (" + pi.getLongVersionCode() + ")";
        } catch (Throwable ignored) {
        }
        sb.append("时间：").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())).append('\n');
        sb.append("版本：").append(version).append('\n');
        sb.append("机型：").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("  Android ").append(Build.VERSION.RELEASE).append('\n');
        sb.append("设备码：").append(OnlineLicense.getDeviceCode(ctx)).append('\n');
        sb.append("授权状态：").append(LicenseManager.getStatusText(ctx)).append('\n');
        // 权限中心那几项，说法同权限页
        sb.append("权限：晓晓无障碍 ").append(ApiClient.isComponentEnabled(ctx, DoubaoA11y.class) ? "已启用" : "未启用")
                .append("  方控无障碍 ").append(ApiClient.isComponentEnabled(ctx, KeyControlService.class) ? "已启用" : "未启用")
                .append("  通知读取 ").append(PermissionCenterActivity.hasNotif(ctx) ? "已开启" : "未开启")
                .append("  悬浮窗 ").append(Settings.canDrawOverlays(ctx) ? "已允许" : "未允许")
                .append("  定位 ").append(PermissionCenterActivity.hasLocation(ctx) ? "已允许" : "未允许").append('\n');
        // themeMode 0 reports follow-system without consulting isDark. Any other mode reports dark
        // or light from isDark.
        sb.append("关键配置：深浅色 ").append(ThemeColors.themeMode == 0 ? "跟随系统" : ThemeColors.isDark() ? "深色" : "浅色")
                .append("  DOCK ").append(DeviceSettings.isDockHidden(ctx) ? "隐藏" : "显示")
                .append("  灵动岛 ").append(IslandPrefs.getPrefs(ctx).getBoolean("enabled", true) ? "开" : "关")
                .append("  XP空间 ").append(CarCheck.isEnabled(ctx) ? "开" : "关")
                .append("  方控接管 ").append(KeyHelper.getPrefs(ctx).getBoolean("enabled", true) ? "开" : "关").append('\n');
        AdbProvider p = AdbHelper.provider;
        boolean connected = false;
        // If isConnected throws, the report shows not connected instead of failing.
        try {
            connected = p != null && p.isConnected(ctx);
        } catch (Throwable ignored) {
        }
        sb.append("本机 ADB：").append(connected ? "已连接" : "未连接")
                .append("  自举：").append(AdbHelper.isAutoBootstrapEnabled(ctx) ? "开" : "关").append('\n');
        sb.append("上次会话：").append(lastSession == null || lastSession.isEmpty() ? "无" : lastSession).append('\n');
        sb.append("--- 最近运行日志 ---\n").append(readTail(new File(ctx.getFilesDir(), ErrorLogger.APP_LOG), 12000));
        return sb.toString();
    }

    /** 导出到 diag.txt 的报告：上传报告，再加自举日志和崩溃记录。 */
    public static String diagnosticReport(Activity activity) {
        // Builds the upload report first, then appends the last 6000 characters of the boot log
        // and the last 8000 of the crash log.
        return buildReport(activity)
                + "\n--- 无线 ADB 自举日志 ---\n" + adbBootLog(activity)
                + "\n--- 崩溃记录 ---\n" + readTail(new File(activity.getFilesDir(), ErrorLogger.CRASH_LOG), 8000);
    }

    /** 工作日志依次尝试的目录：Download、应用外部目录、应用内部目录。 */
    public static File[] logDirs(Context ctx) {
        File ext = null;
        try {
            // If getExternalFilesDir throws, ext stays null, and the loops that use this array
            // skip null entries.
            ext = ctx.getExternalFilesDir(null);
        } catch (Throwable ignored) {
        }
        // Both describeLogDir and findLogFile walk this array. Its first two entries may be null
        // and are skipped there.
        return new File[]{IntentHelper.exportDir(ctx), ext, ctx.getFilesDir()};
    }

    public static String describeLogDir(Context ctx) {
        StringBuilder sb = new StringBuilder();
        // Only non-null directories are numbered, so with no external dir the list reads 1 and 2.
        int i = 1;
        for (File d : logDirs(ctx)) {
            if (d == null) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(i++).append(". ").append(new File(d, WORK_LOG).getAbsolutePath());
        }
        return sb.toString();
    }

    /** 已生成的工作日志，按 logDirs 的顺序找第一个；都没有返回 null。 */
    public static File findLogFile(Context ctx) {
        for (File d : logDirs(ctx)) {
            if (d == null) continue;
            File f = new File(d, WORK_LOG);
            // isFile also rejects a directory that has the log's name, so the search moves on to
            // the next directory.
            if (f.isFile()) return f;
        }
        return null;
    }
}
