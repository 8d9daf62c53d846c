/*
 * Checks a JSON version manifest and starts a background download when it lists a newer
 * versionCode than the installed one. checkForUpdates claims the checking flag, stamps schedule[0]
 * and runs ColdStartTask on a new thread; checkUpdate fetches and compares the manifest, then
 * claims downloading and hands the manifest URL base, size and SHA-256 to DownloadTask on another
 * thread. download, computeSha256 and copyFile are the file steps, and appendLog keeps a small log
 * file in filesDir. The four AtomicBoolean flags and schedule are static state shared by all
 * threads; checking and downloading are set here but cleared outside this class.
 */
package app.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import app.launcher.LogUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 自动更新：读服务端版本清单 xp_version.json（versionCode / versionName / url / sizeBytes / sha256），
 * 比本机 versionCode 新就后台下载（DownloadTask 校验大小与 SHA-256 后交给安装器）。
 * 网络就绪广播与启动时各查一次，自动检查间隔由 schedule 控制；静默自动更新开关在 xp_update。
 */
public final class AutoUpdater {
    /** 版本清单地址，可由 xp_update 的 url 设置覆盖。 */
    public static final String VERSION_URL = "https://download.launcher.example/d/misc/ota/xp_version.json";

    /** [0] 上次自动检查的墙钟时间，[1] 两次自动检查的最短间隔（毫秒）。 */
    public static final long[] schedule = {0L, 30L * 60L * 1000L};
    public static BroadcastReceiver connectivityReceiver;
    /**
     * checking admits one check at a time; shouldAutoCheck also refuses while either checking or
     * downloading is set.
     */
    public static final AtomicBoolean checking = new AtomicBoolean(false);
    public static final AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Set when a download starts and cleared by reportFailure.
     */
    public static final AtomicBoolean installing = new AtomicBoolean(false);
    public static final AtomicBoolean retryScheduled = new AtomicBoolean(false);

    private AutoUpdater() {}

    public static void setAutoUpdate(Context context, boolean on) {
        // The "auto" flag is read by shouldAutoCheck and by silent checks in checkUpdate.
        context.getSharedPreferences("xp_update", Context.MODE_PRIVATE).edit().putBoolean("auto", on).apply();
    }

    /** 开关开着、没有检查或下载在跑、且距上次自动检查超过间隔时才查。 */
    public static boolean shouldAutoCheck(Context context) {
        if (!context.getSharedPreferences("xp_update", Context.MODE_PRIVATE).getBoolean("auto", false)) return false;
        if (checking.get() || downloading.get()) return false;
        // schedule[0] starts at 0, so the first check always passes; 20 minutes after a check,
        // 1,200,000 < 1,800,000 ms, so the answer is false.
        return System.currentTimeMillis() - schedule[0] >= schedule[1];
    }

    /** 在后台线程做一次静默检查（同一时间只跑一个）；retry 时首查失败 15 s 后补查一次。 */
    public static void checkForUpdates(Context context, boolean retry) {
        // A second caller returns at once while a check is running.
        if (!checking.compareAndSet(false, true)) return;
        // The stamp is set when the check starts, not when it succeeds, so a failed check also
        // waits out the interval.
        schedule[0] = System.currentTimeMillis();
        // The application context is used because the thread can outlive the caller.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new ColdStartTask(0, app, retry), "xp-ota-check").start();
    }

    /**
     * 读版本清单并决定是否下载，返回给人看的结果；失败的结果含「检查失败」。必须在后台线程调用。
     * silent：自动检查（下载完成不弹提示）；非 silent 为手动检查。
     */
    public static String checkUpdate(Context context, boolean silent) {
        String url = context.getSharedPreferences("xp_update", Context.MODE_PRIVATE).getString("url", VERSION_URL);
        JSONObject v;
        try {
            // Any network, HTTP or JSON error ends here and returns "检查失败：" with the message.
            v = new JSONObject(new String(fetch(url), StandardCharsets.UTF_8));
        } catch (Throwable t) {
            appendLog(context, "版本检查失败: " + t);
            return "检查失败：" + t.getMessage();
        }
        // A manifest without versionCode reads as 0, which never beats an installed code of 0 or
        // more, so it is reported as up to date.
        int remote = v.optInt("versionCode", 0);
        String name = v.optString("versionName", String.valueOf(remote));
        int local = getInstalledVersionCode(context);
        appendLog(context, "版本检查 本机=" + local + " 服务端=" + remote + " (" + name + ")");
        if (remote <= local) {
            return "已是最新版本（" + local + "）";
        }
        // A silent check with auto-update off only notifies the user and does not download.
        if (silent && !context.getSharedPreferences("xp_update", Context.MODE_PRIVATE).getBoolean("auto", false)) {
            notifyUser(context, "发现新版本 v" + name + "，可在设置里手动更新");
            return "发现新版本 v" + name + "（未开启自动更新）";
        }
        String apkUrl = v.optString("url", "");
        if (apkUrl.isEmpty()) {
            return "检查失败：清单缺 url";
        }
        // Only one download at a time; a second check that finds a newer version returns here.
        if (!downloading.compareAndSet(false, true)) {
            return "正在下载更新，请稍候";
        }
        installing.set(true);
        // The manifest URL up to its last '/': "a/b/v.json" gives "a/b".
        String base = url.substring(0, url.lastIndexOf('/'));
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Missing sizeBytes passes 0 and a missing sha256 passes "".
        new Thread(new DownloadTask(context, base, apkUrl, name, remote, v.optLong("sizeBytes", 0L),
                "update.apk", v.optString("sha256", "").trim(), silent, app), "xp-ota-download").start();
        return "发现新版本 v" + name + "，开始下载";
    }

    /** 下载到 dir/fileName；expected > 0 时超出即中止。失败返回 null 并删掉残留。 */
    public static File download(Context context, File dir, String fileName, String url, long expected) {
        File out = new File(dir, fileName);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // 10 s to connect and 30 s per read; a timeout throws and lands in the catch below.
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            int code = c.getResponseCode();
            if (code != 200) {
                appendLog(context, "下载失败 HTTP " + code + ": " + url);
                return null;
            }
            long total = 0;
            try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // With expected 1000, a first chunk of 1024 bytes throws before anything is
                    // written; expected 0 or less means no limit.
                    if (expected > 0 && total > expected) {
                        throw new java.io.IOException("下载超出清单大小 " + expected);
                    }
                    os.write(buf, 0, n);
                }
            }
            appendLog(context, "下载完成 " + total + " 字节");
            return out;
        } catch (Throwable t) {
            appendLog(context, "下载异常: " + t);
            // Any failure, including the size overrun, deletes the partial file.
            out.delete();
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** 文件的 SHA-256（小写十六进制）；读不了返回空串。 */
    public static String computeSha256(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // b & 255 makes each byte unsigned before formatting; 32 digest bytes give 64 hex
            // characters.
            for (byte b : md.digest()) sb.append(String.format(Locale.US, "%02x", b & 255));
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    public static boolean copyFile(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream os = new FileOutputStream(to)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            // Success is judged only by equal lengths after the copy.
            return to.length() == from.length();
        } catch (Throwable t) {
            LogUtil.logError("复制更新包失败: ", t, "XpUpdate");
            // A partial copy is removed.
            to.delete();
            return false;
        }
    }

    /** 记一行到 filesDir/update_log/update.log（超过 64 KB 重写）并打日志。 */
    public static void appendLog(Context context, String line) {
        Log.i("XpUpdate", line);
        try {
            File dir = new File(context.getFilesDir(), "update_log");
            if (!dir.isDirectory()) dir.mkdirs();
            File f = new File(dir, "update.log");
            // Below 64 KiB the line is appended; otherwise FileWriter opens without append,
            // truncating the log so it restarts with this line.
            boolean append = f.length() < 64 * 1024;
            try (FileWriter w = new FileWriter(f, append)) {
                // Every error is swallowed, so a logging failure never interrupts a check or a
                // download.
                w.write(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date()) + " " + line + "\n");
            }
        } catch (Throwable ignored) {
        }
    }

    public static void reportFailure(Context context, String msg) {
        appendLog(context, msg);
        // installing is cleared before the user is told.
        installing.set(false);
        notifyUser(context, msg);
    }

    /** 主线程弹提示（任何线程可调）。 */
    public static void notifyUser(final Context context, final String msg) {
        Log.i("XpUpdate", "提示: " + msg);
        // Toast needs the main looper; posting through a new Handler makes this callable from the
        // download threads.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
    }

    public static int getInstalledVersionCode(Context context) {
        try {
            // Any failure reads as 0, so every manifest with a positive code then looks newer.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** 安装成功（或自检确认本机已到目标版本）：记下版本。 */
    public static void onUpdateInstalled(Context context, int version) {
        context.getSharedPreferences("xp_update", Context.MODE_PRIVATE).edit().putInt("installed_version", version)
                .putLong("installed_at", System.currentTimeMillis()).apply();
        appendLog(context, "已更新到 versionCode=" + version);
    }

    public static void openAppSettings(Context context) {
        try {
            Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK is required when the context is not an activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        } catch (Throwable t) {
            LogUtil.logError("打开应用详情失败: ", t, "XpUpdate");
        }
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            // Asks caches between here and the server for a fresh copy of the manifest.
            c.setRequestProperty("Cache-Control", "no-cache");
            int code = c.getResponseCode();
            // Non-200 becomes an exception, which checkUpdate reports as a failed check.
            if (code != 200) throw new java.io.IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole body is read into memory with no size limit.
                in.transferTo(out);
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }
}
