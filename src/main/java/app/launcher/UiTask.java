/*
 * Runs one of many small jobs chosen by taskId, and target and payload carry the objects each job
 * casts them to. Many jobs form two-step chains: one branch does the work, then posts a new UiTask
 * with itself as target so the follow-up can reach the original objects (10 posts 9, 13 posts 12,
 * and 5 posts 4 and runs 21 on the main thread). The largest branch opens two or three apps as
 * freeform windows and matches them to tasks read from "am stack list". adoptWindowSlots, run as
 * case 20, matches those same slots again later. Other branches show toasts and refresh screens
 * after feature changes, file actions or rule runs, poll and publish air-conditioner state, and
 * apply lyric lines only while their session or track still matches.
 */
package app.launcher;

import app.diag.ErrorLogger;
import android.view.View;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.launcher.DesktopSettingsActivity;
import com.welrerio.launcher.FileManagerActivity;
import com.welrerio.launcher.MultiWindowActivity;
import com.welrerio.launcher.OrigSettingsActivity;
import com.welrerio.launcher.ProjectionActivity;
import com.welrerio.launcher.ThemeStoreActivity;
import com.welrerio.launcher.XpSpaceSettingsActivity;
import com.welrerio.launcher.a11y.XpDialogClicker;
import com.welrerio.launcher.lyric.ImmersiveLyricActivity;
import com.welrerio.launcher.lyrics.DesktopLyricView;

import app.aircon.ui.AirConView;
import app.aircon.ui.DialogHolder;
import app.aircon.ui.DialogUtils;
import app.aircon.ui.SettingsRowBuilder;
import app.floatwindow.FloatWindowUtils;
import app.floatwindow.MultiTaskRunnable;
import app.ixrivia.IxriViaManager;
import app.freeform.FreeformSessions;
import app.freeform.FreeformTickTask;
import app.freeform.FreeformWindowInfo;
import app.freeform.StackTask;
import island.IslandManager;
import app.island.IslandRequest;
import app.install.UsbAuthState;
import app.labels.SameScreen;
import lyric.LyricInfo;
import app.message.ResultListener;
import app.split.BackgroundTask;
import app.split.BackgroundTask3;
import app.split.MainTask;
import app.split.TaskRunnable;
import app.toast.DeferredAction;
import app.toast.Camera360;
import app.toast.CarCheck;
import app.voice.ThreadTask;
import adb.AdbHelper;
import adb.AdbProvider;
import adb.provider.AmStackParser;
import adb.provider.CarSettingsBus;
import icon.IconSnapshot;
import model.LyricCheckTask;
import model.LyricStatusTarget;
import model.PassengerLyricCheck;
import model.PassengerLyricOverlay;
import perf.AppUsageEntry;
import perf.NavCardView;
import perf.PrefStore;
import app.feature.FeatureToggle;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Every branch casts target and payload to the types its taskId expects. If a UiTask is built with
 * a taskId whose branch expects other types, the ClassCastException appears only when run()
 * executes, not at construction.
 */
public final class UiTask implements Runnable {
    /**
     * Selects the branch of run(). Values 0 to 28 have their own cases, and any other value
     * reaches the NavCardView snapshot step after the switch.
     */
    public final int taskId;
    public final Object target;
    public final Object payload;

    /**
     * Stores owner as target. Call sites in this file pass this task or an activity as owner, so a
     * follow-up task can reach back to the object that started the chain.
     */
    public UiTask(Object owner, Object payload, int taskId) {
        this.taskId = taskId;
        this.target = owner;
        this.payload = payload;
    }

    /**
     * Sets the same three fields as the other constructor, with taskId first and payload before
     * target. The boolean changes no field.
     */
    public UiTask(int taskId, Object payload, Object target, boolean ignored) {
        this.taskId = taskId;
        this.payload = payload;
        this.target = target;
    }

    @Override public void run() {
        // Every case ends with return, so only the default label falls through to the snapshot
        // call at the end of run().
        switch (taskId) {
        case 0: {
            // target is the TaskRunnable whose payload carries the activity, component name,
            // requested state and toggle for this feature change.
            TaskRunnable task = (TaskRunnable) target;
            OrigLaunchTask c = (OrigLaunchTask) task.payload;
            // Once the activity is finishing, no toast is shown and the toggle is left as it is.
            if (!c.activity.isFinishing()) {
                DesktopSettingsActivity activity = c.activity;
                String msg = (String) this.payload;
                // A non-null payload is shown as is. With null, the feature label plus an on or
                // off suffix chosen by c.enabled is shown.
                Toast.makeText(activity, msg != null ? msg
                        : FeatureToggle.getFeatureLabel(c.componentName) + (c.enabled ? " 已开启" : " 已关闭"), Toast.LENGTH_LONG).show();
                String cn = c.componentName;
                // The toggle is set from the stored "xp_orig" preference, which defaults to true,
                // not from c.enabled. So if the stored value did not change, the switch goes back
                // to what is stored.
                android.content.SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("xp_orig", Context.MODE_PRIVATE);
                boolean eff = sp.getBoolean(cn, true);
                activity.setCheckedSilently(c.toggle, eff);
            }
            return;
        }
        case 1: {
            File f = (File) payload;
            // A null result is treated as success, and any other value is shown as the failure
            // reason in a longer toast.
            final String err = FileManagerActivity.deleteEntry(f);
            final FileManagerActivity fm = (FileManagerActivity) target;
            final String msg;
            if (err == null) {
                msg = "已删除：" + f.getName();
                Log.i("XpFileMgr", "删除成功 " + f.getAbsolutePath());
                Toast.makeText(fm, msg, Toast.LENGTH_SHORT).show();
            } else {
                msg = "删除失败：" + err;
                Log.w("XpFileMgr", "删除失败 " + f.getAbsolutePath() + " → " + err);
                Toast.makeText(fm, msg, Toast.LENGTH_LONG).show();
            }
            // The list is reloaded on both paths, so it matches the file system whichever way the
            // delete went.
            fm.reload();
            return;
        }
        case 2: {
            ActivityRef ar = (ActivityRef) target;
            final File f = (File) payload;
            final String msg;
            // Both isFinishing and isDestroyed are checked, so a file received after the screen
            // closed causes no reload and no toast.
            if (!ar.activity.isFinishing() && !ar.activity.isDestroyed()) {
                ar.activity.reload();
                msg = "已接收：" + f.getName();
                Toast.makeText(ar.activity, msg, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        case 3: {
            // items and names are filled together, but names starts with a clear entry, so names
            // index i+1 belongs to items index i. For payload [A enabled, B disabled, C enabled],
            // names is [clear, A, C] and items is [A, C].
            final ArrayList<WallpaperItem> items = new ArrayList();
            ArrayList<String> names = new ArrayList();
            names.add("（清空这个窗口）");
            for (int i = 0; i < ((ArrayList) payload).size(); i++) {
                WallpaperItem it = (WallpaperItem) ((ArrayList) payload).get(i);
                if (!it.enabled) continue;
                items.add(it);
                names.add(it.label);
            }
            final MultiTaskRunnable s = (MultiTaskRunnable) target;
            // which is the zero-based window slot and is shown to the user as which+1, so slot 0
            // appears as window 1.
            final int which = s.arg;
            final UiTask outer = this;
            DialogUtils.showChoice((MultiWindowActivity) s.target,
                    "选择第 " + (which + 1) + " 窗应用", null,
                    names.toArray(new String[0]), new SettingsRowBuilder(5, outer, items, false), "取消");
            return;
        }
        case 4: {
            // target is the case-5 UiTask that posted this one, so pop1.target is the
            // MultiWindowActivity that asked for the launch.
            UiTask pop1 = (UiTask) target;
            String msg = (String) payload;
            // A null message means the launch path ended without an error text, so only the
            // refresh runs.
            if (msg != null) {
                Toast.makeText((MultiWindowActivity) pop1.target, msg, Toast.LENGTH_LONG).show();
            }
            ((MultiWindowActivity) pop1.target).refreshUi();
            return;
        }
        case 5: {
            // The steps run in order: check the request, launch each package into its own window,
            // match each window to a task from "am stack list", then send the result text back
            // through case 4. Between steps it waits through FreeformSessions.pause, and it hands
            // UI work over with runOnMain and runOnUiThread.
            MultiWindowActivity open = (MultiWindowActivity) target;
            ArrayList<String> pkgs = (ArrayList<String>) payload;
            String err;
            // Each failure sets err and breaks out of this labelled block. The single
            // runOnUiThread call after the block then reports every outcome, including success
            // with err null.
            check:
            {
                // Only 2 or 3 packages are accepted, so a list of 1 or 4 entries stops here.
                if (open == null || pkgs.size() < 2 || pkgs.size() > 3) {
                    err = "多窗需要 2 或 3 个应用";
                    break check;
                }
                // 同一个包不能占两个窗口
                for (int i = 0; i < pkgs.size(); i++) {
                    for (int j = i + 1; j < pkgs.size(); j++) {
                        // Each pair is compared once with j greater than i, so ["a","b","a"] fails
                        // at i=0, j=2. A pair whose first element is null is not compared.
                        if (pkgs.get(i) != null && pkgs.get(i).equals(pkgs.get(j))) {
                            err = "同一个应用不能占两个窗口";
                            break check;
                        }
                    }
                }
                // Falls back to the activity itself when there is no application context.
                Context ctx = open.getApplicationContext();
                if (ctx == null) {
                    ctx = open;
                }
                // freeform 支持：系统配置、系统特性或全局开关任一成立即可
                boolean ok;
                try {
                    Resources r = Resources.getSystem();
                    // getIdentifier returns 0 when the resource does not exist. That case is
                    // treated as unsupported, so getBoolean is never called with id 0.
                    int id = r.getIdentifier("config_freeformWindowManagement", "bool", "android");
                    ok = id != 0 && r.getBoolean(id);
                } catch (Throwable ignored) {
                    ok = false;
                }
                if (!ok) {
                    try {
                        ok = ctx.getPackageManager().hasSystemFeature("android.software.freeform_window_management");
                    } catch (Throwable ignored) {
                        ok = false;
                    }
                }
                if (!ok) {
                    try {
                        // Only the exact value 1 counts, and a missing setting reads as 0.
                        ok = Settings.Global.getInt(ctx.getContentResolver(), "enable_freeform_support", 0) == 1;
                    } catch (Throwable ignored) {
                        ok = false;
                    }
                }
                if (!ok) {
                    err = "当前系统不支持 freeform 多窗";
                    break check;
                }
                // The stack reads below go through this ADB provider, so without a connection the
                // flow ends before any app is started.
                if (!AdbHelper.provider.isAutoBootstrap(ctx)) {
                    err = "本机 ADB 未连接";
                    break check;
                }
                // 先在主线程取出当前会话的窗口，再把它们放回上次的位置
                ArrayList<FreeformWindowInfo> plan = new ArrayList();
                Rect[] lastBounds = new Rect[1];
                // Task 21 fills plan with the current windows and lastBounds[0] with the saved
                // bounds. The loop below reads both right away, so it depends on that task having
                // run by then.
                FreeformSessions.runOnMain(new UiTask(21, plan, lastBounds, false));
                Iterator<FreeformWindowInfo> it = plan.iterator();
                while (it.hasNext()) {
                    FreeformSessions.applyBounds(ctx, it.next(), lastBounds[0]);
                }
                final ArrayList<String> requested = new ArrayList<>(pkgs);
                final int count = requested.size();
                final Rect disp = AmStackParser.getDisplayBounds(ctx);
                // The display is split into count rectangles with a 12 dp gap converted to pixels.
                // Each slot gets a copy of bounds[mi], so later changes to a slot's rect do not
                // touch this shared array.
                final Rect[] bounds = AmStackParser.splitBounds(disp, count, AmStackParser.dpToPx(ctx, 12.0F));
                ArrayList<FreeformWindowInfo> slots = new ArrayList();
                for (int mi = 0; mi < count; mi++) {
                    FreeformWindowInfo slot = new FreeformWindowInfo();
                    slot.pkg = requested.get(mi);
                    slot.bounds = new Rect(bounds[mi]);
                    String reason = null;
                    // reason stays null while the slot can still be launched. Any non-null reason
                    // marks the slot failed and skips its launch.
                    Intent li = IntentHelper.getLaunchIntent(ctx, slot.pkg);
                    if (li == null || li.getComponent() == null) {
                        reason = "找不到启动入口";
                    } else {
                        try {
                            PackageManager ipm = ctx.getPackageManager();
                            ActivityInfo ai = ipm.getActivityInfo(li.getComponent(), 0);
                            // resizeMode is read by reflection. If the activity lookup or the
                            // field read throws, only a log line is written and the app is
                            // launched anyway.
                            int rm = ActivityInfo.class.getField("resizeMode").getInt(ai);
                            // A resizeMode of 0 counts as not resizable unless the system
                            // config_forceResizableActivities flag is true. In that case the
                            // launch goes ahead.
                            if (rm == 0) {
                                boolean forced;
                                try {
                                    Resources sr = Resources.getSystem();
                                    int fid = sr.getIdentifier("config_forceResizableActivities", "bool", "android");
                                    forced = fid != 0 && sr.getBoolean(fid);
                                } catch (Throwable ignored) {
                                    forced = false;
                                }
                                if (!forced) {
                                    reason = "该应用不支持分窗";
                                }
                            }
                        } catch (Throwable cq) {
                            Log.i("XpFreeform", "resizeMode unknown " + slot.pkg + ": " + cq);
                        }
                    }
                    if (reason != null) {
                        slot.failed = true;
                        slot.reason = reason;
                        Log.i("XpMW", "launch skip slot=" + (mi + 1) + " pkg=" + slot.pkg + " why=" + reason);
                        slots.add(slot);
                        continue;
                    }
                    // AmStackParser.launchFreeform is tried first, and the ActivityOptions path
                    // below runs only when it returns false.
                    boolean launchedFreeform = AmStackParser.launchFreeform(ctx, slot.pkg);
                    if (!launchedFreeform) {
                        // 退回用 ActivityOptions 直接以 freeform 窗口启动
                        final Context captured = ctx;
                        final Rect finalBounds = slot.bounds;
                        final String finalPkg = slot.pkg;
                        Intent launch = IntentHelper.getLaunchIntent(captured, finalPkg);
                        if (launch == null) {
                            Log.w("XpFreeform", "no launch intent: " + finalPkg);
                        } else {
                            // Each launch asks for its own task.
                            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                // The slot bounds go in the options bundle along with an extra
                                // windowing-mode entry. If startActivity throws, launchedFreeform
                                // stays false.
                                ActivityOptions op = ActivityOptions.makeBasic();
                                op.setLaunchBounds(finalBounds);
                                Bundle b = op.toBundle();
                                b.putInt("android.activity.windowingMode", 5);
                                captured.startActivity(launch, b);
                                Log.i("XpFreeform", "freeform " + finalPkg + " " + finalBounds);
                                launchedFreeform = true;
                            } catch (Throwable lq) {
                                Log.w("XpFreeform", "freeform fail " + finalPkg + ": " + lq);
                            }
                        }
                        Log.i("XpMW", "launch fallback=ActivityOptions slot=" + (mi + 1) + " pkg=" + slot.pkg
                                + " sent=" + launchedFreeform);
                    }
                    // A slot that neither path could start stays in slots as failed, so its
                    // position and reason can still be reported.
                    if (!launchedFreeform) {
                        slot.failed = true;
                        slot.reason = "启动命令失败";
                    }
                    Log.i("XpMW", "launch slot=" + (mi + 1) + " pkg=" + slot.pkg + " bounds=" + slot.bounds
                            + " sent=" + launchedFreeform);
                    slots.add(slot);
                    // A 700 ms pause separates launches but is not added after the last one. The
                    // 1500 ms pause after the loop comes before the first stack read.
                    if (mi < count - 1) {
                        FreeformSessions.pause(700L);
                    }
                }
                FreeformSessions.pause(1500L);
                // 重试取栈，直到每个未失败的窗口都已有任务
                AdbProvider provider = AdbHelper.provider;
                String stackList = null;
                // "am stack list" is read up to three times, 600 ms apart after the first read.
                // The loop ends early once every non-failed slot has a task id of 0 or more. If
                // all three reads return null, stackList stays null.
                for (int attempt = 0; attempt < 3; attempt++) {
                    if (attempt > 0) {
                        FreeformSessions.pause(600L);
                    }
                    stackList = provider.getStoredValue(ctx, "am stack list");
                    if (stackList != null) {
                        boolean allReady = true;
                        for (int mi = 0; mi < slots.size(); mi++) {
                            FreeformWindowInfo slot = slots.get(mi);
                            if (!slot.failed) {
                                StackTask found = AmStackParser.findStackTask(stackList, slot.pkg);
                                if (found == null || found.taskId < 0) {
                                    allReady = false;
                                    break;
                                }
                            }
                        }
                        if (allReady) {
                            break;
                        }
                    }
                }
                // taken holds task ids already given to a slot, so two slots that resolve to the
                // same task cannot both claim it. The later slot is failed with the shared-task
                // reason.
                final HashSet<Integer> taken = new HashSet();
                for (int mi = 0; mi < slots.size(); mi++) {
                    FreeformWindowInfo slot = slots.get(mi);
                    if (slot.failed) {
                        ErrorLogger.logWithReason(new StringBuilder("slot=").append(mi + 1).append(" pkg=").append(slot.pkg).append(" task=-1 stack=-1 bounds=").append(slot.bounds)
                                .append(" failed=true reason="), slot.reason, "XpMW");
                        continue;
                    }
                    StackTask ri = AmStackParser.findStackTask(stackList, slot.pkg);
                    // A slot still without a task gets one more read after 600 ms before it is
                    // judged.
                    if (ri == null || ri.taskId < 0) {
                        FreeformSessions.pause(600L);
                        stackList = provider.getStoredValue(ctx, "am stack list");
                        ri = AmStackParser.findStackTask(stackList, slot.pkg);
                    }
                    // 非 freeform 的栈：系统按全屏复用了旧任务；单任务普通栈先移除再重新启动
                    if (ri != null && ri.taskId >= 0 && !ri.freeform) {
                        Log.i("XpMW", "slot reused non-freeform slot=" + (mi + 1) + " pkg=" + slot.pkg
                                + " task=" + ri.taskId + " stack=" + ri.stackId + " mode=" + ri.mode
                                + " tasksInStack=" + ri.taskCount);
                        boolean reused = false;
                        // The repair runs only when all of these hold: the stack has a positive id
                        // and exactly one task, and its mode text does not contain split, pinned
                        // or freeform (lowercased, with null read as empty). Also, the package is
                        // not empty, "android", the system UI package or this app.
                        boolean solo = ri.stackId > 0 && ri.taskCount == 1;
                        String mode = ri.mode == null ? "" : ri.mode.toLowerCase(Locale.US);
                        boolean nonFreeformMode = mode.contains("split") || mode.contains("pinned")
                                || mode.contains("freeform");
                        String mw = slot.pkg;
                        boolean safePkg = mw != null && mw.length() != 0
                                && !mw.equals("android") && !mw.equals("com.android.systemui")
                                && !mw.equals(ctx.getPackageName());
                        if (solo && !nonFreeformMode && safePkg) {
                            // The stack is removed first. Only when the command returned output
                            // does the code wait 400 ms, relaunch, and wait another 900 ms.
                            String removeOut = provider.getStoredValue(ctx, "am stack remove " + ri.stackId);
                            Log.i("XpMW", "repair slot=" + slot.pkg + " removeStack=" + ri.stackId + " out=" + AmStackParser.summarize(removeOut));
                            if (removeOut != null) {
                                FreeformSessions.pause(400L);
                                reused = AmStackParser.launchFreeform(ctx, slot.pkg);
                                Log.i("XpMW", "repair relaunch pkg=" + slot.pkg + " sent=" + reused);
                                FreeformSessions.pause(900L);
                            }
                        }
                        // The stack list is read again only after a relaunch was sent. Otherwise
                        // ri keeps the non-freeform result and the slot is failed below.
                        if (reused) {
                            stackList = provider.getStoredValue(ctx, "am stack list");
                            ri = AmStackParser.findStackTask(stackList, slot.pkg);
                        }
                    }
                    // A non-freeform task fails the slot. A freeform task not yet taken is claimed
                    // and resized to the slot bounds. A task already taken, or no task at all,
                    // also fails the slot.
                    if (ri != null && ri.taskId >= 0) {
                        if (!ri.freeform) {
                            slot.failed = true;
                            slot.reason = "已被系统按全屏任务复用";
                            slot.taskId = -1;
                            slot.stackId = -1;
                            slot.freeform = false;
                        } else if (!taken.contains(ri.taskId)) {
                            taken.add(ri.taskId);
                            slot.taskId = ri.taskId;
                            slot.stackId = ri.stackId;
                            // slot.freeform takes windowFreeform, which is a separate field from
                            // the ri.freeform used in the checks above.
                            slot.freeform = ri.windowFreeform;
                            slot.failed = false;
                            slot.reason = null;
                            boolean rz = AmStackParser.resizeTask(ctx, slot.taskId, slot.bounds);
                            Log.i("XpMW", "slot=" + (mi + 1) + " pkg=" + slot.pkg + " task=" + slot.taskId
                                    + " stack=" + slot.stackId + " display=" + ri.displayId + " bounds=" + slot.bounds
                                    + " freeform=true resized=" + rz + " failed=false");
                            // continue skips the failure log below, which only slots failed in
                            // this loop reach.
                            continue;
                        } else {
                            slot.failed = true;
                            slot.reason = "与其他窗共用了同一个任务";
                            slot.taskId = -1;
                            slot.stackId = -1;
                            slot.freeform = false;
                        }
                    } else {
                        slot.failed = true;
                        slot.reason = "窗口任务没有出现";
                        slot.taskId = -1;
                        slot.stackId = -1;
                        slot.freeform = false;
                    }
                    ErrorLogger.logWithReason(new StringBuilder("slot=").append(mi + 1).append(" pkg=").append(slot.pkg).append(" task=").append(slot.taskId).append(" stack=").append(slot.stackId).append(" bounds=").append(slot.bounds)
                            .append(" failed=true reason="), slot.reason, "XpMW");
                }
                // ok2 counts the slots still live after matching.
                int ok2 = 0;
                for (int mi = 0; mi < slots.size(); mi++) {
                    if (!slots.get(mi).failed) {
                        ok2++;
                    }
                }
                Log.i("XpMW", "start mode=" + count + " live=" + ok2 + " avail=" + disp);
                // With no live slot, the requested packages are copied into a FreeformTickTask on
                // its own named thread with the application context. The error text lists each
                // slot's failure.
                if (ok2 == 0) {
                    if (!requested.isEmpty()) {
                        Context appCtx = ctx.getApplicationContext();
                        if (appCtx == null) appCtx = ctx;
                        new Thread(new FreeformTickTask(new ArrayList(requested), appCtx, 3), "xp-freeform-close").start();
                    }
                    err = "没有应用能以窗口方式打开：" + FreeformSessions.describeFailures(slots);
                    break check;
                }
                // With at least one live slot, the slots, display rect and split bounds go to the
                // main thread. Failures of other slots are still spoken 600 ms later, but err
                // stays null.
                FreeformSessions.runOnMain(new BackgroundTask3(open, ctx, slots, disp, bounds));
                String summary = FreeformSessions.describeFailures(slots);
                if (summary.length() != 0) {
                    final String message = summary + "。窗口位已保留，可重选后再打开";
                    Log.i("XpMW", "failures: " + message);
                    FreeformSessions.handler.postDelayed(new VoiceActionTask(1, message), 600L);
                }
                // After the block, target (the MultiWindowActivity) runs a case-4 task that has
                // this task as target and err as payload.
                err = null;
            }
            ((MultiWindowActivity) target).runOnUiThread(new UiTask(this, err, 4));
            return;
        }
        case 6: {
            TaskRunnable task = (TaskRunnable) target;
            // Works like case 0 for OrigSettingsActivity. A non-null payload is shown as is;
            // otherwise the label of c.payload is shown with a suffix chosen by c.flag. Then the
            // screen refreshes.
            ThreadTask c = (ThreadTask) task.payload;
            if (!((OrigSettingsActivity) c.target).isFinishing()) {
                String msg = (String) payload;
                Toast.makeText(((OrigSettingsActivity) c.target), msg != null ? msg
                        : FeatureToggle.getFeatureLabel((String) c.payload) + (c.flag ? " 已开启" : " 已关闭"), Toast.LENGTH_LONG).show();
                ((OrigSettingsActivity) c.target).refresh();
            }
            return;
        }
        case 7: {
            // Only a non-null result updates the status text, and null leaves it unchanged.
            if ((String) payload != null) {
                ((ContextHolder) ((TaskRunnable) target).payload).activity.statusText.setText("已连接（命令可用）");
            }
            return;
        }
        case 8: {
            String m = (String) payload;
            // "off" stops the mirror and "passenger" starts it with mode 1. Any other value, null
            // included, starts it with mode 2.
            if ("off".equals(m)) {
                SameScreen.stop();
                Log.i("XpMirror", "调试口 mirror=off 已关闭");
            } else {
                boolean startPassengerCast = "passenger".equals(m);
                ProjectionActivity.startMirror((ProjectionActivity) target, startPassengerCast ? 1 : 2);
            }
            return;
        }
        case 9: {
            UiTask loader = (UiTask) target;
            LyricInfo theme = (LyricInfo) payload;
            // A null theme is what case 10 posts when download or parsing failed.
            if (theme == null) {
                Toast.makeText((ThemeStoreActivity) loader.target, "主题下载/解析失败（需 https JSON）", Toast.LENGTH_LONG).show();
            } else {
                ThemeStoreActivity.applyTheme((ThemeStoreActivity) loader.target, theme);
            }
            return;
        }
        case 10: {
            // 后台下载并解析主题，结果回到界面线程
            Object result = null;
            try {
                // Connect and read timeouts are 8000 ms each. The reader and the connection are
                // closed in finally blocks even when reading throws.
                HttpURLConnection c = (HttpURLConnection) new URL((String) payload).openConnection();
                StringBuilder sb = new StringBuilder();
                try {
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                    try {
                        String ln;
                        // readLine drops line terminators and the lines are joined with no
                        // separator, so the text passed to parse has its line breaks removed.
                        while ((ln = br.readLine()) != null) {
                            sb.append(ln);
                        }
                    } finally {
                        br.close();
                    }
                } finally {
                    c.disconnect();
                }
                result = LyricInfo.parse(sb.toString());
            } catch (Throwable th) {
            }
            // Any failure, from opening the URL to parsing, leaves result null. This task becomes
            // the target of case 9, which reaches the ThemeStoreActivity through loader.target.
            UiTask next = new UiTask(this, result, 9);
            ((ThemeStoreActivity) target).runOnUiThread(next);
            return;
        }
        case 11: {
            // target is a SwitchListener holding the activity and the rule, and payload is the
            // switch to turn on.
            SwitchListener global = (SwitchListener) target;
            XpSpaceSettingsActivity opener = (XpSpaceSettingsActivity) global.target;
            CarCheck rule = (CarCheck) global.payload;
            // The rule's key is stored as on before the switch changes, and applyRule runs last,
            // after busy is back to false.
            CarCheck.set(opener, rule.key, true);
            final CompoundButton view = (CompoundButton) payload;
            // busy is true only while setChecked runs. The finally block clears it even if
            // setChecked throws.
            opener.busy = true;
            try { view.setChecked(true); } finally { opener.busy = false; }
            XpSpaceSettingsActivity.applyRule(opener, rule);
            return;
        }
        case 12: {
            UiTask runner = (UiTask) target;
            // Nothing is shown once the activity is finishing.
            if (((XpSpaceSettingsActivity) runner.target).isFinishing()) return;
            String b = (String) payload;
            // A null payload from case 13 means the rule ran without throwing; otherwise it holds
            // the error text. runner.payload is the CarCheck that case 13 received, so the title
            // comes from that object.
            if (b == null) {
                Toast.makeText(((XpSpaceSettingsActivity) runner.target), ((CarCheck) runner.payload).title + "：已生效", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(((XpSpaceSettingsActivity) runner.target), ((CarCheck) runner.payload).title + "：执行失败 " + b, Toast.LENGTH_LONG).show();
            }
            return;
        }
        case 13: {
            // 按 key 重新查当前规则，再立即执行一次
            String key = ((CarCheck) payload).key;
            CarCheck rule = null;
            // The rule is looked up again in CarCheck.getRules() by key, so the current entry is
            // run, not the object passed in. When nothing matches, the result is "规则不存在".
            for (CarCheck r2 : CarCheck.getRules()) {
                if (key.equals(r2.key)) { rule = r2; break; }
            }
            Object r = null;
            XpSpaceSettingsActivity opener = (XpSpaceSettingsActivity) target;
            if (rule == null) {
                r = "规则不存在";
            } else {
                try {
                    Camera360 m = Camera360.instance;
                    // The shared Camera360 instance is used when one is set. Otherwise a new one
                    // is built on the application context for this call.
                    if (m == null) m = new Camera360(opener.getApplicationContext());
                    m.applyRule(rule, -1);
                } catch (Throwable th) {
                    Log.w("XpSpace", "立即执行失败 " + key + ": " + th);
                    // The exception message is used when present. When it is null, the exception's
                    // string form is used, so a failure always reaches case 12 as a non-null text.
                    r = th.getMessage() == null ? String.valueOf(th) : th.getMessage();
                }
            }
            // Case 12 gets this task as target, and r stays null on success.
            opener.mainHandler.post(new UiTask(this, r, 12));
            return;
        }
        case 14: {
            DeferredAction u = (DeferredAction) target;
            if (((XpSpaceSettingsActivity) u.context).isFinishing()) return;
            XpSpaceSettingsActivity activity = (XpSpaceSettingsActivity) u.context;
            ArrayList<String> names = (ArrayList<String>) payload;
            // With two voice files, items has 5 entries: default, silent, file1, file2 and manual
            // input. So file i sits at index i+2 and manual input at size+2.
            int size = names.size();
            // 默认项、静音项、各语音文件、手动输入
            String[] items = new String[3 + size];
            items[0] = LogUtil.concat(new StringBuilder("默认文件名（"), (String) u.payload, "）");
            items[1] = "该门不响";
            for (int i = 0; i < names.size(); i++) {
                items[i + 2] = names.get(i);
            }
            items[size + 2] = "手动输入文件名…";
            // door indexes CarCheck.DOOR_NAMES and must be a valid index into it.
            int door = u.number;
            DialogUtils.showChoice(activity, LogUtil.concat(new StringBuilder(), CarCheck.DOOR_NAMES[door], "开门语音"),
                    "语音文件放在 /sdcard/welrerio/voice/", items, new OptionListener(activity, door, items), "取消");
            return;
        }
        case 15: {
            TaskUiRunnable taskUiRunnable = (TaskUiRunnable) target;
            final ArrayList<WallpaperItem> cands = new ArrayList();
            ArrayList<String> labels = new ArrayList();
            for (int i = 0; i < ((ArrayList) payload).size(); i++) {
                WallpaperItem it = (WallpaperItem) ((ArrayList) payload).get(i);
                if (!it.enabled) continue;
                cands.add(it);
                // Each label shows the item's label and its path joined by " · ".
                labels.add(it.label + " · " + it.path);
            }
            // SettingsRowBuilder gets the filtered candidates, so the labels and cands line up
            // index for index.
            taskUiRunnable.activity.picker("选择要打开的应用", "选完回到步骤列表", labels.toArray(new String[0]),
                    null, null, "返回", new SettingsRowBuilder(8, this, cands, false), null, new PolicyTask(this, 7));
            return;
        }
        case 16: {
            MainTask task = (MainTask) target;
            final XpDialogClicker service = (XpDialogClicker) task.payload;
            // scanPending is cleared before the dialog is handled, so it is false whatever
            // handling returns or throws.
            service.scanPending = false;
            AccessibilityNodeInfo root = (AccessibilityNodeInfo) payload;
            // handled is 0 when there is no root, when handleUsbDialog throws, or when it returns
            // 0.
            int handled;
            if (root != null) {
                try {
                    handled = service.handleUsbDialog(root);
                } catch (Throwable th) {
                    ErrorLogger.logError("usb 处理异常: ", th, "XpInstall");
                    handled = 0;
                }
            } else {
                handled = 0;
            }
            // task.first holds the USB step state, and when it is null no follow-up runs.
            UsbAuthState r = (UsbAuthState) task.first;
            if (r != null) {
                // Step 0 reposts the recheck every 200 ms while pendingChecks is positive and
                // stops after three empty rounds in a row. Rounds 0,0,0 stop on the third, while
                // 0,1,0 resets the count at the second. Any other step reports a handled dialog if
                // there was one and then ends the check.
                switch (r.step) {
                case 0: {
                    XpDialogClicker clicker = r.service;
                    // 连续三轮没见到弹窗就停止重查
                    if (handled == 0) {
                        if (++clicker.missRounds >= 3) {
                            Log.i("XpInstall", "USB 授权：连续 3 轮未见弹窗，停止重查");
                            // This break leaves only the inner switch, which skips the recheck
                            // post.
                            break;
                        }
                    } else {
                        clicker.missRounds = 0;
                    }
                    if (clicker.pendingChecks > 0) {
                        clicker.handler.postDelayed(clicker.recheckRunnable, 200L);
                    }
                    break;
                }
                default: {
                    XpDialogClicker clicker = r.service;
                    if (handled != 0) {
                        clicker.onUsbDialogHandled();
                    }
                    clicker.finishUsbCheck();
                    break;
                }
                }
            }
            return;
        }
        case 17: {
            refreshAirState();
            return;
        }
        case 18: {
            reportUsageSummary();
            return;
        }
        case 19: {
            TextView v = (TextView) target;
            try {
                ((WindowManager) payload).removeView(v);
            } catch (Throwable ignored) {
            }
            synchronized (IxriViaManager.class) {
                // 只有提示视图未被替换时才清空
                if (IxriViaManager.hintView == (TextView) target) {
                    IxriViaManager.hintView = null;
                    IxriViaManager.windowManager = null;
                }
            }
            return;
        }
        case 20: {
            adoptWindowSlots();
            return;
        }
        case 21: {
            // 在主线程拷出当前窗口列表和上次的窗口区域
            ((ArrayList<FreeformWindowInfo>) payload).addAll(FreeformSessions.windows);
            ((Rect[]) target)[0] = FreeformSessions.bounds;
            FreeformSessions.syncSnapshot();
            return;
        }
        case 22: {
            // The latch is counted down in finally, so a thread waiting on it is released even
            // when the runnable throws.
            CountDownLatch latch = (CountDownLatch) target;
            try {
                ((Runnable) payload).run();
            } finally {
                latch.countDown();
            }
            return;
        }
        case 23: {
            sendCommand();
            return;
        }
        case 24: {
            updateLyricLines();
            return;
        }
        case 25: {
            applyLyricLines();
            return;
        }
        case 26: {
            showStatusText();
            return;
        }
        case 27: {
            applyLyricListLines();
            return;
        }
        case 28: {
            applyDesktopLyric();
            return;
        }
        default:
            break;
        }
        ((NavCardView) payload).setSnapshot((IconSnapshot) target);
    }

    // 读取空调状态，刷新视图并广播，然后按间隔再次执行
    private void refreshAirState() {
        // payload is the AirConView, and target is the Handler that reposts this same task.
        AirConView view = (AirConView) payload;
        // Any exception skips the rest of the update, but the repost after the catch still runs.
        // Polling goes on every 1000 ms while FloatWindowUtils.enabled is true and every 5000 ms
        // otherwise.
        try {
            Context context = view.getContext();
            boolean on = "1".equals(PrefStore.get(context, "strCarAirSwitch"));
            // The stored raw value is halved with integer division, so 45 gives 22 and 46 gives
            // 23.
            int temperature = PrefStore.parseInt(52, PrefStore.get(context, "strCar1409")) / 2;
            int fan = PrefStore.parseInt(-1, PrefStore.get(context, "strCarAirWind"));
            int mode = PrefStore.parseInt(0, PrefStore.get(context, "strCarAirStatus"));
            int inner = PrefStore.parseInt(0, PrefStore.get(context, "strCarAirInner"));
            // The view state is filled in before invalidate, so the next draw uses the new values.
            view.state.on = on;
            view.state.temp = temperature;
            view.state.fan = fan;
            view.state.mode = mode;
            view.state.circulation = inner;
            view.invalidate();
            // register is called on every tick before CarSettingsBus.instance is read, and each
            // value is then published under its own key.
            CarSettingsBus.register(context);
            CarSettingsBus bus = CarSettingsBus.instance;
            bus.set("ac_on", on);
            bus.set("ac_temp", temperature);
            bus.set("ac_fan", fan);
            bus.set("ac_mode", mode);
            bus.set("ac_inner", inner);
            bus.set("ac_front_defrost", "1".equals(PrefStore.get(context, "strCarFrontDefrost")));
            bus.set("ac_rear_defrost", "1".equals(PrefStore.get(context, "strCarRearDefrost")));
        } catch (Throwable ignored) {
        }
        ((Handler) target).postDelayed(this, FloatWindowUtils.enabled ? 1000L : 5000L);
    }

    /**
     * Turns the usage entries into two-column rows and passes them to the dialog on the main
     * thread as MainTask 8. An empty list sends a message as MainTask 9 instead.
     */
    private void reportUsageSummary() {
        List entries = (List) payload;
        boolean empty = entries.isEmpty();
        BackgroundTask task = (BackgroundTask) target;
        if (empty) {
            DialogHolder holder = (DialogHolder) task.second;
            DialogUtils.runOnMainThread(new MainTask(9, holder, "没取到应用占用数据", false));
            return;
        }
        String[][] rows = new String[entries.size()][];
        for (int i = 0; i < entries.size(); i++) {
            String label = ((AppUsageEntry) entries.get(i)).label;
            AppUsageEntry entry = (AppUsageEntry) entries.get(i);
            StringBuilder builder = new StringBuilder();
            float cpu = entry.cpu;
            // A negative CPU value shows "CPU --", and 12.34 shows "CPU 12.3%".
            if (cpu >= 0.0F) {
                builder.append(String.format(Locale.US, "CPU %.1f%%", Float.valueOf(cpu)));
            } else {
                builder.append("CPU --");
            }
            // 内存以 KB 计
            int memoryKb = entry.memoryKb;
            // The memory unit depends on size: 2097152 KB gives "2.0GB", 3072 KB gives "3MB" and
            // 512 KB gives "512KB". A negative value gives "内存 --".
            if (memoryKb >= 0) {
                builder.append(" · 内存 ");
                builder.append(memoryKb >= 1048576 ? String.format(Locale.US, "%.1fGB", Float.valueOf(memoryKb / 1.048576E06F))
                        : memoryKb >= 1024 ? String.format(Locale.US, "%.0fMB", Float.valueOf(memoryKb / 1024.0F)) : memoryKb + "KB");
            } else {
                builder.append(" · 内存 --");
            }
            // The second column is the CPU and memory text followed by " · " and the entry's
            // detail.
            rows[i] = new String[]{label, builder.append(" · ").append(entry.detail).toString()};
        }
        DialogHolder holder = (DialogHolder) task.second;
        DialogUtils.runOnMainThread(new MainTask(8, holder, rows, false));
    }

    // 把最新的栈信息对回各窗口：接回任务、标记被全屏复用或暂时丢失的窗口，并校正窗口区域
    private void adoptWindowSlots() {
        // items and stacks are parallel lists: stacks.get(i) is the task found for slots.get(i),
        // and it may be null.
        ArrayList slots = ((FreeformTickTask) target).items;
        ArrayList stacks = (ArrayList) payload;
        // Nothing changes once no freeform session is active.
        if (!FreeformSessions.active) {
            return;
        }
        HashSet<Integer> taken = new HashSet<>();
        boolean changed = false;
        for (int i = 0; i < slots.size(); i++) {
            FreeformWindowInfo slot = (FreeformWindowInfo) slots.get(i);
            // Slots no longer in FreeformSessions.windows are skipped, so a removed window is
            // never revived here.
            if (!FreeformSessions.windows.contains(slot)) {
                continue;
            }
            StackTask stack = (StackTask) stacks.get(i);
            // A freeform task not yet claimed on this pass is adopted. As in case 5, taken keeps
            // each task to one slot.
            if (stack != null && stack.taskId >= 0 && stack.freeform && !taken.contains(stack.taskId)) {
                taken.add(stack.taskId);
                boolean wasFailed = slot.failed;
                if (slot.taskId != stack.taskId) {
                    changed = true;
                }
                slot.taskId = stack.taskId;
                slot.stackId = stack.stackId;
                slot.freeform = stack.windowFreeform;
                slot.missing = false;
                // A slot that had failed comes back here: its reason is cleared, and freeform is
                // set to true over windowFreeform.
                if (wasFailed) {
                    slot.failed = false;
                    slot.reason = null;
                    slot.freeform = true;
                    FreeformSessions.onSlotAdopted(slot);
                    Log.i("XpMW", "slot adopt pkg=" + slot.pkg + " task=" + slot.taskId + " stack=" + slot.stackId
                            + " bounds=" + slot.bounds);
                    changed = true;
                }
                Rect actual = stack.bounds;
                // Bounds are corrected whenever the reported bounds are missing or differ.
                // boundsFailed makes a failed correction log once, and the next successful resize
                // clears it.
                if (actual == null || !actual.equals(slot.bounds)) {
                    if (AmStackParser.resizeTask(FreeformSessions.context, stack.taskId, slot.bounds)) {
                        slot.boundsFailed = false;
                    } else if (!slot.boundsFailed) {
                        slot.boundsFailed = true;
                        Log.i("XpMW", "bounds correct fail slot=" + (i + 1) + " pkg=" + slot.pkg + " task=" + stack.taskId
                                + " actual=" + stack.bounds + " want=" + slot.bounds);
                    }
                }
            } else if (stack != null && stack.taskId >= 0 && !stack.freeform) {
                if (!slot.failed) {
                    slot.failed = true;
                    slot.reason = "已被系统按全屏任务复用";
                    slot.taskId = -1;
                    slot.stackId = -1;
                    FreeformSessions.onSlotLost(slot);
                    Log.i("XpMW", "slot keep(fullscreen) pkg=" + slot.pkg + " foreignTask=" + stack.taskId);
                    changed = true;
                }
            } else if (!slot.failed && !slot.missing) {
                slot.missing = true;
                Log.i("XpMW", "slot keep(missing) pkg=" + slot.pkg + " lastTask=" + slot.taskId);
            }
        }
        // Slots are saved only when a task id or the failed state changed, but refreshState runs
        // on every pass.
        if (changed) {
            FreeformSessions.saveSlots();
        }
        FreeformSessions.refreshState();
        ArrayList windows = FreeformSessions.windows;
        // The foreground check runs only for the first live slot with a task id, and the loop
        // returns after it. So it runs at most once per pass, and not at all when no slot is live.
        for (int i = 0; i < windows.size(); i++) {
            FreeformWindowInfo slot = (FreeformWindowInfo) windows.get(i);
            if (!slot.failed && slot.taskId >= 0) {
                String foreground = null;
                try {
                    foreground = XpDialogClicker.foregroundPackage;
                } catch (Throwable ignored) {
                }
                if (foreground != null && FreeformSessions.isSlotPackage(foreground)) {
                    FreeformSessions.slotSeen = true;
                }
                // 窗口出现过之后，本应用连续两次处于前台就收起全部窗口
                if (FreeformSessions.slotSeen && foreground != null) {
                    Context context = FreeformSessions.context;
                    if (context != null && foreground.equals(context.getPackageName()) && !FreeformSessions.suspended) {
                        // Once slotSeen is set, each pass with this app in front adds a tick. The
                        // first pass gives 1, and a second in a row gives 2 and stops every
                        // session. A pass with another package in front, or while suspended,
                        // resets the count to 0.
                        if (++FreeformSessions.homeTicks >= 2) {
                            FreeformSessions.stopSessions(FreeformSessions.context, true);
                        }
                        return;
                    }
                }
                FreeformSessions.homeTicks = 0;
                return;
            }
        }
    }

    /**
     * Exceptions from the listener are swallowed and do not leave run().
     */
    private void sendCommand() {
        try {
            ((ResultListener) target).onMessage((String) payload);
        } catch (Throwable ignored) {
        }
    }

    private void updateLyricLines() {
        IslandRequest request = (IslandRequest) target;
        // A result for an older session id is dropped, so lines from an earlier request cannot
        // replace the current ones.
        if (request.sessionId != ((IslandManager) request.manager).sessionId) return;
        ((IslandManager) request.manager).subtitle = "";
        ((IslandManager) request.manager).iconRes = request.icon;
        ((IslandManager) request.manager).lines = (ArrayList<String>) payload;
        ((IslandManager) request.manager).refresh();
    }

    private void applyLyricLines() {
        LyricCheckTask key = (LyricCheckTask) target;
        // Late results are dropped when the activity is finishing or destroyed, or when the track
        // key or trackVersion no longer matches.
        if (key.activity.isFinishing()) return;
        ImmersiveLyricActivity activity = key.activity;
        if (activity.isDestroyed() || !key.key.equals(activity.lastTrackKey) || key.version != activity.trackVersion) return;
        List parsedLines = (ArrayList) payload;
        // An empty result keeps the lines already shown. The no-lyrics hint appears only when
        // nothing was shown before.
        if (parsedLines.isEmpty()) {
            if (activity.lastLyricLines.isEmpty()) activity.lyricView.setHint("这首歌暂无歌词");
            return;
        }
        // The parsed list is copied, and lyricLines and lastLyricLines then refer to the same
        // copy.
        activity.lyricLines = new ArrayList(parsedLines);
        activity.lastLyricLines = activity.lyricLines;
        activity.lyricView.setLines(activity.lastLyricLines);
        activity.lyricView.setHint("");
    }

    private void showStatusText() {
        // target is a PolicyTask whose own target holds the activity with the status view.
        PolicyTask key = (PolicyTask) target;
        LyricStatusTarget pack = (LyricStatusTarget) key.target;
        if (!pack.activity.isFinishing()) {
            pack.activity.statusView.setVisibility(View.VISIBLE);
            pack.activity.statusView.setText((String) payload);
        }
    }

    private void applyLyricListLines() {
        // Returns when either static overlay reference is null.
        if (PassengerLyricOverlay.sLyricView == null || PassengerLyricOverlay.sRoot == null) return;
        PassengerLyricCheck key = (PassengerLyricCheck) target;
        // The same key and sequence check as applyLyricLines, made against the static overlay
        // state.
        if (!key.key.equals(PassengerLyricOverlay.sLastTrackKey) || key.version != PassengerLyricOverlay.sTrackSeq) return;
        List parsedLines = (ArrayList) payload;
        if (parsedLines.isEmpty()) {
            if (PassengerLyricOverlay.sLastUiLyrics.isEmpty()) PassengerLyricOverlay.sLyricView.setHint("这首歌暂无歌词");
            return;
        }
        // Unlike applyLyricLines, the payload list is kept without copying, so sLyrics and
        // sLastUiLyrics share it.
        PassengerLyricOverlay.sLyrics = parsedLines;
        PassengerLyricOverlay.sLastUiLyrics = PassengerLyricOverlay.sLyrics;
        PassengerLyricOverlay.sLyricView.setLines(PassengerLyricOverlay.sLyrics);
        PassengerLyricOverlay.sLyricView.setHint("");
    }

    private void applyDesktopLyric() {
        IslandRequest request = (IslandRequest) target;
        DesktopLyricView view = (DesktopLyricView) request.manager;
        // A result from an older session id leaves the view unchanged.
        if (request.sessionId != view.sessionId) return;
        // The pending scroll callback is removed before the lines change. The position then resets
        // to currentLine -1 and offset 0, and an empty list sets the not-found hint.
        view.handler.removeCallbacks(view.scrollRunnable);
        view.subtitle = "";
        view.iconRes = request.icon;
        view.lines = (ArrayList<String>) payload;
        view.hintText = view.lines.isEmpty() ? "这首歌没找到歌词" : "";
        view.currentLine = -1;
        view.scrollOffset = 0.0f;
        // relayout runs before invalidate, so the redraw uses the new layout.
        DesktopLyricView.relayout(view);
        view.invalidate();
    }

}
