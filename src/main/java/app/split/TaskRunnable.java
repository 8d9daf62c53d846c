/*
 * Runs one of many small launcher jobs, picked by the integer tag given at construction, so a
 * single Runnable type can be posted to handlers, threads or views. The payload is cast to the
 * type that the chosen case expects, so the tag and the payload must be paired correctly when the
 * object is built. Many jobs do slow or blocking work: polling a port, sleeping, accepting
 * sockets, decoding video or listing apps. They then post their result back through a handler or
 * runOnUiThread as a MainTask, UiTask or UiActionRunnable. Other jobs reschedule themselves: the
 * file-listing poll re-posts this object, and the spectrum frame re-posts the view's own frame
 * task. Several jobs read or write static state on classes such as VoiceController, PackageTracker
 * and AppColors.
 */
package app.split;

import app.voice.ThreadTask;
import app.voice.PostingObserver;
import app.voice.VoiceController;
import app.voice.EdgeFallback;
import app.voice.TtsBridge;
import app.voice.TaskRunnable2;
import app.voice.BoundsComparator;

import app.launcher.WallpaperSettingsClickListener;
import app.launcher.UiTask;
import app.launcher.OrigLaunchTask;
import app.launcher.OptionListener;
import app.launcher.ActivityTracker;
import app.launcher.KeySettingsClickListener;
import app.launcher.ThemeColors;
import app.launcher.PackageTracker;
import app.launcher.LogUtil;
import app.launcher.WallpaperItem;
import app.launcher.ActivityHolder;
import app.launcher.ContextHolder;

import o.KeyBindings;

import app.adbwifi.AdbWifiBootstrap;
import app.adbwifi.UiActionRunnable;
import app.adbwifi.DeviceSettings;

import app.transfer.TransferServer;

import app.aircon.ui.AutoDismissLayout;
import app.aircon.ui.LyricScrollView;
import app.aircon.ui.ItemActionHandler;
import app.aircon.ui.EventReceiver;

import app.floatwindow.FloatWindowUtils;
import app.floatwindow.PrefsProvider;

import app.feature.FeatureToggle;

import app.diag.LinkTimings;

import adb.AdbClient;
import adb.AdbHelper;
import adb.AdbProvider;

import adb.provider.CarSettingsBus;
import adb.provider.AmStackParser;

import perf.AdbChannelStatus;
import perf.CardHost;

import audio.AudioEffectsManager;
import theme.AppColors;
import theme.ThemeFileHelper;

import island.IslandPrefs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.welrerio.launcher.AllAppsActivity;
import com.welrerio.launcher.AppManagerActivity;
import com.welrerio.launcher.DesktopSettingsActivity;
import com.welrerio.launcher.FileManagerActivity;
import com.welrerio.launcher.IslandSettingsActivity;
import com.welrerio.launcher.KeySettingsActivity;
import com.welrerio.launcher.OrigSettingsActivity;
import com.welrerio.launcher.PermissionCenterActivity;
import com.welrerio.launcher.ThemeEditorActivity;
import com.welrerio.launcher.ui.SpectrumView;
import com.welrerio.launcher.wallpaper.VideoWallpaperView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run; any value not matched by cases 0 to 28 falls into the default
     * branch, which treats payload as a ThemeEditorActivity.
     */
    public final int taskType;
    /**
     * Its runtime type must match the branch, or run throws ClassCastException. Cases 0 and 2
     * never read it, case 10 treats it as an optional Runnable, and cases 23 and 28 cast it inside
     * their methods.
     */
    public final Object payload;

    /**
     * The arguments come in the order payload, then tag, the reverse of the field order.
     */
    public TaskRunnable(Object ctx, int type) {
        this.taskType = type;
        this.payload = ctx;
    }
    @Override
    public final void run() {
        switch (taskType) {
            case 0: reloadAppList(); break;
            case 1: {
                SplitTask t = (SplitTask) payload;
                // Uses owner when it is non-null, otherwise target; whichever is used must hold a
                // String, because both are cast.
                String name = (t.owner != null) ? (String) t.owner : (String) t.target;
                SplitManager.notifySplitChanged(t.context, "已换成：" + name);
                break;
            }
            case 2: detect(); break;
            case 3: acceptLoop((TransferServer) payload); break;
            case 4: dismissDialog((AutoDismissLayout) payload); break;
            case 5: frameTick((LyricScrollView) payload); break;
            case 6: frameTask((SpectrumView) payload); break;
            case 7: dispatchLoop((CarSettingsBus) payload); break;
            case 8: decodeLoop((VideoWallpaperView) payload); break;
            case 9: editLoop((EdgeFallback) payload); break;
            case 10: callbackTask(); break;
            // Runs the nested TaskRunnable synchronously on the current thread, so its own tag
            // decides what happens next.
            case 11: ((TaskRunnable) payload).run(); break;
            case 12: checkMicState((PostingObserver) payload); break;
            case 13: requestUninstall((ItemActionHandler) payload); break;
            case 14: loadTaskList((AppManagerActivity) payload); break;
            case 15: clearAllTrackers((WallpaperSettingsClickListener) payload); break;
            case 16: initDefaultState((WallpaperSettingsClickListener) payload); break;
            case 17: songWindowAction((ThreadTask) payload); break;
            case 18: toggleFeature((OrigLaunchTask) payload); break;
            case 19: removeCustomWallpaper((OptionListener) payload); break;
            case 20: reload((FileManagerActivity) payload); break;
            case 21: applyDefaults((ActivityHolder) payload); break;
            case 22: reloadKeys((KeySettingsActivity) payload); break;
            case 23: resetKeyBindings(); break;
            case 24: recreateActivity((ThreadTask) payload); break;
            case 25: refresh((OrigSettingsActivity) payload); break;
            case 26: syncStack((ContextHolder) payload); break;
            case 27: refreshStatuses((PermissionCenterActivity) payload); break;
            case 28: probeAdbId(); break;
            default: reloadThemeList((ThemeEditorActivity) payload); break;
        }
    }

    /**
     * Listeners run on a copy taken under listenerLock, not under the lock itself. A listener that
     * adds or removes callbacks therefore cannot break this iteration with a concurrent
     * modification, and it does not run while holding the lock.
     */
    private final void dispatchLoop(CarSettingsBus dispatcher) {
        // 监听器以弱引用保存，分发后清理已被回收的项
        boolean hasDeadRef = false;
        ArrayList<WeakReference<Runnable>> snapshot;
        synchronized (dispatcher.listenerLock) {
            // The scheduled flag is reset in its own lock block before the snapshot is copied.
            dispatcher.scheduled = false;
        }
        synchronized (dispatcher.listenerLock) {
            snapshot = new ArrayList<>(dispatcher.callbacks);
        }
        for (WeakReference<Runnable> ref : snapshot) {
            Runnable r = ref.get();
            if (r == null) {
                hasDeadRef = true;
                continue;
            }
            try {
                r.run();
            } catch (Throwable e) {
                LogUtil.e("监听器异常: ", e, "XpUiBus");
            }
        }
        if (hasDeadRef) {
            synchronized (dispatcher.listenerLock) {
                // Walks backwards so that removing by index does not shift entries not yet
                // checked. Every entry is checked again under the lock, because the list may have
                // changed since the snapshot.
                for (int i = dispatcher.callbacks.size() - 1; i >= 0; i--) {
                    if (((WeakReference<?>) dispatcher.callbacks.get(i)).get() == null) {
                        dispatcher.callbacks.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Empties the in-memory binding cache and stores an empty JSON object as the persisted map,
     * both inside a lock on KeyBindings.class. Code that takes the same lock sees both changes
     * together. Here payload must be a KeySettingsClickListener, whose activity is then refreshed.
     */
    private void resetKeyBindings() {
        Context appCtx = ((KeySettingsClickListener) payload).activity;
        HashMap map = KeyBindings.get(appCtx).cache;
        synchronized (KeyBindings.class) {
            map.clear();
            appCtx.getApplicationContext().getSharedPreferences("key_binding", Context.MODE_PRIVATE)
                    .edit().putString("map", "{}").apply();
        }
        ((KeySettingsClickListener) payload).activity.refresh();
    }

    private void refreshStatuses(PermissionCenterActivity activity) {
        activity.refreshStatuses();
    }

    /**
     * The item's path field holds the package name. The method returns silently when there is no
     * host activity or the name is null or empty.
     */
    private void requestUninstall(ItemActionHandler handler) {
        AllAppsActivity activity = (AllAppsActivity) handler.host;
        WallpaperItem entry = (WallpaperItem) handler.extra;
        if (activity == null) return;
        String packageName = entry.path;
        if (packageName == null || packageName.length() == 0) return;
        // The target activity, package and label are stored in static fields before the uninstall
        // screen opens, so the removal broadcast that arrives later can be matched to this
        // request.
        PackageTracker.activity = activity;
        PackageTracker.pendingPackage = packageName;
        PackageTracker.pendingLabel = entry.label;
        // 首次卸载时注册包移除广播
        if (PackageTracker.receiver == null) {
            PackageTracker.receiver = new EventReceiver(activity, 5);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: URI as their data, so the filter needs this
            // scheme or it matches nothing.
            filter.addDataScheme("package");
            try {
                activity.registerReceiver(PackageTracker.receiver, filter);
            } catch (Throwable t) {
                Log.e("XpUninstall", "注册卸载监听失败: " + t);
                PackageTracker.receiver = null;
            }
        }
        try {
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packageName));
            // Asks the system uninstaller to return a result; NEW_TASK allows the launch even from
            // a non-activity context.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            Log.i("XpUninstall", "已调起系统卸载界面: " + packageName);
            try {
                Toast.makeText(activity, "请在系统界面确认卸载", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            Log.e("XpUninstall", "调起系统卸载界面失败: " + t);
            String msg = "无法打开系统卸载界面：" + t.getMessage();
            try {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {
            }
            // When the uninstall screen cannot be opened, the pending state stored above is
            // cleared through reset.
            PackageTracker.reset(activity);
        }
        // This delayed task is posted 180000 ms, or three minutes, later on both the success and
        // the failure path.
        PackageTracker.handler.postDelayed(new TaskRunnable2(16), 180000L);
    }

    /**
     * Runs the float-window action with the task's flag on this thread, then posts the returned
     * reason string to the settings activity's handler as MainTask 29.
     */
    private void songWindowAction(ThreadTask task) {
        DesktopSettingsActivity settings = (DesktopSettingsActivity) task.target;
        String reason = FloatWindowUtils.runSongWindowAction(settings, task.flag);
        settings.mainHandler.post(new MainTask(29, this, reason, false));
    }

    /**
     * Polls the ADB port every 1.2 s for up to 8 s. If the port never opens, it is checked 7 times
     * (at 0, 1.2 … 7.2 s), the 8.4 s check passes the deadline, and false is posted. An
     * interrupted sleep is ignored and polling continues.
     */
    private void detect() {
        boolean exporting = true;
        long deadlineMs = System.currentTimeMillis() + 8_000;
        while (true) {
            if (System.currentTimeMillis() >= deadlineMs) {
                exporting = false;
                break;
            }
            if (!AdbWifiBootstrap.isAdbPortOpen()) {
                try {
                    Thread.sleep(1_200);
                } catch (Throwable ignored) {
                }
            } else {
                break;
            }
        }

        boolean finalExporting = exporting;
        // True means the port opened before the deadline.
        AdbWifiBootstrap.mainHandler.post(new UiActionRunnable(this, finalExporting, 0));
    }

    /**
     * Queries the app list with both flags set and posts the resulting list to SplitController's
     * handler as MainTask 1.
     */
    private void reloadAppList() {
        ArrayList windows = ActivityTracker.queryApps(SplitController.context, true, true);
        SplitController.handler.post(new MainTask(1, this, windows, false));
    }

    /**
     * Updates sessionActive and logs only when the mic state differs from the stored value, so
     * repeated polling with no change does nothing.
     */
    private void checkMicState(PostingObserver postingObserver) {
        boolean speaking = VoiceController.isMicBusy(postingObserver.context);
        if (speaking != VoiceController.sessionActive) {
            VoiceController.sessionActive = speaking;
            Log.i("XpDoubao", "SPEECH_SPEAK=" + (speaking ? "1" : "0") + "（观察，不拦截）");
        }
    }

    private void dismissDialog(AutoDismissLayout layout) {
        Dialog dialog = layout.dialog;
        // A null or already hidden dialog is left alone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Clears the pending-reply flag and its deadline before anything else. The elapsed time is
     * recorded only when a session start was set; for example, a start at 1000 ms and now 3500 ms
     * records 2500 ms. Errors while recording are swallowed so the callback still runs.
     */
    private void callbackTask() {
        VoiceController.replyPending = false;
        VoiceController.replyDeadline = 0;
        try {
            // 记录从会话开始到回答的耗时
            long ignitedAt = VoiceController.sessionStartMillis;
            if (ignitedAt > 0) LinkTimings.record("voice:answer", System.currentTimeMillis() - ignitedAt);
        } catch (Throwable ignored) {
        }
        // Here payload is an optional Runnable, and null is skipped.
        Runnable done = (Runnable) payload;
        if (done != null) {
            done.run();
        }
    }

    /**
     * The argument is not read; the pending TTS callback is completed through TtsBridge.
     */
    private void editLoop(EdgeFallback edgeFallback) {
        Log.i("XpDoubao", "edge 播完");
        TtsBridge.completePendingCallback();
    }

    /**
     * Queries apps with both flags off, sorts them with BoundsComparator(5), and hands the sorted
     * list to the activity's UI thread as MainTask 28.
     */
    private void loadTaskList(AppManagerActivity activity) {
        ArrayList stack = ActivityTracker.queryApps(activity, false, false);
        Collections.sort(stack, new BoundsComparator(5));
        activity.runOnUiThread(new MainTask(28, this, stack, false));
    }

    private void initDefaultState(WallpaperSettingsClickListener listener) {
        Context context = listener.activity;

        // 恢复初始安装状态：壁纸、桌面列数、主题与各项开关
        PrefsProvider.clearPrefs(context);
        PrefsProvider.getPrefs(context).edit().putBoolean("wallpaper_carousel", false).apply();
        context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .edit().putInt("grid_columns", 6).apply();
        ThemeColors.setMode(context, 0);
        AppColors.current = AppColors.createDefault();
        try {
            // A failure to drop the active theme pack is ignored, so the remaining resets still
            // run.
            context.getSharedPreferences("xp_theme_pack", Context.MODE_PRIVATE)
                    .edit().remove("active").apply();
        } catch (Throwable ignored) {
        }
        PrefsProvider.getPrefs(context).edit().putBoolean("dynamic_wallpaper", true).apply();
        // Empty lists are saved for the dock items and the channel status list.
        AmStackParser.saveDockItems(context, new ArrayList<>());
        AdbChannelStatus.save(context, new ArrayList<>());
        DeviceSettings.setDefaultState(context, true);
        // The activity is refreshed only after every store has been rewritten.
        listener.activity.refreshState();
        Toast.makeText(listener.activity, "已恢复到初始安装状态", Toast.LENGTH_SHORT).show();
    }

    private void applyDefaults(ActivityHolder holder) {
        IslandPrefs.setEnabled(holder.activity, true);
        String[] keys = IslandPrefs.islandKeys;
        // Touches only the first three entries of islandKeys, so that array must hold at least
        // three keys or this throws. Each of those lanes becomes visible, bold and animated with
        // alpha 0.5.
        for (int i = 0; i < 3; i++) {
            String key = keys[i];
            IslandPrefs.setLaneVisible(holder.activity, key, true);
            IslandPrefs.setLaneBold(holder.activity, key, true);
            IslandPrefs.setLaneAnimated(holder.activity, key, true);
            IslandPrefs.setLaneAlpha(holder.activity, key, 0.5F);
        }
        IslandPrefs.setBarHeight(holder.activity, 16);
        IslandPrefs.setBarMargin(holder.activity, 92);
        IslandPrefs.getPrefs(holder.activity).edit().putBoolean("show_light", true).apply();
        IslandPrefs.getPrefs(holder.activity).edit().putBoolean("show_nav", true).apply();
        IslandPrefs.getPrefs(holder.activity).edit().putBoolean("show_lyric", true).apply();
        IslandPrefs.getPrefs(holder.activity).edit().putBoolean("show_lanes", true).apply();
        // After the preferences are written, the static defaults are applied and the activity is
        // recreated so that it rebuilds itself from the new values.
        IslandSettingsActivity.applyDefaults();
        holder.activity.recreate();
    }

    /**
     * Accepts one client at a time and handles it on this same thread, so the next accept waits
     * until handleClient returns. The client socket is always closed in finally. The loop ends
     * only when running turns false. Errors are logged only while running is still true.
     */
    private void acceptLoop(TransferServer transferServer) {
        while (transferServer.running) {
            Socket client = null;
            try {
                client = transferServer.serverSocket.accept();
                TransferServer.handleClient(transferServer, client);
            } catch (Throwable throwable) {
                if (transferServer.running) {
                    Log.w("XpTransfer", "accept fail: " + throwable);
                }
            } finally {
                if (client != null) {
                    try {
                        client.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    /**
     * The sleep delays the read by 3.2 s, and an interrupt is ignored.
     */
    private void probeAdbId() {
        // 延迟后读取 adb 的 id，结果交回界面线程
        try {
            Thread.sleep(3_200);
        } catch (InterruptedException ignored) {
        }
        Context ctx = ((ContextHolder) payload).activity;
        String id = null;
        try {
            AdbProvider provider = AdbHelper.provider;
            // An AdbClient provider has its attempt count reset before the read.
            if (provider instanceof AdbClient) {
                ((AdbClient) provider).resetAttempts();
            }
            String v = provider.getStoredValue(ctx.getApplicationContext(), "id");
            Log.i("XpAdb", "probe id → [" + v + "]");
            // A null, empty or whitespace-only value, or any exception, leaves id as null.
            // Otherwise the trimmed value is kept, and either result is posted as UiTask 7.
            if (v != null && v.trim().length() != 0) {
                id = v.trim();
            }
        } catch (Throwable ignored) {
        }
        ((ContextHolder) payload).activity.mainHandler.post(new UiTask(this, id, 7));
    }

    private void reloadKeys(KeySettingsActivity keySettingsActivity) {
        String[] keyLabels = KeySettingsActivity.keyNames;
        keySettingsActivity.reloadKeys();
    }

    private void clearAllTrackers(WallpaperSettingsClickListener listener) {
        PrefsProvider.clearPrefs(listener.activity);
        listener.activity.refreshState();
        Toast.makeText(listener.activity, "壁纸已重置", Toast.LENGTH_SHORT).show();
    }

    /**
     * The target is an OrigSettingsActivity; payload carries the component name and flag carries
     * the new state. The message returned by setFeatureEnabled is posted to the activity's handler
     * as UiTask 6.
     */
    private void recreateActivity(ThreadTask task) {
        String msg = FeatureToggle.setFeatureEnabled((OrigSettingsActivity) task.target,
                (String) task.payload, task.flag);
        ((OrigSettingsActivity) task.target).handler.post(new UiTask(this, msg, 6));
    }

    /**
     * Applies the enabled state to the named component, then posts the returned message to the
     * activity's main handler as UiTask 0.
     */
    private void toggleFeature(OrigLaunchTask task) {
        Context activity = task.activity;
        String componentName = task.componentName;
        boolean enabled = task.enabled;
        String msg = FeatureToggle.setFeatureEnabled(activity, componentName, enabled);
        task.activity.mainHandler.post(new UiTask(this, msg, 0));
    }

    private void refresh(OrigSettingsActivity origSettingsActivity) {
        origSettingsActivity.refresh();
    }

    private void syncStack(ContextHolder holder) {
        // Passes the application context rather than the activity.
        AmStackParser.refreshStack(holder.activity.getApplicationContext());
    }

    private void reloadThemeList(ThemeEditorActivity themeEditorActivity) {
        File target = ThemeFileHelper.locateThemeFile(themeEditorActivity, themeEditorActivity.themeItem.name);
        //noinspection ResultOfMethodCallIgnored
        boolean deleted = (target != null && target.isFile() && target.delete());
        Toast.makeText(themeEditorActivity, deleted ? "已删除" : "删除失败", Toast.LENGTH_SHORT).show();
        themeEditorActivity.refreshThemes();
    }

    private void frameTick(LyricScrollView view) {
        // Settles the view only when it is not in settle-only mode, an animation is running and
        // the scroller has finished.
        if (!view.settleOnly && view.animating && view.scroller.isFinished()) view.settle();
    }

    private void frameTask(SpectrumView view) {
        // The flag is cleared first, so the rescheduling check at the end can post again; if it
        // stayed true, this frame loop would never continue.
        view.scheduled = false;
        // A stopped view returns without posting a new frame, which ends the loop.
        if (!view.running) return;

        long now = SystemClock.uptimeMillis();
        AudioEffectsManager effects = view.effects;
        // With a live analyser, 56 bands are copied directly, so the bands array must hold at
        // least 56 values.
        if (effects != null && effects.isAvailable()) {
            // 真实频谱：直接取分析器频段
            float[] fft = effects.bands;
            for (int i = 0; i < 56; i++) view.displayLevels[i] = fft[i];

            // 有新的节拍时间戳时触发一次脉冲
            long audioTs = effects.timestamp;
            // The pulse fires once for each new timestamp: the last stamp seen is kept, and the
            // same stamp is not counted again.
            if (audioTs > 0 && audioTs != view.lastAudioStamp) {
                view.lastAudioStamp = audioTs;
                view.pulse = 1;
                view.beatPending = true;
            }

            for (int i = 0; i < 56; i++) view.drawLevels[i] = view.displayLevels[i];
        } else {
            if (view.playing || view.visible) {
                // 模拟频谱：按节拍生成各条目标高度
                long elapsed;
                // The first tick after a stop assumes 16 ms. Later gaps are capped at 200 ms, so a
                // long pause adds at most 200 ms to the beat accumulator.
                if (view.lastTickMillis == 0) elapsed = 16;
                else elapsed = Math.min(200, now - view.lastTickMillis);
                view.lastTickMillis = now;

                // For example, at 120 bpm the interval is 500 ms; an accumulator of 450 plus 80 ms
                // reaches 530, fires one beat and keeps 30. With a bpm of 0 the interval is
                // infinite, so no beat fires and the beat-synced phase stays 0.
                double interval = 60_000.0D / (double) view.bpm;
                view.beatAccum = view.beatAccum + (double) elapsed;
                while (view.beatAccum >= interval) {
                    view.beatAccum = view.beatAccum - interval;
                    view.pulse = 1;
                    view.beatPending = true;
                }
                // The pulse decays by 10% per frame; after 10 frames it is about 0.35.
                view.pulse = view.pulse * 0.9D;

                // Bar targets are regenerated at most once every 42 ms, while the smoothing below
                // still runs on every frame.
                if (now - view.lastDrawMillis >= 42) {
                    view.lastDrawMillis = now;
                    view.frameCount += 1;
                    float phase;
                    // With beat sync on, the position inside the current beat maps to a phase of 0
                    // to about 2π. Otherwise the phase advances by 0.165 per generated frame.
                    if (view.beatSync) phase = (float) (view.beatAccum / interval * 6.2832);
                    else phase = view.frameCount * 0.165F;
                    // With pulse 1 and intensity 1, headroom is 1.27 × 1.37 ≈ 1.74; with both at 0
                    // it is 0.72 × 0.42 ≈ 0.30. Without beat sync it is 1.
                    float headroom = view.beatSync
                            ? (0.72F + (float) view.pulse * 0.55F) * (0.42F + view.intensity * 0.95F) : 1.0F;
                    for (int i = 0; i < 56; i++) {
                        // Base height rises with the bar index, from 0.18 at bar 0 to 0.96 at bar
                        // 55.
                        float base = (float) Math.pow((float) i / 55.0F, 0.62D) * 0.78F + 0.18F;
                        // Each sine is mapped to the range 0 to 1 and weighted 0.36, 0.28, 0.21
                        // and 0.15. The weights sum to 1, so wave stays between 0 and 1.
                        float wave = ((float) Math.sin(phase * 2.3F + (float) i * 0.53F) * 0.5F + 0.5F) * 0.36F
                                + ((float) Math.sin(phase * 4.9F + (float) i * 1.37F) * 0.5F + 0.5F) * 0.28F
                                + ((float) Math.sin(phase * 8.3F - (float) i * 0.91F) * 0.5F + 0.5F) * 0.21F
                                + ((float) Math.sin(phase * 13.1F + (float) i * 2.11F) * 0.5F + 0.5F) * 0.15F;
                        // Random noise scales each bar by a factor from 0.55 to 1.40.
                        float noise = 0.55F + view.random.nextFloat() * 0.85F;
                        float target = base * wave * noise * headroom;
                        // Targets are clamped to the range 0.06 to 1.
                        if (target < 0.06F) target = 0.06F;
                        else if (target > 1.0F) target = 1.0F;
                        view.targetLevels[i] = target;
                    }
                }
            } else {
                // 停止：目标条逐渐衰减
                view.lastTickMillis = 0;
                // Zeroing lastTickMillis makes the next start use the 16 ms first tick. Meanwhile
                // targets shrink by 12% per frame.
                for (int i = 0; i < 56; i++) view.targetLevels[i] *= 0.88F;
            }

            // 显示平滑：上升快、下落慢
            for (int i = 0; i < 56; i++) {
                float targ = view.targetLevels[i];
                float current = view.displayLevels[i];
                float newValue;
                if (targ > current) {
                    newValue = current + (targ - current) * 0.88F;
                } else {
                    newValue = current + (targ - current) * 0.2F;
                }
                view.displayLevels[i] = newValue < 0.001F ? 0.0F : newValue;
            }

            for (int i = 0; i < 56; i++) view.drawLevels[i] = view.displayLevels[i];
        }

        // 按是否有声音、是否还有可见的条决定重绘与下一帧间隔
        boolean overlayOpen = FloatWindowUtils.enabled || SplitManager.splitActive;
        boolean audioActive = view.playing || view.visible
                || (view.effects != null && view.effects.isAvailable());
        boolean active = audioActive;
        if (!active) {
            for (int i = 0; i < 56; i++)
                if (view.displayLevels[i] > 0.001F) {
                    active = true;
                    break;
                }
        }
        if (overlayOpen && active && !CardHost.isSuspended()) view.invalidate();
        // With the overlay closed, the next frame comes after 100 ms and nothing is redrawn.
        // Otherwise it comes after 16 ms while audio is active, 33 ms while bars are still
        // decaying, and 200 ms when everything is idle.
        long nextInterval = !overlayOpen ? 100 : audioActive ? 16 : active ? 33 : 200;
        // Posts only if the view is still running and no frame is already queued.
        if (view.running && !view.scheduled) {
            view.scheduled = true;
            view.postDelayed(view.frameTask, nextInterval);
        }
    }

    /**
     * Feeds samples from the extractor into the codec and renders each decoded frame at its
     * presentation time, looping back to the start at end of stream. It runs until running turns
     * false or a call throws.
     */
    private void decodeLoop(VideoWallpaperView view) {
        MediaCodec codec = view.codec;
        MediaExtractor extractor = view.extractor;
        if (codec == null || extractor == null) return;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputEos = false;
        long baseWallClockNs = 0;
        long basePtsUs = -1;
        long decodedFrames = 0;

        while (view.running) {
            try {
                if (!inputEos) {
                    // Both dequeue calls wait at most 10 ms (10_000 µs), so the loop checks
                    // running again at least that often.
                    int inputIdx = codec.dequeueInputBuffer(10_000);
                    if (inputIdx >= 0) {
                        ByteBuffer in = codec.getInputBuffer(inputIdx);
                        if (in != null) {
                            in.clear();
                            int n = extractor.readSampleData(in, 0);
                            // A negative read means the samples are used up. An empty buffer with
                            // the end-of-stream flag is queued, and no more input is fed until the
                            // loop restart below clears inputEos.
                            if (n < 0) {
                                codec.queueInputBuffer(inputIdx, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputEos = true;
                            } else {
                                codec.queueInputBuffer(inputIdx, 0, n,
                                        extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                }
                int outIdx = codec.dequeueOutputBuffer(info, 10_000);
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.i("XpVideoWP", "输出格式: " + codec.getOutputFormat());
                } else if (outIdx >= 0) {
                    boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    if (eos) {
                        // 播完后回到开头循环播放
                        codec.releaseOutputBuffer(outIdx, false);
                        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        try {
                            codec.flush();
                        } catch (Throwable t) {
                            Log.w("XpVideoWP", "flush 失败: " + t);
                        }
                        Log.i("XpVideoWP", "视频循环一次，共渲染 " + decodedFrames + " 帧");
                        decodedFrames = 0;
                        basePtsUs = -1;
                        inputEos = false;
                    } else if (info.size > 0) {
                        long ptsUs = info.presentationTimeUs;
                        // The first frame after a start or a loop fixes the time base: its
                        // timestamp maps to now plus 30 ms.
                        if (basePtsUs < 0) {
                            basePtsUs = ptsUs;
                            baseWallClockNs = System.nanoTime() + 30_000_000L;
                        }
                        // 按时间戳等待到该帧的显示时刻，单次最多 100ms
                        long deltaMs = ((ptsUs - basePtsUs) * 1000L + baseWallClockNs
                                - System.nanoTime()) / 1_000_000L;
                        if (deltaMs > 0) SystemClock.sleep(Math.min(deltaMs, 100));
                        // Rendering is requested only here; format changes and empty buffers are
                        // never shown.
                        codec.releaseOutputBuffer(outIdx, true);
                        decodedFrames++;
                    } else {
                        codec.releaseOutputBuffer(outIdx, false);
                    }
                }
            } catch (Throwable t) {
                // Any error stops decoding for good; it is logged only while the view still counts
                // as running.
                if (view.running) LogUtil.e("解码循环中断: ", t, "XpVideoWP");
                break;
            }
        }
    }

    /**
     * Checks the current directory every 1500 ms and calls reload only when the listing hash
     * changes. An inactive or finishing activity returns before the re-post, which stops the
     * polling. A null directory passes null to listingHash, and errors are logged without stopping
     * the polling.
     */
    private void reload(FileManagerActivity activity) {
        if (!activity.active || activity.isFinishing()) return;
        try {
            File dir = activity.currentDir;
            File[] files = dir != null ? dir.listFiles() : null;
            // 目录内容变化时才重新加载
            int h = FileManagerActivity.listingHash(files);
            if (h != activity.lastListingHash) activity.reload();
        } catch (Throwable t) {
            LogUtil.e("刷新异常: ", t, "XpFileMgr");
        }
        activity.handler.postDelayed(this, 1500);
    }

    private void removeCustomWallpaper(OptionListener listener) {
        Context context = (DesktopSettingsActivity) listener.host;
        // The path is taken from the payload list at the listener's index. A null or empty path
        // skips every store change, but the screen is still refreshed and the toast is still
        // shown.
        String path = (String) ((ArrayList) listener.payload).get(listener.index);
        // The list read, the edit and the save happen under the FloatWindowUtils class lock. The
        // list is saved only when the path was actually in it.
        synchronized (FloatWindowUtils.class) {
            if (path != null && path.length() != 0) {
                ArrayList<String> list = new ArrayList<>(FloatWindowUtils.loadCustomWallpaperList(context));
                if (list.remove(path)) {
                    FloatWindowUtils.saveCustomWallpaperList(context, list);
                }
                try {
                    // 只删除应用私有目录下的壁纸文件
                    File src = new File(path);
                    File dir = context.getFilesDir();
                    // The file is deleted only when it is a regular file whose parent, compared as
                    // an absolute path string, equals the app's files directory. Files in other
                    // places are only dropped from the list.
                    if (src.isFile() && src.getParentFile() != null
                            && src.getParentFile().getAbsolutePath().equals(dir.getAbsolutePath())) {
                        //noinspection ResultOfMethodCallIgnored
                        src.delete();
                    }
                } catch (Throwable t) {
                    Log.w("XpWallStore", "删除自定义壁纸文件失败: " + t);
                }
                String current = context.getSharedPreferences("launcher_prefs",
                        Context.MODE_PRIVATE).getString("bg_image_uri", "");
                // A background image that points at the removed path is reset to an empty string.
                if (current.equals(path)) {
                    context.getSharedPreferences("launcher_prefs",
                            Context.MODE_PRIVATE).edit().putString("bg_image_uri", "").apply();
                }
                // The saved wallpaper index is clamped after the list shrinks.
                FloatWindowUtils.clampWallpaperIndex(context);
            }
        }
        DesktopSettingsActivity activity = (DesktopSettingsActivity) listener.host;
        activity.refreshState();
        Toast.makeText(activity, "已删除", Toast.LENGTH_SHORT).show();
    }
}
