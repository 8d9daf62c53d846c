/*
 * Runs one of several background jobs chosen by an integer action code, each using the same
 * context and an int value whose meaning depends on the action: an on/off flag, a version code, a
 * duration in seconds, a round number or a display id. Actions 0 to 2 write a global setting
 * through ADB, check an install, and probe for settings changes. Actions 3 and 4 chain together,
 * because case 3 queues a new task of action 4 with the same value. Action 5 handles a floating
 * back request for one display, and 6 and the default branch are follow-up checks on a display.
 * Most branches sleep, poll or block on a latch, so run must not be called on the main thread.
 */
package app.adbwifi;

import app.voice.VoiceController;

import app.voice.ParseResult;

import app.launcher.DelayedAction;

import app.launcher.LogUtil;

import app.split.FreeformSplitter;

import app.split.InstallParamsUtils;

import app.floatwindow.FloatWindowUtils;

import app.ixrivia.IxriViaManager;

import app.ixrivia.FloatTask;

import app.voice.TaskRunnable2;

import song.SongInfo;

import song.SongStore;

import app.labels.AppManager;

import app.labels.SameScreen;

import app.update.AutoUpdater;

import adb.AdbHelper;

import adb.AdbProvider;

import adb.provider.SettingsSnapshot;

import android.app.ActivityManager;

import android.app.ActivityOptions;

import android.content.ComponentName;

import android.content.Context;

import android.content.Intent;

import android.os.SystemClock;

import android.util.Log;

import com.welrerio.launcher.a11y.XpDialogClicker;

import java.util.ArrayList;

import java.util.HashMap;

import java.util.Iterator;

import java.util.List;

import java.util.Map;

import java.util.TreeSet;

import java.util.concurrent.CountDownLatch;

import java.util.concurrent.TimeUnit;

public final class DisplayTask implements Runnable {
    /**
     * Selects the branch in run. Codes 0 to 6 have their own case, and any other code falls into
     * the default branch.
     */
    public final int action;
    public final Context context;
    /**
     * Meaning depends on action: a flag for 0, a target version for 1, seconds for 2, a round
     * number for 3 and 4, and a display id for 5, 6 and default.
     */
    public final int value;

    /**
     * The parameter order (context, value, action) differs from the field order, and case 3
     * depends on it when it builds its follow-up task.
     */
    public DisplayTask(Context context, int value, int action) {
        this.action = action;
        this.context = context;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                try {
                    // Any non-zero value counts as true, so 2 behaves the same as 1.
                    boolean value = this.value != 0;
                    // Sends a shell command through the provider with the raw value appended, so
                    // value 1 gives "settings put global changeSystemuiVisibility 1".
                    AdbHelper.provider.getStoredValue(this.context, "settings put global changeSystemuiVisibility " + this.value);
                    Log.i("XpDock", "ADB 兜底已执行 " + this.value);
                    // Reached only if the command call did not throw. Any Throwable from either
                    // step is logged and ends the task.
                    DeviceSettings.applyVisibility(value);
                    return;
                } catch (Throwable error) {
                    LogUtil.logError("ADB 兜底失败: ", error, "XpDock");
                    return;
                }
            case 1: {
                try {
                    // Waits 8 s before checking the installed version. An interrupt abandons the
                    // check without logging.
                    Thread.sleep(8000L);
                } catch (InterruptedException ignored) {
                    return;
                }
                Context context = this.context;
                int localVersion = AutoUpdater.getInstalledVersionCode(context);
                int target = this.value;
                // Passes when the installed code is at least the target, for example installed 42
                // against target 42. A lower code ends the task silently, with no notice and no
                // update check.
                if (localVersion >= target) {
                    AutoUpdater.onUpdateInstalled(context, target);
                    AutoUpdater.notifyUser(context, "安装自检通过：本机已是 v" + target);
                    // After a passing self-check the update check is started again with false.
                    AutoUpdater.checkForUpdates(context, false);
                    return;
                }
                return;
            }
            case 2: {
                // The first snapshot becomes the baseline. An empty map is treated as unreadable
                // settings, and the probe stops.
                HashMap<String, String> baseline = SettingsSnapshot.readSettings(this.context);
                if (baseline.isEmpty()) {
                    Log.w("XpDoorProbe", "读不到 Settings.Global，探针无法进行");
                    return;
                }
                StringBuilder summarizeBaseline = new StringBuilder();
                summarizeBaseline.append("基线键数=").append(baseline.size()).append(" 关心的键=");
                StringBuilder builder = new StringBuilder();
                // Sorting the keys makes the summary list them alphabetically.
                TreeSet<String> sortedKeys = new TreeSet<>(baseline.keySet());
                Iterator iterator = sortedKeys.iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // Each key is lowercased before the contains test, while each keyword is used
                    // exactly as stored.
                    String lower = key.toLowerCase();
                    String[] keywords = SettingsSnapshot.keywords;
                    int keywordCount = keywords.length;
                    for (int index = 0; index < keywordCount; index++) {
                        String keyword = keywords[index];
                        if (lower.contains(keyword)) {
                            if (builder.length() > 0) {
                                builder.append(' ');
                            }
                            builder.append(key);
                            builder.append('=');
                            builder.append(baseline.get(key));
                            // Stops at the first matching keyword, so each key appears in the
                            // summary at most once.
                            break;
                        }
                    }
                }
                // When no key matched, the summary ends with the literal "无" in place of an empty
                // list.
                summarizeBaseline.append(builder.length() == 0 ? "无" : builder.toString());
                Log.i("XpDoorProbe", summarizeBaseline.toString());
                // The duration is value seconds with a floor of 10. Value 3 gives 10 s and value
                // 30 gives 30 s. At 1.5 s per poll, 10 s comes to about 7 rounds.
                long end = SystemClock.elapsedRealtime() + ((long) Math.max(10, this.value)) * 1000L;
                TreeSet<String> changedKeys = new TreeSet<>();
                int round = 0;
                while (SystemClock.elapsedRealtime() < end) {
                    try {
                        Thread.sleep(1500L);
                    } catch (InterruptedException ignored) {
                    }
                    round++;
                    HashMap<String, String> diff = SettingsSnapshot.readSettings(this.context);
                    for (Map.Entry<String, String> entry : diff.entrySet()) {
                        String previous = baseline.get(entry.getKey());
                        // Keys that first appear in a later snapshot join the baseline quietly and
                        // are not reported as changes.
                        if (previous == null) {
                            baseline.put(entry.getKey(), entry.getValue());
                        } else if (!previous.equals(entry.getValue())) {
                            // The baseline is updated after each change, so a key that flips back
                            // and forth is logged on every flip. The TreeSet records it only once.
                            changedKeys.add(entry.getKey());
                            baseline.put(entry.getKey(), entry.getValue());
                            LogUtil.logInfo(new StringBuilder("变化 ").append(entry.getKey()).append("：").append(previous).append(" → "), entry.getValue(), "XpDoorProbe");
                        }
                    }
                }
                Log.i("XpDoorProbe", "观察结束 轮次=" + round + " 动过的键=" + changedKeys);
                Context adbContext = this.context;
                try {
                    AdbProvider adbProvider = AdbHelper.provider;
                    // When ADB is not connected, the logcat cross-check is skipped and only the
                    // settings diff is reported.
                    if (!adbProvider.isAutoBootstrap(adbContext)) {
                        Log.i("XpDoorProbe", "本机 ADB 未连，跳过 logcat 印证");
                        return;
                    }
                    // One shell command dumps recent logcat for a fixed set of tags into a temp
                    // file, counts the lines that mention a door, and prints the last 12 matching
                    // setting lines. The whole output is logged as one entry.
                    Log.i("XpDoorProbe", "logcat 印证: " + adbProvider.getStoredValue(adbContext, "logcat -d -t 6000 -s C11CarSomeIp:V C11CarXml:V C11SmartContrl:D CarControl:D C11AirConditioner:D VehicleDataHandler:I > /data/local/tmp/xp_door.txt; grep -aic -E 'door|Door|门' /data/local/tmp/xp_door.txt; grep -aiE 'SystemSetting.*strCar' /data/local/tmp/xp_door.txt | tail -12"));
                    return;
                } catch (Throwable t) {
                    LogUtil.logWarn("logcat 印证失败: ", t, "XpDoorProbe");
                    return;
                }
            }
            case 3: {
                Context context = this.context;
                int value = this.value;
                // Defers the work until the microphone is free, then runs an action-4 task that
                // carries the same round number.
                VoiceController.runWhenMicFree(context, VoiceController.armTimeMillis, new DisplayTask(context, value, 4));
                return;
            }
            case 4: {
                Context context = this.context;
                // Proceeds only if this task's round is still the current armCount and that round
                // has not been handled yet. lastRoundIndex is set first, so a second task for the
                // same round does nothing.
                if (this.value == VoiceController.armCount && VoiceController.lastRoundIndex != VoiceController.armCount) {
                    VoiceController.lastRoundIndex = VoiceController.armCount;
                    // A zero arm time means nothing is armed, so the round is marked handled but
                    // no action is taken.
                    if (VoiceController.armTimeMillis != 0) {
                        if (VoiceController.pendingSpeech != null) {
                            String speech = VoiceController.pendingSpeech;
                            // The pending text and the arm time are cleared before the text is
                            // handled, so a later task cannot use the same result again.
                            VoiceController.pendingSpeech = null;
                            VoiceController.armTimeMillis = 0L;
                            Log.i("XpDoubao", "voice 用讯飞抢先结果: " + speech);
                            VoiceController.handleRecognizedText(context, speech);
                        } else {
                            // Without an early result, recognition is restarted.
                            VoiceController.restartRecognition(context);
                        }
                    }
                    return;
                }
                return;
            }
            case 5: {
                // Resolves this display's top component and any freeform stack items before any
                // branching. Value 0 takes the main-display path.
                ParseResult stack = FloatWindowUtils.resolveFocusTarget(this.context, this.value);
                if (this.value == 0) {
                    Context context = this.context;
                    try {
                        // On display 0, a running same-screen session blocks the back. If reading
                        // that state throws, the check is skipped and the back continues.
                        if (SameScreen.active) {
                            Log.i("XpIxriVia", "同显运行中，忽略全局返回（防误退仪表/副屏）");
                            IxriViaManager.showToast(context, "同显运行中，先退出同显");
                            return;
                        }
                    } catch (Throwable ignored) {
                    }
                    // An active split session is closed in place of sending back, and the task
                    // ends.
                    if (stack.items.size() > 0) {
                        FreeformSplitter.closeFreeformStacks(context, stack.items.toArray(new String[0]));
                        Log.i("XpIxriVia", "分屏会话：悬浮返回先关分屏");
                        return;
                    }
                    String topComponent = stack.target;
                    String myPrefix = context.getPackageName() + "/";
                    String display0Resume = IxriViaManager.getMainResume(context);
                    // When the main display's resumed component is not ours, it overrides the
                    // resolved top component.
                    if (display0Resume != null && !display0Resume.startsWith(myPrefix)) {
                        topComponent = display0Resume;
                    }
                    if (topComponent != null && topComponent.startsWith(myPrefix)) {
                        String ourCls = topComponent.substring(myPrefix.length());
                        // Our launcher activity on top means the desktop is already showing. No
                        // back is sent and the user is told.
                        if (ourCls.endsWith("LauncherActivity")) {
                            Log.i("XpIxriVia", "前台为中控主页，不发送返回（避免桌面黑屏）");
                            IxriViaManager.showToast(context, "已经在桌面了");
                            return;
                        }
                        Log.i("XpIxriVia", "中控前台为桌面子页面，允许返回 " + ourCls);
                    }
                }
                int focus = FloatWindowUtils.getFocusDisplayId(this.context);
                String focusPkg = FloatWindowUtils.getSongPackageOrNull();
                LogUtil.logInfo(new StringBuilder("点返回 display=").append(this.value).append(" 当前焦点屏=").append(focus).append(" 焦点组件=").append(focusPkg).append(" 本屏顶层="), stack.target, "XpIxriVia");
                Context ctx = this.context;
                int value = this.value;
                if (stack.target != null) {
                    String myPrefix = ctx.getPackageName() + "/";
                    if (stack.target.startsWith(myPrefix)) {
                        // On a secondary display our page may always be closed directly. On
                        // display 0 this is allowed only when the main resumed component is
                        // missing or is also ours.
                        boolean allowDirect = value != 0;
                        if (!allowDirect) {
                            String res = IxriViaManager.getMainResume(ctx);
                            allowDirect = res == null || res.startsWith(myPrefix);
                        }
                        if (allowDirect) {
                            String mine = stack.target;
                            // 47 is '/', so "pkg/.Foo" gives ".Foo". Without a slash, indexOf
                            // returns -1 and the whole string is kept.
                            int slash = mine.indexOf(47);
                            String myCls = mine.substring(slash + 1);
                            // The close runs on the main handler, and this thread waits 1.5 s for
                            // it. After that the queued close is withdrawn, and this thread waits
                            // until the main thread has either run it or dropped it.
                            // finished[0] is set only if the page was really closed.
                            // On a timeout or a failed close the code falls through to the
                            // key-based back further down. An interrupt is re-flagged on the
                            // thread, not swallowed.
                            boolean[] finished = new boolean[1];
                            final CountDownLatch latch = new CountDownLatch(1);
                            FloatTask closeTask = new FloatTask(finished, myCls, value, latch);
                            IxriViaManager.mainHandler.post(closeTask);
                            boolean done = false;
                            try {
                                done = latch.await(1500L, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException ignored) {
                                Thread.currentThread().interrupt();
                            }
                            if (!done) {
                                IxriViaManager.mainHandler.removeCallbacks(closeTask);
                                IxriViaManager.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        latch.countDown();
                                    }
                                });
                                try {
                                    latch.await();
                                } catch (InterruptedException ignored) {
                                    Thread.currentThread().interrupt();
                                }
                            }
                            // If an interrupt cut a wait short, the count may still be 1, and the
                            // code then falls through to the key-based back even if the close ran.
                            if (latch.getCount() == 0 && finished[0]) {
                                LogUtil.logInfo(new StringBuilder("已直接关闭我们自己的页面 "), stack.target, "XpIxriVia");
                                return;
                            }
                            Log.w("XpIxriVia", "直接关页失败，回退到按键返回 " + stack.target);
                        }
                    }
                }
                if (value != 0) {
                    Context context = this.context;
                    try {
                        // On a secondary display, a same-screen session running on this same
                        // display is stopped in place of sending back.
                        if (SameScreen.active && SameScreen.displayId == value) {
                            SameScreen.stop();
                            Log.i("XpIxriVia", "同显在 display=" + value + " 上，悬浮返回先退出同显");
                            IxriViaManager.showMessageOnDisplay(context, "已退出同显", value);
                            return;
                        }
                    } catch (Throwable ignored) {
                    }
                    // The secondary display's resumed component and package are read before the
                    // record lookup, because the reorder step below uses them.
                    String secondaryResume = IxriViaManager.getSecondaryResume(this.context);
                    String secondaryPkg = IxriViaManager.packageOf(secondaryResume);
                    Context recordContext = this.context;
                    int activePkg = this.value;
                    String recordPkg = null;
                    if (recordContext != null) {
                        // A recorded package that is present and is not ours is used directly,
                        // with no liveness check. Otherwise the record is resolved again.
                        recordPkg = AppManager.getRecordedPackage(activePkg);
                        if (recordPkg == null || recordPkg.length() <= 0 || recordPkg.equals(recordContext.getPackageName())) {
                            recordPkg = AppManager.resolveRecordedPackage(recordContext, activePkg);
                            // Only a freshly resolved package that is non-empty and not ours goes
                            // through the liveness check. Anything else leaves no target.
                            if (recordPkg != null && recordPkg.length() != 0 && !recordPkg.equals(recordContext.getPackageName())) {
                                // The record counts as gone only when the process list neither shows it nor our own process
                                boolean alive = false;
                                if (recordPkg.length() != 0) {
                                    // Alive starts as true, so a missing service, a null or empty
                                    // process list, or an exception all keep the record.
                                    alive = true;
                                    try {
                                        ActivityManager am = (ActivityManager) recordContext.getSystemService("activity");
                                        if (am != null) {
                                            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
                                            if (procs != null && !procs.isEmpty()) {
                                                boolean found = false;
                                                for (int i = 0; i < procs.size(); i++) {
                                                    ActivityManager.RunningAppProcessInfo rai = procs.get(i);
                                                    // Matching is on the exact process name, so only a
                                                    // process named exactly as the package counts.
                                                    if (rai != null && recordPkg.equals(rai.processName)) {
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                                if (!found) {
                                                    for (int i = 0; i < procs.size(); i++) {
                                                        ActivityManager.RunningAppProcessInfo proc = procs.get(i);
                                                        if (proc != null && recordContext.getPackageName().equals(proc.processName)) {
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                alive = found;
                                            }
                                        }
                                    } catch (Throwable t) {
                                        Log.w("XpIxriVia", "判活失败 " + recordPkg + ": " + t);
                                    }
                                }
                                // A record judged gone is cleared for this display, which leaves
                                // no target.
                                if (!alive) {
                                    Log.i("XpIxriVia", "投出记录里的 " + recordPkg + " 已经不在了（display=" + activePkg + "），清掉这条记录");
                                    AppManager.clearRecord(recordContext, "记录的应用已退出", activePkg);
                                    recordPkg = null;
                                }
                            } else {
                                recordPkg = null;
                            }
                        }
                    }
                    String target = recordPkg;
                    // With no target, the user is told either the foreground app's label or that
                    // nothing can go back, and no back is sent.
                    if (target == null) {
                        String otherApp = IxriViaManager.getSecondaryForegroundLabel(this.context);
                        LogUtil.logInfo(new StringBuilder("副屏上没有可退的自家目标"), otherApp != null ? LogUtil.wrap("（副屏上是原车应用 ", otherApp, "）") : "", "XpIxriVia");
                        IxriViaManager.showMessageOnDisplay(this.context, otherApp != null ? LogUtil.wrap("副屏上的「", otherApp, "」不支持悬浮返回\n请点它自己的返回") : "副屏当前没有可返回的页面", this.value);
                        return;
                    }
                    String af = FloatWindowUtils.getFocusedPackage();
                    // Back is allowed when this display already has focus or the focused package
                    // is the target.
                    boolean back = focus == this.value || target.equals(af);
                    // Otherwise, if the target is the secondary display's resumed package, the
                    // code tries to reorder it to the front and waits for it to take focus.
                    if (!back && secondaryPkg != null && secondaryPkg.equals(target)) {
                        Context reorderContext = this.context;
                        String pkg = secondaryPkg;
                        String resume = secondaryResume;
                        String activityName = null;
                        if (resume != null) {
                            int slash = resume.indexOf(47);
                            // Needs a non-empty package part and something after the slash. For
                            // example, "a.b/.Main" gives ".Main".
                            if (slash > 0 && slash + 1 < resume.length()) {
                                activityName = resume.substring(slash + 1);
                            }
                        }
                        int display = this.value;
                        if (reorderContext != null && pkg.length() != 0 && activityName != null) {
                            try {
                                Intent intent = new Intent("android.intent.action.MAIN");
                                intent.setComponent(new ComponentName(pkg, activityName));
                                // NEW_TASK is needed because the context may not be an activity.
                                // REORDER_TO_FRONT moves an existing instance forward instead of
                                // stacking a new one.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                ActivityOptions opts = ActivityOptions.makeBasic();
                                InstallParamsUtils.setLaunchDisplay(opts, display);
                                reorderContext.startActivity(intent, opts.toBundle());
                                Log.i("XpIxriVia", "REORDER_TO_FRONT " + pkg + "/" + activityName + " → display=" + display);
                            } catch (Throwable t2) {
                                Log.w("XpIxriVia", "REORDER_TO_FRONT 失败 " + pkg + "/" + activityName + ": " + t2);
                            }
                        }
                        Context waitContext = this.context;
                        String waitPkg = target;
                        int waitDisplay = this.value;
                        boolean forTarget = false;
                        if (waitContext != null && waitPkg.length() != 0) {
                            // Polls every 120 ms for up to 1.5 s, which is about 13 checks.
                            long guard = SystemClock.uptimeMillis() + 1500L;
                            while (true) {
                                String curPkg = FloatWindowUtils.getFocusedPackage();
                                int curFocus = FloatWindowUtils.getFocusDisplayId(waitContext);
                                // A negative focus display is accepted, because then the focused
                                // display is unknown and only the package can be checked.
                                if (waitPkg.equals(curPkg) && (curFocus == waitDisplay || curFocus < 0)) {
                                    forTarget = true;
                                    break;
                                } else if (SystemClock.uptimeMillis() >= guard) {
                                    Log.w("XpIxriVia", "等 " + waitPkg + " 拿到 display=" + waitDisplay + " 的焦点超时（活动窗口=" + curPkg + " 焦点屏=" + curFocus + "）");
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(120L);
                                    } catch (InterruptedException ignored) {
                                        // The interrupt flag is restored and the wait ends as not
                                        // brought forward.
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                }
                            }
                        }
                        Log.i("XpIxriVia", LogUtil.wrapBuilder("副屏应用 ", target, " 带回前台后焦点屏=").append(FloatWindowUtils.getFocusDisplayId(this.context)).append(" 带回来=").append(forTarget).toString());
                        // The reorder result decides whether the back may go ahead.
                        back = forTarget;
                    }
                    if (!back) {
                        String otherApp = IxriViaManager.getSecondaryForegroundLabel(this.context);
                        Log.w("XpIxriVia", "副屏上的 " + target + " 抢不回焦点，不发全局返回");
                        IxriViaManager.showMessageOnDisplay(this.context, otherApp != null ? LogUtil.wrap("副屏上的「", otherApp, "」不支持悬浮返回\n请点它自己的返回") : "这个应用不接返回", this.value);
                        return;
                    }
                    Log.i("XpIxriVia", "副屏可返回，目标=" + target + "（焦点屏=" + focus + " 活动窗口=" + af + "）");
                } else if (focus >= 0 && focus != value) {
                    Context context = this.context;
                    String myPrefix = context.getPackageName() + "/";
                    boolean handled = false;
                    // Our own page is on top: first try to bring our own task back to the front
                    if (stack.target != null && stack.target.startsWith(myPrefix)) {
                        // Falls back to a display-based lookup when the top-activity query gives
                        // nothing.
                        String ownComponent = FloatWindowUtils.getTopActivityClassName(context, value);
                        if (ownComponent == null) {
                            ownComponent = FloatWindowUtils.findActivityClassByDisplay(value);
                        }
                        if (ownComponent != null) {
                            int ownTask = FloatWindowUtils.findTaskIdForActivity(context, ownComponent);
                            if (ownTask >= 0) {
                                try {
                                    ActivityManager am = (ActivityManager) context.getSystemService("activity");
                                    if (am != null) {
                                        if (FloatWindowUtils.moveTaskToFrontOnDisplay(am, ownTask, value)) {
                                            Log.i("XpIxriVia", "把我们自己的任务拉回前台 taskId=" + ownTask + " display=" + value);
                                            // Counts as handled only if display 0 gains focus
                                            // within 2 s of the move.
                                            handled = FloatWindowUtils.waitForFocus(context, value, 2000L);
                                        } else {
                                            Log.w("XpIxriVia", "moveTaskToFront 不可用 taskId=" + ownTask);
                                        }
                                    }
                                } catch (Throwable t1) {
                                    Log.w("XpIxriVia", "moveTaskToFront 失败 taskId=" + ownTask + ": " + t1);
                                }
                            }
                        }
                    }
                    if (!handled) {
                        // The package to bring forward is picked in priority order: the first
                        // package listed on the display, then the stored song record for the
                        // display, then the first non-own package the dialog clicker saw, then the
                        // display's package.
                        String putBackTarget = null;
                        ArrayList<String> pkgs = FloatWindowUtils.listPackagesOnDisplay(context, value);
                        boolean hasUserApp = false;
                        if (!pkgs.isEmpty()) {
                            putBackTarget = pkgs.get(0);
                            hasUserApp = true;
                        }
                        if (!hasUserApp) {
                            SongInfo songInfo = SongStore.forDisplay(value);
                            if (songInfo != null && songInfo.packageName.length() > 0 && !songInfo.packageName.equals(context.getPackageName())) {
                                putBackTarget = songInfo.packageName;
                                hasUserApp = true;
                            }
                        }
                        if (!hasUserApp) {
                            ArrayList<String> xpPkgs = XpDialogClicker.packagesOnDisplay(value);
                            int x = 0;
                            while (true) {
                                if (x >= xpPkgs.size()) {
                                    break;
                                }
                                String pkg = xpPkgs.get(x);
                                if (pkg != null && !pkg.equals(context.getPackageName())) {
                                    putBackTarget = pkg;
                                    hasUserApp = true;
                                    break;
                                }
                                x++;
                            }
                        }
                        if (!hasUserApp) {
                            putBackTarget = FloatWindowUtils.getPackageOnDisplay(context, value);
                            hasUserApp = putBackTarget != null;
                        }
                        if (!hasUserApp && value == 1) {
                            putBackTarget = "com.leapmotor.copilotshowapp";
                        }
                        if (putBackTarget != null && putBackTarget.length() > 0 && !putBackTarget.equals(context.getPackageName())) {
                            if (putBackTarget.length() != 0) {
                                int sameTask = -1;
                                try {
                                    ActivityManager am = (ActivityManager) context.getSystemService("activity");
                                    if (am != null) {
                                        // Scans up to 64 running tasks and takes the first one
                                        // with a positive id whose base or top activity belongs to
                                        // the chosen package.
                                        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(64);
                                        if (tasks != null) {
                                            for (ActivityManager.RunningTaskInfo ti : tasks) {
                                                if (ti == null) {
                                                    continue;
                                                } else if (ti.id <= 0) {
                                                    continue;
                                                } else if (putBackTarget.equals(FloatWindowUtils.getComponentPackage(ti.baseActivity)) || putBackTarget.equals(FloatWindowUtils.getComponentPackage(ti.topActivity))) {
                                                    sameTask = ti.id;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t3) {
                                    LogUtil.logError("getRunningTasks 失败: ", t3, "XpIxriVia");
                                }
                                if (sameTask >= 0) {
                                    try {
                                        ActivityManager am = (ActivityManager) context.getSystemService("activity");
                                        if (am != null) {
                                            if (FloatWindowUtils.moveTaskToFrontOnDisplay(am, sameTask, value)) {
                                                Log.i("XpIxriVia", "任务抢焦点 taskId=" + sameTask + " pkg=" + putBackTarget + " display=" + value);
                                                // As above, success needs focus within 2 s.
                                                handled = FloatWindowUtils.waitForFocus(context, value, 2000L);
                                            } else {
                                                Log.w("XpIxriVia", "moveTaskToFront 不可用 taskId=" + sameTask);
                                            }
                                        }
                                    } catch (Throwable t4) {
                                        Log.w("XpIxriVia", "moveTaskToFront 失败 taskId=" + sameTask + ": " + t4);
                                    }
                                }
                            }
                            // If moving the task did not work, the package is launched on the
                            // display instead. A true return counts as handled.
                            if (!handled && FloatWindowUtils.launchOnDisplay(context, putBackTarget, value)) {
                                handled = true;
                            }
                            if (!handled) {
                                String afterLaunch = FloatWindowUtils.getCurrentSongPackage();
                                // As a last check, the focused package already being the chosen
                                // one also counts as success.
                                if (afterLaunch != null && afterLaunch.equals(putBackTarget)) {
                                    Log.i("XpIxriVia", "焦点包名已是 " + putBackTarget + "，判定抢焦点成功 display=" + value);
                                    handled = true;
                                }
                            }
                        }
                        if (!handled) {
                            Log.w("XpIxriVia", "抢焦点失败 display=" + value + "（本屏没有可拉起的应用）");
                        }
                    }
                    // Without focus, no back is sent, and the user is asked to tap this screen
                    // first.
                    if (!handled) {
                        IxriViaManager.showToast(this.context, "焦点在另一块屏，先点一下这块屏再返回");
                        return;
                    }
                }
                // Each path that reaches this point has cleared the checks above. A DelayedAction
                // carrying the current uptime is posted to the main handler.
                long uptime = SystemClock.uptimeMillis();
                IxriViaManager.mainHandler.post(new DelayedAction(this, uptime, 1));
                return;
            }
            case 6: {
                int value = this.value;
                Context context = this.context;
                try {
                    // Without a projected package on this display there is nothing to follow up.
                    String pkg = FloatWindowUtils.getPackageOnDisplay(context, value);
                    if (pkg == null) {
                        return;
                    }
                    // onto counts back keys re-sent, up to 2. off counts consecutive polls where
                    // the package has lost focus.
                    int onto = 0;
                    int off = 0;
                    int i = 0;
                    while (true) {
                        // Polls up to 12 times, 300 ms apart, which is about 3.6 s.
                        if (i >= 12) {
                            break;
                        }
                        Thread.sleep(300L);
                        // While the package still has focus, off resets and a back task is posted,
                        // at most twice. For example, the sequence focused, focused, lost, lost
                        // sends two backs and exits at the fourth poll.
                        if (pkg.equals(FloatWindowUtils.getFocusedPackage())) {
                            off = 0;
                            if (onto < 2) {
                                onto++;
                                Log.i("XpIxriVia", "活动窗口还在 " + pkg + "，补发返回键（第 " + onto + " 次）");
                                IxriViaManager.mainHandler.post(new TaskRunnable2(21));
                            }
                        } else {
                            off++;
                            // Two lost-focus polls in a row are taken to mean the app has exited.
                            if (off >= 2) {
                                break;
                            }
                        }
                        i++;
                    }
                    if (off >= 2) {
                        Log.i("XpIxriVia", "副屏投出的应用已退出（" + pkg + "），清掉投出状态");
                        // The projection record for this display is cleared.
                        AppManager.clearRecord(context, "副屏投出的应用已退出", value);
                        return;
                    }
                    // The app is still there. If another app's overlay holds focus, that is
                    // reported; otherwise the app is reported as not handling back.
                    String other = IxriViaManager.findOtherForegroundPackage(context, value);
                    if (other != null) {
                        Log.w("XpIxriVia", "焦点被 " + other + " 的悬浮窗占住，BACK 没送达");
                        IxriViaManager.showMessageOnDisplay(context, "「" + other + "」的悬浮窗占住了焦点，返回键发不过去", value);
                        return;
                    }
                    Log.i("XpIxriVia", "副屏投出的应用还在（" + pkg + "），不接返回");
                    IxriViaManager.showMessageOnDisplay(context, "这个应用不接返回", value);
                    return;
                } catch (Throwable th) {
                    return;
                }
            }
            default: {
                int targetDisplay = this.value;
                Context ctx = this.context;
                try {
                    // Waits 700 ms so the display can settle after a back before it is inspected.
                    Thread.sleep(700L);
                    String marker = FloatWindowUtils.getPackageOnDisplay(ctx, targetDisplay);
                    // A projected app still on the display means the passenger screen is in use,
                    // so nothing is relaunched.
                    if (marker != null) {
                        Log.i("XpIxriVia", "副屏投出的应用还在（" + marker + "），不拉原车副驾应用");
                    } else if (!FloatWindowUtils.hasVisibleCopilotTask(ctx)) {
                        Log.w("XpIxriVia", "副驾屏已被退空，重新拉起原车副驾应用");
                        // The display was emptied and no visible copilot task exists, so the
                        // hard-coded package is launched again on the target display.
                        FloatWindowUtils.launchOnDisplay(ctx, "com.leapmotor.copilotshowapp", targetDisplay);
                    }
                    return;
                } catch (Throwable ignored2) {
                    return;
                }
            }
        }
    }
}
