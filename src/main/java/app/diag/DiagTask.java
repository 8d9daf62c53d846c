/*
 * Runs one background job chosen by the kind passed to the constructor. The jobs are: uploading a
 * diagnostic report, reading saved timings back into LinkTimings, reattaching display overlays,
 * showing the passenger lyric overlay, turning off disabled original features after boot,
 * refreshing the dash mask, or, for any other kind, retrying screen projection. The cases share
 * only the stored context. Kind 0 and the default post follow-up work to the main thread. Kind 4
 * and the default sleep, so they hold their thread for up to about a minute.
 */
package app.diag;

import android.content.Context;
import android.util.Log;

import adb.AdbHelper;
import adb.AdbProvider;
import app.feature.FeatureToggle;
import app.ixrivia.IxriViaManager;
import app.floatwindow.MultiTaskRunnable;
import app.labels.AppManager;
import app.labels.DashMask;
import app.launcher.LogUtil;
import app.split.WindowActionTask;
import model.PassengerLyricOverlay;

/**
 * 按 kind 在后台执行的任务：诊断上传、耗时读回、遮罩与投屏恢复等。
 */
public final class DiagTask implements Runnable {
    public final Context context;
    /**
     * Selects the branch of run(). Values 0 to 5 have their own case, and every other value runs
     * the projection restore.
     */
    public final int kind;
    public DiagTask(Context context, int i) {
        this.kind = i;
        this.context = context;
    }
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // 上传诊断报告，结果回主线程提示
                Context context = this.context;
                String str;
                try {
                    // The report is built and the endpoint looked up before connecting. A failure
                    // in either reaches the same catch and becomes the failure message.
                    String core = AdbNotifier.buildReport(context);
                    String endpoint = AdbNotifier.getUploadUrl(context);
                    Log.i("XpDiag", "upload to " + endpoint + " bytes=" + core.length());
                    java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(endpoint).openConnection();
                    try {
                        http.setRequestMethod("POST");
                        // Connecting is limited to 8 s and reading to 15 s, which bounds how long
                        // an unreachable endpoint can hold this thread.
                        http.setConnectTimeout(8000);
                        http.setReadTimeout(15000);
                        http.setDoOutput(true);
                        http.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        java.io.OutputStream os = http.getOutputStream();
                        os.write(core.getBytes("UTF-8"));
                        os.flush();
                        os.close();
                        // The status is read only after the body stream is closed. Any status
                        // code, error codes included, produces the same message format carrying
                        // that code.
                        str = "\u8bca\u65ad\u4e0a\u4f20\u6210\u529f\uff0cHTTP " + http.getResponseCode();
                    } finally {
                        // disconnect runs whether or not writing succeeded, and it finishes before
                        // the message is posted.
                        http.disconnect();
                    }
                } catch (Throwable e) {
                    Log.w("XpDiag", "upload fail", e);
                    str = "\u8bca\u65ad\u4e0a\u4f20\u5931\u8d25\uff1a" + e.getMessage();
                }
                Log.i("XpDiag", str);
                try {
                    // The message, whether success or failure, is shown by WindowActionTask on the
                    // main thread. A failure to post is ignored.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(new WindowActionTask(context, str, 8));
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            case 1:
                // 从 link_timings.txt 读回耗时，内存中已有的键不覆盖
                Context context2 = this.context;
                java.io.File file = new java.io.File(context2.getFilesDir(), "link_timings.txt");
                if (file.exists()) {
                    try {
                        java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "r");
                        try {
                            while (true) {
                                // readLine returns null at end of file, which ends the loop. The
                                // file is closed in the finally below.
                                String line = raf.readLine();
                                if (line == null) {
                                    break;
                                }
                                // Splitting on the last '=' means "a=b=42" gives the key "a=b" and
                                // the value 42. Lines with no '=', or with '=' as the first
                                // character, are skipped.
                                int eq = line.lastIndexOf('=');
                                if (eq <= 0) {
                                    continue;
                                } else {
                                    // A value that does not parse as a long throws here, and only
                                    // that line is dropped.
                                    try {
                                        java.util.LinkedHashMap<String, Long> linkedHashMap = LinkTimings.TIMINGS;
                                        synchronized (linkedHashMap) {
                                            // Keys already in memory are kept. Within the file the
                                            // first line for a key wins, so "x=10" followed by
                                            // "x=20" leaves x at 10.
                                            if (!linkedHashMap.containsKey(line.substring(0, eq))) {
                                                linkedHashMap.put(line.substring(0, eq), Long.valueOf(line.substring(eq + 1)));
                                            }
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        } finally {
                            raf.close();
                        }
                    } catch (Throwable e) {
                        LogUtil.logError(e, new StringBuilder("\u8017\u65f6\u8bfb\u56de\u5931\u8d25: "), "XpTiming");
                    }
                }
                return;
            case 2:
                // 有启用的屏幕尚未挂上悬浮层时重新挂载
                Context context3 = this.context;
                // The retry flag is cleared first, so another retry can be scheduled even when
                // this run returns early.
                IxriViaManager.retryScheduled = false;
                if (IxriViaManager.getPrefs(context3).getBoolean("enabled", true)) {
                    int[] displayIds = IxriViaManager.DISPLAY_IDS;
                    // Only the first two display ids are checked. The first enabled display
                    // without an overlay triggers a single attachOverlays call and ends the job.
                    for (int i = 0; i < 2; i++) {
                        int display = displayIds[i];
                        if (IxriViaManager.isEnabled(context3, display) && !IxriViaManager.overlayViews.containsKey(display)) {
                            IxriViaManager.attachOverlays(context3);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 3:
                // 副驾屏歌词开关或屏幕变化：按当前设置挂上或摘除
                PassengerLyricOverlay.show(this.context);
                return;
            case 4:
                // 开机后分三轮，按 xp_orig 中已关闭的原厂功能逐项执行关闭命令
                for (int i = 0; i < 3; i++) {
                    // The rounds start 20 s, 35 s and 50 s after the task begins. An interrupt
                    // during any wait abandons the remaining rounds.
                    long delay = i == 0 ? 20000 : 15000;
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                    AdbProvider provider = AdbHelper.provider;
                    // Auto-bootstrap is checked again in each round, so a round does nothing if it
                    // has been turned off in the meantime.
                    if (provider.isAutoBootstrap(this.context)) {
                        String[] keys = FeatureToggle.featureKeys;
                        for (int i2 = 0; i2 < 3; i2++) {
                            String key = keys[i2];
                            // A feature counts as turned off only when xp_orig explicitly stores
                            // false for its key. A missing key defaults to true, and no command
                            // runs for it.
                            if (!this.context.getApplicationContext().getSharedPreferences("xp_orig", Context.MODE_PRIVATE).getBoolean(key, true)) {
                                // "cards" and "media" each stop one service, and any other key
                                // force-stops a package. The same commands repeat in all three
                                // rounds.
                                String component = "cards".equals(key) ? "am stopservice -n com.rightware.kanzi.c11smartcontrl/.SomeIpService" : "media".equals(key) ? "am stopservice -n com.leapmotor.mediaclient/.service.SlideService" : "am force-stop com.leapmotor.castscreen";
                                String err = FeatureToggle.runShellCommand(this.context, component, provider);
                                Log.i("XpOrig", "\u5f00\u673a\u5bf9\u8d26 \u5173 " + FeatureToggle.getFeatureLabel(key) + " err=" + err);
                            }
                        }
                    }
                }
                return;
            case 5:
                Context context4 = this.context;
                try {
                    // Mask refresh errors are logged and swallowed so that they do not end the
                    // thread.
                    DashMask.refreshMask(context4);
                    return;
                } catch (Throwable e) {
                    LogUtil.logError("\u906e\u7f69\u5237\u65b0\u5f02\u5e38\uff08\u4e0d\u5f71\u54cd\u6295\u5c4f\uff09: ", e, "XpMask");
                    return;
                }
            default:
                // 每 5 秒尝试恢复一次投屏，最多 12 次
                int attempt = 0;
                try {
                    while (true) {
                        if (attempt >= 12) {
                            Log.w("XpProjection", "restore \u653e\u5f03\u672c\u8f6e\uff1a\u672a\u80fd\u6062\u590d\u6295\u5c4f\uff0c\u7b49\u684c\u9762\u56de\u524d\u53f0\u518d\u8bd5");
                            break;
                        }
                        // When projection switches 1 and 2 are both off there is nothing to
                        // restore, so the pending flag is cleared and the loop ends.
                        if (!AppManager.isProjectionOn(this.context, 1) && !AppManager.isProjectionOn(this.context, 2)) {
                            Log.i("XpProjection", "restore \u8df3\u8fc7\uff1a\u526f\u9a7e/\u4eea\u8868\u6295\u5c4f\u5f00\u5173\u90fd\u5173\u95ed");
                            AppManager.projectionPending = false;
                            break;
                        }
                        // The restore step itself runs on the main handler with the current
                        // attempt number. This thread only paces the attempts and watches
                        // projectionPending.
                        AppManager.mainHandler.post(new MultiTaskRunnable(this, attempt, 7));
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            // The interrupt flag is restored instead of ending the loop, so the
                            // projectionPending check below still runs.
                            Thread.currentThread().interrupt();
                        }
                        // If projectionPending has been cleared during the wait, the loop ends
                        // before the attempt count grows.
                        if (!AppManager.projectionPending) {
                            break;
                        }
                        attempt++;
                    }
                    return;
                } finally {
                    // restoring is reset on every exit path: giving up, skipping, success, or an
                    // exception.
                    AppManager.restoring = false;
                }
        }
    }
}
