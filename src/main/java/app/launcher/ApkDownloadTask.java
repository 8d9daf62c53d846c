/*
 * Downloads a URL into a timestamped APK file under the cache's appstore folder, feeding every
 * byte to a SHA-256 digest as it is written. The work is blocking network I/O, so run() must be
 * called off the main thread, and each result is posted back with runOnUiThread. Progress goes to
 * AppStoreCallback at most every 400 ms. On success the file is handed to SteadyPlaybackCallback.
 * Any failure, including a hash mismatch, closes the streams, deletes the file, logs and posts the
 * message through StatusUpdateRunnable mode 2.
 */
package app.launcher;

import android.os.SystemClock;
import android.util.Log;

import com.welrerio.launcher.AppStoreActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

// 下载 APK 到 cache/appstore/xp_store_<时间戳>.apk，期望的 sha256 非空时校验，成功后交给 UI 线程处理。
public final class ApkDownloadTask implements Runnable {
    private final AppStoreActivity activity;
    private final String url;
    private final String title;
    /**
     * A null or blank value skips verification entirely.
     */
    private final String expectedSha256;
    public ApkDownloadTask(AppStoreActivity a, String url, String title, String sha) {
        this.activity = a; this.url = url; this.title = title; this.expectedSha256 = sha;
    }
    @Override
    public final void run() {
String u = url; String t = title;
        File dir = new File(activity.getCacheDir(), "appstore");
        if (!dir.isDirectory()) dir.mkdirs();
        // The millisecond timestamp keeps each download in its own file, so a new download does
        // not reuse an earlier one.
        File out = new File(dir, "xp_store_" + System.currentTimeMillis() + ".apk");
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            conn = (HttpURLConnection) new URL(u).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "WelrerioLauncher/4.2");
            int code = conn.getResponseCode();
            // Any status other than 200, including 206 or 204, is turned into an exception and
            // handled by the catch block below.
            if (code != 200) throw new IOException("HTTP " + code);
            long total = conn.getContentLength(); // 服务器未给出长度时为 -1
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            in = conn.getInputStream();
            fos = new FileOutputStream(out);
            byte[] buf = new byte[65536];
            long done = 0L; int n; long lastPush = 0L;
            // Each chunk is written and hashed in the same order, so the digest covers exactly the
            // bytes on disk.
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
                md.update(buf, 0, n);
                done += n;
                long now = SystemClock.uptimeMillis();
                // lastPush starts at 0 while uptime is far larger, so the first chunk always
                // posts; after a push at time T, the next post comes with the first chunk read
                // after T plus 400 ms.
                if (now - lastPush > 400L) { // 节流 UI 更新：400ms 一次
                    lastPush = now;
                    // tt is -1 when the length is unknown, and AppStoreCallback receives it
                    // unchanged.
                    final long dd = done, tt = total;
                    activity.runOnUiThread(new AppStoreCallback(activity, t, tt, dd));
                }
            }
            // Closing and nulling the streams before the hash check leaves the file complete on
            // disk, and it stops the catch block from closing them a second time if the check
            // throws.
            in.close(); in = null;
            fos.close(); fos = null;
            conn.disconnect(); conn = null;
            // 期望的 sha256 非空时校验。
            String expected = expectedSha256;
            if (expected != null && expected.trim().length() > 0) {
                StringBuilder hex = new StringBuilder();
                // Each byte becomes two lowercase hex digits, for example -1 masked to 255 gives
                // "ff"; the compare below ignores case and trims the expected value.
                for (byte b : md.digest()) hex.append(String.format(Locale.US, "%02x", b & 0xff));
                if (!hex.toString().equalsIgnoreCase(expected.trim())) {
                    throw new IOException("sha256 校验失败");
                }
            }
            activity.runOnUiThread(new SteadyPlaybackCallback(activity, out, 0));
        } catch (Throwable e) {
            try { if (fos != null) fos.close(); } catch (Throwable ig) {}
            try { if (in != null) in.close(); } catch (Throwable ig) {}
            try { if (conn != null) conn.disconnect(); } catch (Throwable ig) {}
            // A partial or mismatched file is deleted, so a failed download leaves no file behind
            // in the cache.
            if (out.exists()) out.delete();
            // An exception without a message shows its simple class name after the prefix.
            String msg = "下载失败：" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            Log.w("XpAppStore", msg);
            activity.runOnUiThread(new StatusUpdateRunnable(activity, msg, 2));
        }
    }
}
