/*
 * Runs one of many unrelated jobs on whatever thread executes it, chosen by the integer type, with
 * first and payload carrying inputs that each case casts to its own expected classes. Many jobs
 * come in pairs: a background case does blocking work, then posts a new MainTask to the main
 * thread that holds the finished task as first and the result as payload (21 then 20, 17 then 16,
 * 25 then 24, 5 then 4). Resource-dialog cases 6, 8 and 9 share a DialogHolder, so results can
 * arrive before or after the dialog exists. The QR activation cases drop any response whose
 * generation no longer matches the activity's current flow. Any type without a case falls through
 * to a tail that reports the song-window toggle result.
 */
package app.split;

import app.aircon.ui.DialogDismissListener;
import app.aircon.ui.DialogHolder;
import app.aircon.ui.DialogUtils;
import app.aircon.ui.AutoDismissLayout;
import app.aircon.ui.EventReceiver;
import app.aircon.ui.InputCallback;

import app.voice.SpeechToTextController;
import app.voice.ToastHelper;
import app.voice.ThreadTask;
import app.voice.KnowledgeBase;
import app.voice.TaskRunnable;
import app.voice.VoiceController;
import app.voice.NavCandidates;
import app.voice.ParseResult;
import app.voice.PoiItem;
import app.voice.LyricLine;
import app.voice.LyricsFetcher;
import app.voice.EdgeFallback;
import app.voice.TtsBridge;

import app.adbwifi.UiActionRunnable;
import app.adbwifi.VoiceCallback;

import app.floatwindow.FloatWindowUtils;
import app.floatwindow.MultiTaskRunnable;

import app.update.AutoUpdater;

import app.license.OnlineLicense;
import app.license.HttpResult;

import app.toast.DeferredAction;
import app.labels.DeferredTask;
import app.diag.LinkTimings;
import ota.ServerUrlCallback;
import adb.AdbHelper;
import adb.AdbProvider;

import app.launcher.ActivityHolder;
import app.launcher.ActivityWrapper;
import app.launcher.AccountBindTask;
import app.launcher.LogUtil;
import app.launcher.SettingsInputCallback;
import app.launcher.WallpaperItem;
import app.launcher.ThemeColors;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.launcher.ActivationActivity;
import com.welrerio.launcher.AllAppsActivity;
import com.welrerio.launcher.AppManagerActivity;
import com.welrerio.launcher.DesktopSettingsActivity;
import com.welrerio.launcher.ui.WallpaperPager;

import weather.WallpaperStore;

import perf.AnimatedView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class MainTask implements Runnable {

    /**
     * Chooses the branch in run(); being final, one task object always performs the same job
     * however often it is posted.
     */
    public final int type;
    /**
     * Usually the caller or the previous task in a chain; every case casts it differently, so a
     * task built with the wrong object fails with ClassCastException only when it runs.
     */
    public final Object first;
    /**
     * Data or Context for the job; several cases pass results onward by storing them here in a
     * newly built task.
     */
    public final Object payload;

    /**
     * Takes type first and payload third; the constructor at the bottom takes payload first and
     * type last, so argument order must match the overload being called.
     */
    public MainTask(int type, Object first, Object payload, boolean isPrivate) {
        this.type = type;
        this.first = first;
        this.payload = payload;
    }

    /**
     * Reads the last played track from the Settings.Global entry LAST_PLAY_MEDIA_INFO, which must
     * hold JSON with a "data" object, then fetches lyrics and posts a one-line summary to the main
     * looper. Any missing field, bad JSON or thrown error leaves query null, and the fixed sample
     * title and artist are used instead.
     */
    private void fetchLyricsPreview() {
        Context host = (Context) payload;
        String[] query = null;
        try {
            String cached = Settings.Global.getString(host.getContentResolver(), "LAST_PLAY_MEDIA_INFO");
            if (cached != null) {
                JSONObject data = new JSONObject(cached).optJSONObject("data");
                if (data != null) {
                    String title = LyricsFetcher.normalizeTitle(data.optString("title", ""));
                    String artist = data.optString("artist", "");
                    int duration = data.optInt("duration", 0);
                    if (title.length() != 0) {
                        // An empty artist is replaced by the title, so title "Rain" with artist ""
                        // and duration 215 gives the query ["Rain", "Rain", "215"]; an empty title
                        // yields no query at all.
                        query = new String[] { title, artist == null || artist.length() == 0 ? title : artist, String.valueOf(duration) };
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Without a query the built-in sample song is used with duration 0.
        String title = query != null ? query[0] : "晴天";
        String artist = query != null ? query[1] : "周杰伦";
        int duration = 0;
        // query[2] came from String.valueOf(int), so parsing normally succeeds; a failure just
        // leaves duration at 0.
        try {
            duration = query != null ? Integer.parseInt(query[2]) : 0;
        } catch (Throwable ignored) {}

        String notice;
        // An empty list is taken to mean either no network or no lyrics, and the notice says both.
        List<LyricLine> lines = LyricsFetcher.fetchLyricsSafely(duration, host.getApplicationContext(), title, artist);
        if (lines.isEmpty()) {
            notice = "《" + title + "》未取到歌词（网络/无歌词）";
        } else {
            String first = lines.get(0).text;
            // A first line of 45 characters becomes its first 30 characters plus an ellipsis,
            // keeping the dialog short.
            if (first.length() > 30) first = first.substring(0, 30) + "…";
            notice = "《" + title + "》" + lines.size() + " 行\n首句：" + first;
        }
        // The type 20 task gets this task as first, so showLyricsTestResult reaches the
        // ActivityWrapper through first.first; this task's own first must therefore be that
        // wrapper.
        new Handler(Looper.getMainLooper()).post(new MainTask(20, this, notice, false));
    }

    /**
     * Walks from the type 21 task to its ActivityWrapper and holder, and shows nothing when the
     * wrapper is null or the activity is already finishing.
     */
    private void showLyricsTestResult() {
        final MainTask mainTask = (MainTask) first;
        ActivityWrapper wrapper = (ActivityWrapper) mainTask.first;
        if (wrapper == null) return;
        ActivityHolder holder = (ActivityHolder) wrapper.holder;
        if (holder.activity.isFinishing()) return;
        DialogUtils.showNotice(holder.activity, "歌词取词测试", (String) payload);
    }

    /**
     * Forces an online licence check with the flag set to true; any exception is logged and mapped
     * to result code 2, so the activity always receives some result. The UI update goes through
     * ActivationActivity.runOnUiThread, so first must be that activity and payload a Context.
     */
    private void verifyActivation() {
        int result;
        try {
            result = OnlineLicense.checkLicense((Context) payload, true);
        } catch (Throwable t) {
            LogUtil.logError("立即校验异常: ", t, "XpPay");
            result = 2;
        }
        MultiTaskRunnable runnable = new MultiTaskRunnable(this, result, 2);
        ((ActivationActivity) first).runOnUiThread(runnable);
    }

    /**
     * Applies the response to the QR code request only when the activity is alive, a QR flow is
     * active, and this task's generation equals mQrFlowGen. If the user restarted the flow so
     * mQrFlowGen is 3 while this response carries 2, it is dropped silently.
     */
    private void handleQrResponse() {
        if (!((ActivationActivity) ((TaskRunnable) first).target).dead()
                && ((ActivationActivity) ((TaskRunnable) first).target).mQrFlowActive
                && ((TaskRunnable) first).generation == ((ActivationActivity) ((TaskRunnable) first).target).mQrFlowGen) {
            HttpResult r = (HttpResult) payload;
            String challengeId = "", qrImage = "", qrContent = "";
            long expireAt = 0;
            // Only HTTP 200 with a non-empty body counts; a null result, other status or empty
            // body falls to the configurable server-unreachable message.
            boolean ok = r != null && r.status == 200 && r.body != null && !r.body.isEmpty();
            if (ok) {
                try {
                    JSONObject j = new JSONObject(r.body);
                    challengeId = j.optString("challengeId", "");
                    qrImage = j.optString("qrImage", "");
                    qrContent = j.optString("qrContent", "");
                    long now = System.currentTimeMillis();
                    long expiresIn = j.optLong("expiresIn", 0);
                    // expiresIn is relative seconds: at now = T with expiresIn 90, expireAt is T +
                    // 90000. Otherwise the body's absolute expireAt is used, defaulting to T plus
                    // account.qr_seconds (120 if unset) times 1000.
                    if (expiresIn > 0) expireAt = now + expiresIn * 1000L;
                    else expireAt = j.optLong("expireAt",
                            now + OnlineLicense.getConfigInt((ActivationActivity) ((TaskRunnable) first).target, "account.qr_seconds", 120) * 1000L);
                } catch (Throwable error) {
                    // A parse failure shows the error and returns before any challenge id is
                    // stored, so no countdown or polling starts.
                    LogUtil.logError("账号二维码响应解析失败: ", error, "XpPay");
                    ((ActivationActivity) ((TaskRunnable) first).target).showQrError("二维码数据解析失败，请点击重新生成");
                    return;
                }
                // One non-empty field is enough to render; the countdown reuses this response's
                // generation so it stops when the flow is restarted.
                if (!challengeId.isEmpty() || !qrImage.isEmpty() || !qrContent.isEmpty()) {
                    ((ActivationActivity) ((TaskRunnable) first).target).mQrChallengeId = challengeId;
                    ((ActivationActivity) ((TaskRunnable) first).target).renderQr(qrImage, qrContent);
                    ((ActivationActivity) ((TaskRunnable) first).target).startQrCountdown(expireAt, ((TaskRunnable) first).generation);
                    // Polling needs a challenge id for its query string, so a QR with only an
                    // image or content is shown without polling.
                    if (!challengeId.isEmpty()) {
                        ((ActivationActivity) ((TaskRunnable) first).target).startQrPolling(challengeId, ((TaskRunnable) first).generation);
                    }
                    return;
                }
                // 字段全为空 → 走降级提示
                ((ActivationActivity) ((TaskRunnable) first).target).showQrError("二维码数据为空，请点击重新生成");
                return;
            }
            // 请求错误 / 非 200 → 降级提示
            ((ActivationActivity) ((TaskRunnable) first).target).showQrError(OnlineLicense.getConfigString(
                    (ActivationActivity) ((TaskRunnable) first).target,
                    "status.recheck_fail",
                    "暂时连不上授权服务器，请稍后重试，或点「下载新版」自救。"
            ));
        }
    }

    /**
     * Network half of status polling: first is a TaskRunnable whose code holds the challenge id,
     * URL-encoded into the query. A thrown error leaves the result null, which handlePollResponse
     * treats as not confirmed, so polling continues rather than stopping.
     */
    private void pollQrStatus() {
        String url = OnlineLicense.getServerUrl((Context) payload) + "/account/qr/poll?challengeId="
                + Uri.encode(((TaskRunnable) first).code);
        HttpResult r = null;
        try {
            r = OnlineLicense.httpGet(8000, url);
        } catch (Throwable t) {
            LogUtil.logError("账号轮询异常: ", t, "XpPay");
        }
        // The type 24 task carries this task as first, so handlePollResponse reaches the
        // TaskRunnable through first.first.
        final HttpResult result = r;
        ((ActivationActivity) ((TaskRunnable) first).target).runOnUiThread(new MainTask(24, this, result, false));
    }

    /**
     * Uses the same generation guard as handleQrResponse. A "confirmed" status (any case) with a
     * token starts binding, "expired" shows the expired state, and anything else, including a
     * failed request or bad JSON, reposts the polling Runnable stored at index 0 of the
     * TaskRunnable's context array after 2000 ms. The loop therefore repeats until confirmation,
     * expiry, the flow stopping or its generation changing.
     */
    private void handlePollResponse() {
        if (!((ActivationActivity) ((TaskRunnable) ((MainTask) first).first).target).dead()
                && ((ActivationActivity) ((TaskRunnable) ((MainTask) first).first).target).mQrFlowActive
                && ((TaskRunnable) ((MainTask) first).first).generation == ((ActivationActivity) ((TaskRunnable) ((MainTask) first).first).target).mQrFlowGen) {
            HttpResult r = (HttpResult) payload;
            String status = "", token = "";
            boolean ok = r != null && r.status == 200 && r.body != null && !r.body.isEmpty();
            if (ok) {
                try {
                    JSONObject j = new JSONObject(r.body);
                    status = j.optString("status", "");
                    token = j.optString("token", "");
                } catch (Throwable error) {
                    LogUtil.logError("账号轮询响应解析失败: ", error, "XpPay");
                }
            }
            // A confirmed status without a token is treated as not yet confirmed and keeps
            // polling.
            if ("confirmed".equalsIgnoreCase(status) && !token.isEmpty()) {
                ((ActivationActivity) ((TaskRunnable) ((MainTask) first).first).target).doAccountBind(token,
                        ((ActivationActivity) ((TaskRunnable) ((MainTask) first).first).target).devHex(), ((TaskRunnable) ((MainTask) first).first).generation);
                return;
            }
            if ("expired".equalsIgnoreCase(status)) {
                ((ActivationActivity) ((TaskRunnable) ((MainTask) first).first).target).showQrExpired();
                return;
            }
            // 未确认：2s 后继续轮询
            if (((ActivationActivity) ((TaskRunnable) ((MainTask) first).first).target).mQrFlowActive
                    && ((TaskRunnable) ((MainTask) first).first).generation == ((ActivationActivity) ((TaskRunnable) ((MainTask) first).first).target).mQrFlowGen) {
                ((ActivationActivity) ((TaskRunnable) ((MainTask) first).first).target).mAccountHandler.postDelayed(
                        ((Runnable[]) ((TaskRunnable) ((MainTask) first).first).context)[0], 2000L);
            }
        }
    }

    /**
     * Reports the account bind result; the AccountBindTask's startTime must equal the activity's
     * mQrFlowGen, otherwise the response belongs to an older flow and is ignored. After the guard
     * the QR flow is always stopped, whether binding succeeded or not.
     */
    private void handleBindResponse() {
        if (((AccountBindTask) first).activity.dead()
                || ((AccountBindTask) first).startTime != ((AccountBindTask) first).activity.mQrFlowGen) return;

        HttpResult r = (HttpResult) payload;
        boolean ok = false;
        String reason = "", msg = "";
        // A failed request or bad JSON leaves ok false with empty reason and message, which
        // bindFailText then turns into text.
        boolean requestOk = r != null && r.status == 200 && r.body != null && !r.body.isEmpty();
        if (requestOk) {
            try {
                JSONObject j = new JSONObject(r.body);
                ok = j.optBoolean("ok", false);
                // 兼容 code/msg 与 reason/message 两种字段
                reason = j.optString("code", j.optString("reason", ""));
                msg = j.optString("msg", j.optString("message", ""));
            } catch (Throwable error) {
                LogUtil.logError("账号绑定响应解析失败: ", error, "XpPay");
            }
        }

        ((AccountBindTask) first).activity.stopQrFlow();

        // On success the trial state is cleared before the activity releases to home, so the home
        // screen no longer sees a trial.
        if (ok) {
            OnlineLicense.clearTrialState(((AccountBindTask) first).activity);
            Toast.makeText(((AccountBindTask) first).activity,
                    OnlineLicense.getConfigString((ActivationActivity) ((AccountBindTask) first).activity, "account.bind_ok", "授权已绑定本车机"),
                    Toast.LENGTH_LONG).show();
            ((AccountBindTask) first).activity.releaseToHome();
        } else {
            String err = ((AccountBindTask) first).activity.bindFailText(reason, msg);

            Toast.makeText(((AccountBindTask) first).activity, err, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dispatches on type; cases that do not return fall through to the tail after the switch,
     * which only happens for unmatched types.
     */
    @Override
    public void run() {
        switch (type) {
            case 0: {
                // Starts each package in a freeform window through the ADB provider and then lays
                // the windows out. When no provider exists or it does not bootstrap itself,
                // authorization must succeed or nothing is launched.
                AdbProvider adbProvider = AdbHelper.provider;
                FreeformSplitter.prepareAdb(adbProvider);
                if (adbProvider == null || !adbProvider.isAutoBootstrap((Context) payload)) {
                    if (!FreeformSplitter.ensureAdbAuthorized((Context) payload, adbProvider)) return;
                    // Re-read after authorization so the launch loop uses whatever
                    // AdbHelper.provider holds now rather than the earlier value.
                    adbProvider = AdbHelper.provider;
                }

                // first is the array of package names; the same array is passed again to
                // computeTaskBounds so the layout matches the launch order.
                String[] packages = (String[]) this.first;
                for (String packageName : packages) {
                    // Packages without a launch component are skipped without a pause.
                    String component = FreeformSplitter.getLaunchComponent((Context) payload, packageName);
                    if (component != null) {
                        adbProvider.getStoredValue((Context) payload, "am start --windowingMode 5 -f 0x10000000 -n " + component);
                        // Each started app gets 700 ms before the next start so its window exists
                        // before bounds are measured.
                        FreeformSplitter.sleepQuietly(700L);
                    }
                }

                int[][] bounds2 = FreeformSplitter.computeTaskBounds((Context) payload, (String[]) this.first);
                // A null bounds array means the windows could not be measured, and the session is
                // left as launched without repositioning.
                if (bounds2 == null) {
                    Log.w("XpFreeformSplit", "分屏窗提回前台后摆位失败");
                    return;
                }
                SplitManager.applyBounds((Context) payload, bounds2);
                return;
            }
            case 1:
                if (SplitController.pickerView != null) {
                    ((GridView) ((app.split.TaskRunnable) this.first).payload).setAdapter(new SlotAdapter((ArrayList) payload));
                }
                return;
            case 2: {
                // Reacts to one snapshot of the task stack, only while a split session runs and is
                // not closing. A task with code >= 0 is alive; a negative code marks a missing
                // window. An empty tasks array skips the liveness logic and only runs the divider
                // check.
                if (SplitManager.splitActive && !SplitManager.closing) {
                    TaskState[] tasks = ((StackState) payload).tasks;
                    if (tasks.length > 0) {
                        boolean allAlive = true;
                        boolean alive = false;
                        boolean anyFreeform = false;
                        for (TaskState task : tasks) {
                            if (task.code >= 0) {
                                // anyFreeform becomes true if any alive task reports active.
                                anyFreeform = anyFreeform || task.active;
                                alive = true;
                            } else {
                                allAlive = false;
                            }
                        }
                        // With no alive window left the whole session is stopped.
                        if (!alive) {
                            Log.i("XpSplit", "所有窗都没了，收掉分屏会话");
                            SplitManager.stopSplit(((BackgroundTask2) this.first).context);
                            return;
                        }
                        // One missing window only logs; the session stays so the user can pick a
                        // replacement app.
                        if (!allAlive) {
                            Log.i("XpSplit", "有一窗被退掉了，等用户换应用");
                        }
                        if (anyFreeform) {
                            // launchStep counts consecutive snapshots without an active freeform
                            // window and is reset whenever one is seen.
                            SplitManager.launchStep = 0;
                            // The SplitController state change is posted only on the false-to-true
                            // transition, while the PlateState update is posted on every such
                            // snapshot.
                            if (!SplitController.active) {
                                SplitController.active = true;
                                SplitController.handler.post(new SplitStateRunnable(0, true));
                            }
                            PlateState.mainHandler.post(new SplitStateRunnable(1, true));
                            // Remembers the desktop task id so a later change can be recognised as
                            // the desktop being rebuilt.
                            if (((StackState) payload).desktopTaskId > 0) {
                                SplitManager.pendingRestore = ((StackState) payload).desktopTaskId;
                            }
                        } else {
                            SplitManager.launchStep++;
                            // Example: after three snapshots without a freeform window, step 1
                            // does nothing, step 2 turns the indicators off, and step 3 with the
                            // desktop in front either restores or stops the session.
                            if (SplitManager.launchStep >= 2) {
                                if (SplitController.active) {
                                    SplitController.active = false;
                                    SplitController.handler.post(new SplitStateRunnable(0, false));
                                }
                                PlateState.mainHandler.post(new SplitStateRunnable(1, false));
                            }
                            if (SplitManager.launchStep >= 3 && ((StackState) payload).desktopFront) {
                                // Desktop id saved as 41 but now 57 means the desktop was
                                // recreated, so the split windows are brought back and 57 becomes
                                // the new reference; otherwise the user really returned to the
                                // desktop.
                                if (((StackState) payload).desktopTaskId > 0 && SplitManager.pendingRestore > 0
                                        && ((StackState) payload).desktopTaskId != SplitManager.pendingRestore) {
                                    Log.i("XpSplit", "桌面任务被重建（" + SplitManager.pendingRestore + " → "
                                            + ((StackState) payload).desktopTaskId + "），把分屏窗提回前台");
                                    SplitManager.pendingRestore = ((StackState) payload).desktopTaskId;
                                    SplitManager.launchStep = 0;
                                    FreeformSplitter.restoreFreeformLayout(((BackgroundTask2) this.first).context, SplitManager.getSplitPackageArray());
                                    return;
                                } else {
                                    Log.i("XpSplit", "桌面回到前台，收掉分屏");
                                    SplitManager.stopSplit(((BackgroundTask2) this.first).context);
                                    return;
                                }
                            }
                        }
                    }
                    // A positive divider value that differs from the saved one means the divider
                    // moved; the top slot and value are stored before starting the realign thread
                    // so later snapshots see the same value and do not start another.
                    final int key = SplitManager.getDockDivider(((BackgroundTask2) this.first).context);
                    if (key > 0 && key != SplitManager.savedSlot) {
                        SplitManager.focusedSlot = SplitManager.getDockTop(((BackgroundTask2) this.first).context);
                        SplitManager.savedSlot = key;
                        new Thread(new BackgroundTask2(((BackgroundTask2) this.first).context, 6),
                                "xp-split-realign").start();
                    }
                }
                return;
            }
            case 3: {
                // The page is removed from pendingLoads under the list's lock before any checks,
                // so it can be requested again even when this result is discarded.
                synchronized (((WallpaperPager) ((DeferredAction) this.first).context).pendingLoads) {
                    ((WallpaperPager) ((DeferredAction) this.first).context).pendingLoads.remove(((DeferredAction) this.first).number);
                }
                // Delivers a decoded wallpaper page; a null bitmap means decoding failed and the
                // page stays as it was.
                if ((Bitmap) payload == null) return;
                // The page list may have shrunk since the request; an out-of-range page's bitmap
                // is recycled so its memory is freed at once.
                if (((DeferredAction) this.first).number >= ((WallpaperPager) ((DeferredAction) this.first).context).bitmaps.size()) {
                    ((Bitmap) payload).recycle();
                    return;
                } else {
                    String currentPath = ((WallpaperPager) ((DeferredAction) this.first).context).pathAt(((DeferredAction) this.first).number);
                    // The request's path is compared with the page's current path; a mismatch
                    // means the page now shows another file and the stale bitmap is recycled. A
                    // request without a path skips this check.
                    if (((DeferredAction) first).payload != null && !((DeferredAction) first).payload.equals(currentPath)) {
                        ((Bitmap) payload).recycle();
                        return;
                    } else {
                        Bitmap old = ((WallpaperPager) ((DeferredAction) this.first).context).bitmaps.get(((DeferredAction) this.first).number);
                        ((WallpaperPager) ((DeferredAction) this.first).context).bitmaps.set(((DeferredAction) this.first).number, (Bitmap) payload);
                        // Timestamps are only updated when that list is long enough; a null path
                        // or a lastModified failure stores -1.
                        if (((DeferredAction) this.first).number < ((WallpaperPager) ((DeferredAction) this.first).context).timestamps.size()) {
                            String path = ((WallpaperPager) ((DeferredAction) this.first).context).pathAt(((DeferredAction) this.first).number);
                            long lastModified;
                            if (path != null) {
                                try {
                                    lastModified = new File(path).lastModified();
                                } catch (Throwable ignored) {
                                    lastModified = -1L;
                                }
                            } else {
                                lastModified = -1L;
                            }
                            ((WallpaperPager) ((DeferredAction) this.first).context).timestamps.set(((DeferredAction) this.first).number,
                                    lastModified);
                        }
                        // The replaced bitmap is recycled only if it is not the new one, not one
                        // of the shared main, side or default bitmaps still in use elsewhere, and
                        // not already recycled.
                        if (old != null && old != (Bitmap) payload
                                && old != ((WallpaperPager) ((DeferredAction) this.first).context).mainBitmap
                                && old != ((WallpaperPager) ((DeferredAction) this.first).context).sideBitmap
                                && old != ((WallpaperPager) ((DeferredAction) this.first).context).defaultBitmap
                                && !old.isRecycled()) {
                            old.recycle();
                        }
                        // Size uses integer division: 1920x1080 at 4 bytes per pixel is 8294400
                        // bytes, logged as 7MB.
                        Log.i("XpMem", "壁纸解码 page=" + ((DeferredAction) this.first).number + " " + ((Bitmap) payload).getWidth() + "x"
                                + ((Bitmap) payload).getHeight() + " " + ((Bitmap) payload).getConfig() + " "
                                + (((Bitmap) payload).getByteCount() / (1024 * 1024)) + "MB");
                        // A page the pager was waiting for is shown now and the wait marker reset
                        // to -1; the ready callback runs only for the currently visible page.
                        if (((DeferredAction) this.first).number == ((WallpaperPager) ((DeferredAction) this.first).context).pendingPage) {
                            ((WallpaperPager) ((DeferredAction) this.first).context).pendingPage = -1;
                            ((WallpaperPager) ((DeferredAction) this.first).context).showBitmap((Bitmap) payload);
                        }
                        if (((DeferredAction) this.first).number == ((WallpaperPager) ((DeferredAction) this.first).context).currentPage && ((WallpaperPager) ((DeferredAction) this.first).context).onPageReady != null) {
                            ((WallpaperPager) ((DeferredAction) this.first).context).onPageReady.run();
                        }
                        ((WallpaperPager) ((DeferredAction) this.first).context).invalidate();
                        return;
                    }
                }
            }
            // Main-thread completion of case 5: first is that task, whose first is the pager.
            // loadingCustom is cleared even when the copy failed, so the pager is never stuck in
            // loading.
            case 4:
                ((WallpaperPager) ((MainTask) this.first).first).loadingCustom = false;
                // A non-null payload is the saved local path; the pager is then rebuilt from the
                // wallpapers now on disk.
                if (payload != null) {
                    Log.i("XpWall", "自定义壁纸已迁到本地: " + payload);
                    ((WallpaperPager) ((MainTask) this.first).first).setup(
                            FloatWindowUtils.listExistingWallpapers(((WallpaperPager) ((MainTask) this.first).first).getContext()));
                    return;
                }
                return;
            // Copies a picked content URI into a new local wallpaper file, records it in
            // launcher_prefs, and always posts type 4 to the pager's handler, success or not.
            case 5: {
                // Stays null when opening or copying fails, which case 4 reads as failure; it is
                // set before the index is registered, so a later failure still reports the copied
                // file.
                String savedPath = null;
                try {
                    Context context = ((WallpaperPager) this.first).getContext();
                    File target = FloatWindowUtils.newWallpaperFile(context);
                    InputStream in = context.getContentResolver().openInputStream(Uri.parse((String) payload));
                    if (in != null) {
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(target);
                            // Copies in 64 KB chunks; read returns -1 at end of stream, so the
                            // loop ends there.
                            byte[] buf = new byte[65536];
                            while (true) {
                                int n = in.read(buf);
                                if (n <= 0) break;
                                out.write(buf, 0, n);
                            }
                        } finally {
                            // Both streams are closed in finally with their own catches so a
                            // failing close of one does not skip the other.
                            try { in.close(); } catch (Throwable ignored) {}
                            if (out != null) try { out.close(); } catch (Throwable ignored) {}
                        }

                        savedPath = target.getAbsolutePath();
                        // The stored index is 6 plus the registered index, floored at 0: index 2
                        // stores 8, index -1 stores 6.
                        int index = FloatWindowUtils.registerWallpaperIndex(context, savedPath);
                        context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putString(
                                "bg_image_uri", savedPath).putInt("wallpaper_index", 6 + Math.max(0, index)).apply();
                    }
                } catch (Throwable error) {
                    LogUtil.logError(error, new StringBuilder("自定义壁纸迁移失败: "), "XpWall");
                }
                ((WallpaperPager) this.first).handler.post(new MainTask(4, this, savedPath, false));
                return;
            }
            // Builds and shows the resource usage dialog with a loading line, then stores its
            // views in the DialogHolder so cases 8 and 9 can fill it.
            case 6: {
                Context context = (Context) payload;
                AutoDismissLayout container = DialogUtils.createContainer(context);
                View header = DialogUtils.addTitleBar(context, container, "应用资源占用");

                TextView hint = new TextView(context);
                hint.setText("按 CPU 与内存占用排序");
                hint.setTextColor(ThemeColors.textSecondary());
                hint.setTextSize(15);
                hint.setPadding(DialogUtils.dp(context, 2), DialogUtils.dp(context, 8), 0, 0);
                container.addView(hint);

                AlertDialog dialog = new AlertDialog.Builder(context).setView(container).create();
                // The dialog is created before the header click listener is set, because the
                // listener needs the dialog to dismiss.
                header.setOnClickListener(new DialogDismissListener(dialog, 6));

                ScrollView scrollView = new ScrollView(context);
                scrollView.setVerticalScrollBarEnabled(false);
                LinearLayout listLayout = new LinearLayout(context);
                listLayout.setOrientation(LinearLayout.VERTICAL);
                listLayout.setPadding(0, DialogUtils.dp(context, 16), 0, DialogUtils.dp(context, 2));
                scrollView.addView(listLayout);

                TextView loading = new TextView(context);
                loading.setText("正在统计…");
                loading.setTextColor(ThemeColors.textSecondary());
                loading.setTextSize(17);
                loading.setPadding(
                        DialogUtils.dp(context, 18), DialogUtils.dp(context, 20),
                        DialogUtils.dp(context, 18), DialogUtils.dp(context, 20)
                );
                listLayout.addView(loading);

                // The scroll view starts full width with wrapping height; case 8 later sets an
                // explicit height.
                container.addView(scrollView, new LinearLayout.LayoutParams(-1, -2));

                DialogUtils.showDialogSafely(context, dialog, container);

                // first is the shared DialogHolder; its context field is what cases 8 and 9 use to
                // build rows.
                DialogHolder holder = (DialogHolder) this.first;
                holder.dialog = dialog;
                holder.container = container;
                holder.scrollView = scrollView;
                holder.listLayout = listLayout;
                // Results that arrived before the dialog existed were parked in the holder by
                // cases 8 and 9; they are cleared and replayed now. Rows are checked first, so if
                // both were parked, the rows are shown and the message stays parked.
                if (holder.rows != null) {
                    String[][] rows = holder.rows;
                    holder.rows = null;
                    DialogUtils.runOnMainThread(new MainTask(8, holder, rows, false));
                } else if (holder.selectedValue != null) {
                    String message = holder.selectedValue;
                    holder.selectedValue = null;
                    DialogUtils.runOnMainThread(new MainTask(9, holder, message, false));
                }
                return;
            }
            // Hands the EditText's trimmed text to the InputCallback held in payload.
            case 7:
                ((InputCallback) payload).onInput(((EditText) this.first).getText().toString().trim());
                return;
            // Fills the dialog with one card per row, each row being [title, optional subtitle].
            // Before case 6 has built the dialog the rows are only parked in the holder for it to
            // replay.
            case 8: {
                DialogHolder holder = (DialogHolder) this.first;
                AlertDialog dialog = holder.dialog;
                String[][] rows = (String[][]) payload;
                if (dialog == null) {
                    holder.rows = rows;
                } else {
                    holder.listLayout.removeAllViews();
                    for (int i = 0; i < rows.length; i++) {
                        String title = rows[i][0];
                        // A one-element row has no subtitle; an empty subtitle is also left out.
                        String subtitle = rows[i].length > 1 ? rows[i][1] : null;

                        LinearLayout row = new LinearLayout(holder.context);
                        row.setOrientation(LinearLayout.VERTICAL);
                        row.setPadding(DialogUtils.dp(holder.context, 18), DialogUtils.dp(holder.context, 11),
                                DialogUtils.dp(holder.context, 18), DialogUtils.dp(holder.context, 11));
                        row.setBackground(DialogUtils.roundedBackground(DialogUtils.dp(holder.context, 14), ThemeColors.cardColor()));
                        TextView titleView = new TextView(holder.context);
                        titleView.setText(title);
                        titleView.setTextColor(ThemeColors.textPrimary());
                        titleView.setTextSize(19);
                        titleView.setMaxLines(1);
                        titleView.setEllipsize(TextUtils.TruncateAt.END);
                        row.addView(titleView);
                        if (subtitle != null && subtitle.length() > 0) {
                            TextView subtitleView = new TextView(holder.context);
                            subtitleView.setText(subtitle);
                            subtitleView.setTextColor(ThemeColors.textSecondary());
                            subtitleView.setTextSize(14);
                            subtitleView.setMaxLines(1);
                            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                            row.addView(subtitleView);
                        }
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                                -1, -2);
                        rowParams.bottomMargin = DialogUtils.dp(holder.context, 10);
                        holder.listLayout.addView(row, rowParams);
                    }
                    // Estimated height is 18dp plus 78dp per row, capped at 520dp: 3 rows give
                    // 252dp, while 7 rows give 564dp and are capped to 520dp with scrolling. Zero
                    // rows leave an empty list 18dp high.
                    int contentHeight = DialogUtils.dp(holder.context, 18)
                            + DialogUtils.dp(holder.context, 78) * rows.length;
                    int maxHeight = DialogUtils.dp(holder.context, 520);
                    int listHeight = Math.min(contentHeight, maxHeight);
                    holder.scrollView.getLayoutParams().height = listHeight;
                    holder.scrollView.requestLayout();
                    // The container gets the dialog only after its content is in place.
                    holder.container.attachDialog(holder.dialog);
                }
                return;
            }
            // Replaces the list with a single message line, parking it in the holder when the
            // dialog is not built yet, as case 8 does for rows.
            case 9: {
                DialogHolder holder = (DialogHolder) this.first;
                AlertDialog dialog = holder.dialog;
                String message = (String) payload;
                if (dialog == null) {
                    holder.selectedValue = message;
                } else {
                    TextView emptyView = new TextView(holder.context);
                    emptyView.setText(message);
                    emptyView.setTextColor(ThemeColors.textSecondary());
                    emptyView.setTextSize(17);
                    emptyView.setPadding(DialogUtils.dp(holder.context, 18),
                            DialogUtils.dp(holder.context, 20),
                            DialogUtils.dp(holder.context, 18),
                            DialogUtils.dp(holder.context, 20));
                    holder.listLayout.removeAllViews();
                    holder.listLayout.addView(emptyView);
                    // Height returns to WRAP_CONTENT, undoing any fixed height from an earlier
                    // case 8.
                    holder.scrollView.getLayoutParams().height = -2;
                    holder.scrollView.requestLayout();
                    holder.container.attachDialog(holder.dialog);
                }
                return;
            }
            // Runs the update check and posts its result to the activity's handler as a type 2
            // DeferredTask. The checking flag is cleared in finally, so even a throwing check
            // allows a new one, although then nothing is posted.
            case 10:
                try {
                    String result = AutoUpdater.checkUpdate((Context) payload, false);
                    final ServerUrlCallback el = (ServerUrlCallback) this.first;
                    el.activity.handler.post(new DeferredTask(el, result, 2));
                } finally {
                    AutoUpdater.checking.set(false);
                }
                return;
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed along with anything else.
            case 11:
                try { ((Context) payload).unregisterReceiver((EventReceiver) this.first); } catch (Throwable ignored) {}
                return;
            // A location change triggers an immediate weather refresh for the AnimatedView in
            // first.
            case 12:
                Log.i("XpWeather", "位置更新（" + payload + "）→ 立刻重取天气");
                WallpaperStore.refreshWeather((AnimatedView) this.first, false);
                return;
            // Finishes one weather request: the shared counter drops and the spinner stays on
            // while others remain, so with two in flight the first to finish leaves 1 and keeps it
            // spinning. A null first means the fetch produced no data and a hint is chosen
            // instead.
            case 13: {
                int left = WallpaperStore.pendingRequests.decrementAndGet();
                ((AnimatedView) ((UiActionRunnable) payload).payload).setRefreshing(left > 0);
                if (((String[]) this.first) == null) {
                    String note = null;
                    Context ctx = WallpaperStore.context;
                    // With no stored context the hint is cleared to null.
                    if (ctx != null) {
                        String[] cached = WallpaperStore.getCachedWeather(ctx);
                        long stamp = WallpaperStore.getLastFetchTime(ctx);
                        long staleMs = stamp <= 0 ? -1 : System.currentTimeMillis() - stamp;
                        // No cache or no fetch time shows the status message or the default text;
                        // data older than 12 hours shows its age in minutes, so 13 hours gives
                        // 780; otherwise an uncertain location label gives a tappable hint, and
                        // any other case leaves no hint.
                        if (cached == null || staleMs < 0) {
                            note = WallpaperStore.statusMessage.length() > 0 ? WallpaperStore.statusMessage : "天气还没取到";
                        } else if (staleMs > 12 * 60 * 60 * 1000L) {
                            note = "天气 " + (staleMs / 60000L) + " 分钟没更新";
                        } else {
                            String where = WallpaperStore.locationLabel;
                            if (where != null && (where.startsWith("无") || where.contains("IP 归属地"))) {
                                note = "位置不确定（" + where + "）· 点此看原因";
                            }
                        }
                    }
                    ((AnimatedView) ((UiActionRunnable) payload).payload).setHint(note);
                } else {
                    ((AnimatedView) ((UiActionRunnable) payload).payload).setHint(null);
                    // Fresh data clears any earlier hint before showing the new values.
                    WallpaperStore.showWeather((AnimatedView) ((UiActionRunnable) payload).payload, (String[]) this.first);
                }
                return;
            }
            // The edge TTS path failed, so the text is spoken by the original service; if that
            // also fails, the pending callback is completed anyway so the waiting caller is not
            // left open.
            case 14: {
                EdgeFallback port = ((EdgeFallback) this.payload);
                Log.w("XpDoubao", "edge 失败，回退原车: " + ((String) this.first));
                if (!TtsBridge.speakViaOriginalService(port.context, port.text)) TtsBridge.completePendingCallback();
                return;
            }
            // Searches points of interest for the keyword in payload using the key in first, then
            // builds a spoken reply and passes everything to the result sink.
            case 15: {
                ParseResult result = NavCandidates.search((String) payload, (String) this.first);
                ArrayList<PoiItem> all = result.candidates;
                // Stored so a later spoken ordinal can pick from the same list, including an empty
                // one that clears earlier candidates.
                NavCandidates.lastCandidates = all;
                String reply;
                if (all.isEmpty()) {
                    String err = result.message != null ? result.message : "";
                    // An error mentioning the key in either case gets the key-settings advice; any
                    // other error is quoted after the keyword.
                    if (err.contains("KEY") || err.contains("key")) {
                        reply = "高德 Key 不可用（" + err + "），到设置里检查高德 Web Key";
                    } else if (err.length() > 0) {
                        reply = "没搜到「" + ((String) payload) + "」（" + err + "）";
                    } else {
                        reply = "没搜到「" + ((String) payload) + "」，可以说更具体的地名";
                    }
                } else {
                    StringBuilder builder = new StringBuilder("「").append((String) payload).append("」候选：\n");
                    int show = Math.min(5, all.size());
                    for (int i = 0; i < show; i++) {
                        PoiItem it = all.get(i);
                        builder.append(i + 1).append(". ").append(it.name);
                        if (it.detail != null && it.detail.length() > 0) builder.append("（").append(it.detail).append("）");
                        builder.append("\n");
                    }
                    // The closing hint depends on routeMode, asking for an ordinal either to show
                    // a route or to start navigation.
                    builder.append(NavCandidates.routeMode ? "说「第几个」出路线" : "说「第几个」开始导航");
                    reply = builder.toString();
                }
                LogUtil.logAppended(new StringBuilder("poi done kw=").append((String) payload).append(" n=").append(all.size())
                        .append(" first=").append(all.isEmpty() ? "-" : all.get(0).name).append(" info="),
                        result.message, "XpDoubao");
                // The sink is read once into a local so it cannot change between the null check
                // and the call; its errors are only logged.
                VoiceCallback sink = NavCandidates.resultSink;
                if (sink != null) {
                    try { sink.onVoiceResult((String) payload, all, reply); }
                    catch (Throwable error) { Log.w("XpDoubao", "poi sink fail", error); }
                }
                return;
            }
            // Main-thread display of case 17's reply: first is that task, whose first is the
            // ActivityWrapper.
            case 16: {
                final ActivityHolder holder = (ActivityHolder) ((ActivityWrapper) ((MainTask) this.first).first).holder;
                if (!holder.activity.isFinishing()) DialogUtils.showNotice(holder.activity, "地点检索测试", (String) payload);
                return;
            }
            // Tests the search key in payload: an empty key only explains how to set one;
            // otherwise a fixed keyword is searched and the count and first coordinates are
            // reported through a type 16 task.
            case 17: {
                String result = (String) payload;
                String reply;
                if (result.length() == 0) {
                    reply = "还没填高德 Web Key。填一个之后，语音说「导航去西湖」就能自己检索候选、说「第几个」直接带坐标导航。";
                } else {
                    ParseResult parse = NavCandidates.search("西湖", result);
                    ArrayList<PoiItem> list = parse.candidates;
                    if (list.isEmpty()) {
                        reply = "没查到「西湖」。" + (parse.message.length() > 0 ? "高德返回：" + parse.message + "。Key 无效、配额用完、车机没网都会这样。" : "检查车机网络后重试。");
                    } else {
                        reply = "检索成功：共 " + list.size() + " 条，第一个「" + list.get(0).name + "」（"
                                + list.get(0).lng + "," + list.get(0).lat + "）";
                    }
                }
                // This task becomes first of the type 16 task, which is how it reaches the
                // ActivityWrapper.
                new Handler(Looper.getMainLooper()).post(new MainTask(16, this, reply, false));
                return;
            }
            // Handles one speech recognition result. Only the first result after arming is
            // processed: exitRequested is set here and later results return at once.
            case 18: {
                VoiceCallback callback = (VoiceCallback) payload;
                // Null or blank recognized text is treated as silence.
                String text = this.first != null && ((String) this.first).trim().length() != 0 ? (String) this.first : null;
                if (!VoiceController.exitRequested) {
                    final String fText = text;
                    // Kept only for the log line, since pendingSpeech is cleared below.
                    final String fRec = VoiceController.pendingSpeech;
                    String textOut = fText;
                    VoiceController.exitRequested = true;
                    VoiceController.armTimeMillis = 0L;
                    // Speech stored in pendingSpeech replaces the delivered text and is consumed.
                    if (VoiceController.pendingSpeech != null) {
                        textOut = VoiceController.pendingSpeech;
                        VoiceController.pendingSpeech = null;
                    }
                    if (textOut != null) {
                        // Spaces and common punctuation are removed before comparing with the wake
                        // words, so "hello, there!" becomes "hellothere"; an exact match is
                        // treated as an echo and dropped.
                        String stripped = textOut.replace(" ", "").replace("，", "").replace(",", "").replace("。", "").replace("！", "").replace("!", "").replace("？", "");
                        int i = 0;
                        while (true) {
                            if (i >= VoiceController.wakeWords.length) break;
                            if (stripped.equals(VoiceController.wakeWords[i])) {
                                textOut = null;
                                Log.i("XpDoubao", "voice 剔掉问候语回声: " + (fRec != null ? fRec : fText));
                                break;
                            }
                            i++;
                        }
                    }
                    text = textOut;
                    // Silence or a dropped echo ends this round.
                    if (text == null || text.trim().length() == 0) {
                        SpeechToTextController.cancelDialog();
                        // Only continuous mode with unlimited rounds keeps listening; otherwise
                        // continuous mode is switched off, the toast depends on whether it was on,
                        // and restoreXiaoLing runs.
                        if (VoiceController.continuousMode && VoiceController.maxRounds == Integer.MAX_VALUE) {
                            Log.i("XpDoubao", "voice 静默，继续听（已 " + VoiceController.roundCount + " 轮）");
                            ToastHelper.show(callback.context, "还在听…", 1500L);
                            VoiceController.continueListening();
                        } else {
                            boolean was = VoiceController.continuousMode;
                            VoiceController.continuousMode = false;
                            if (was) {
                                Log.i("XpDoubao", "voice 静默，连续聆听结束（共 " + VoiceController.roundCount + " 轮）");
                                ToastHelper.show(callback.context, "没听清，再见", 1500L);
                            } else {
                                Log.i("XpDoubao", "voice 没听清");
                                ToastHelper.show(callback.context, "没听清，再说一次", 2000L);
                            }
                            VoiceController.restoreXiaoLing();
                        }
                    } else {
                        Log.i("XpDoubao", "voice 自听 text=" + text);
                        try {
                            // Records recognition latency only when a session start time was set;
                            // timing errors never block handling the text.
                            long sessionStart = VoiceController.sessionStartMillis;
                            if (sessionStart > 0L) LinkTimings.record("voice:asr", System.currentTimeMillis() - sessionStart);
                        } catch (Throwable ignored) {}
                        VoiceController.handleRecognizedText(callback.context, text);
                    }
                }
                return;
            }
            // Updates the knowledge base from the network; a null note means nothing changed, and
            // an exception becomes a note naming the exception class. The fetching flag is reset
            // in finally, so a failed pull does not block the next one.
            case 19: {
                boolean ok;
                String note;
                try {
                    note = KnowledgeBase.updateFromNetwork((Context) this.payload);
                    ok = note != null;
                    if (!ok) Log.i("XpDoubao", "知识库未更新，沿用本地内容");
                } catch (Throwable t) {
                    ok = false;
                    Log.w("XpDoubao", "知识库拉取失败: " + t);
                    note = "拉取失败：" + t.getClass().getSimpleName();
                } finally {
                    KnowledgeBase.fetching.set(false);
                }
                // The note is never null when posted, so the receiver can show it directly.
                if (note == null) note = "";
                // Without a settings callback in first there is nobody to notify, and the result
                // is only logged.
                if ((SettingsInputCallback) this.first == null) return;
                // This task rides along as first so the ThreadTask can reach the callback, with ok
                // as its flag.
                new Handler(Looper.getMainLooper()).post(new ThreadTask(0, this, note, ok));
                return;
            }
            case 20:
                showLyricsTestResult();
                return;
            case 21:
                fetchLyricsPreview();
                return;
            case 22:
                verifyActivation();
                return;
            case 23:
                handleQrResponse();
                return;
            case 24:
                handlePollResponse();
                return;
            case 25:
                pollQrStatus();
                return;
            case 26:
                handleBindResponse();
                return;
            case 27: {
                final AllAppsActivity pa = (AllAppsActivity) this.first;
                // Deduplicated by package. selectedLabels is kept parallel to selectedPackages, so both
                // are appended together (the split pick after the cast warning).
                if (!pa.selectedPackages.contains(((WallpaperItem) payload).path)) {
                    // Here the item's path field holds the package name; after appending, the
                    // adapter, the selection display and the buttons are all refreshed.
                    pa.selectedPackages.add(((WallpaperItem) payload).path);
                    pa.selectedLabels.add(((WallpaperItem) payload).label);
                    pa.adapter.notifyDataSetChanged();
                    pa.refreshSelection();
                    pa.refreshButtons();
                }
                return;
            }
            case 28: {
                final AppManagerActivity rm = (AppManagerActivity) ((app.split.TaskRunnable) this.first).payload;
                // Replaces the app list in place with the loaded one, then reapplies the current
                // search text so a reload does not drop the user's filter. A missing search box or
                // null text filters with "".
                rm.appList.clear();
                rm.appList.addAll((ArrayList) payload);
                AppManagerActivity.filterApps(rm, rm.searchBox != null && rm.searchBox.getText() != null
                        ? rm.searchBox.getText().toString() : "");
                return;
            }
            default:
                break;
        }

        // Tail for unmatched types: first is a TaskRunnable whose payload is a ThreadTask
        // targeting DesktopSettingsActivity, with the switch as its payload and its flag as the
        // requested state.
        app.split.TaskRunnable holder = (app.split.TaskRunnable) this.first;
        if (((DesktopSettingsActivity) ((ThreadTask) holder.payload).target).isFinishing()) return;
        ThreadTask task = (ThreadTask) holder.payload;
        String ok = "顶部歌名窗已恢复";
        // A non-null payload message wins; otherwise a set flag reports the window closed, and a
        // clear flag reports it restored.
        if ((String) payload != null) {
            ok = (String) payload;
        } else if (task.flag) {
            ok = "顶部歌名窗已关闭";
        }
        Toast.makeText((DesktopSettingsActivity) task.target, ok, Toast.LENGTH_LONG).show();
        DesktopSettingsActivity target = (DesktopSettingsActivity) task.target;
        // The switch is reset from the stored "hide" preference without firing its listener, so it
        // shows the saved state even if the toggle did not take effect.
        target.setCheckedSilently((CompoundButton) task.payload, target.getApplicationContext().getSharedPreferences("xp_song_window", Context.MODE_PRIVATE).getBoolean("hide", false));
    }

    /**
     * Same fields as the other constructor, but arguments run payload, first, type.
     */
    public MainTask(Object payload, Object first, int type) {
        this.type = type;
        this.payload = payload;
        this.first = first;
    }
}
