/*
 * Arranges several app windows side by side as freeform windows over a local ADB connection. It
 * sends `am` shell commands through `AdbHelper.provider` and parses the text of `am stack list` to
 * find tasks, stacks and measured bounds. `computeTaskBounds` computes two or three slots, resizes
 * the matching freeform tasks, re-reads where they landed and corrects a per-task top offset for
 * up to five rounds. Other entry points close freeform stacks, detach a lone camera stack,
 * relaunch one app as a floating window, or hand restore and camera work to background threads.
 * Waiting is done with `Thread.sleep`, so these calls block the calling thread.
 */
package app.split;

import app.adbwifi.AdbWifiBootstrap;
import app.launcher.LogUtil;
import launcher.LauncherUtils;

import adb.AdbClient;
import adb.AdbHelper;
import adb.AdbProvider;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 本机 ADB 下把几个车机窗口摆成自由窗口并排。
 * <p>
 * 这里用“发命令、量位置、再修正”的闭环。
 * 每次只记录顶边补偿，底边尽量守在屏幕内。
 */
public abstract class FreeformSplitter {
    /**
     * Group 1 is the task id, group 2 the package (text before '/'), group 3 the rest of the
     * component; e.g. "taskId=42: com.x/.Main" gives 42, com.x, .Main. Only the first task on a
     * line is matched per `find`.
     */
    public static final Pattern TASK_ID_PATTERN = Pattern.compile(
            "taskId=(\\d+):\\s*([^/\\s]+)/([^\\s]+)");
    /**
     * Group 1 is the stack id, groups 2–5 are left, top, right, bottom. Callers split the dump on
     * "Stack id=", so they re-prefix that text before matching.
     */
    public static final Pattern STACK_BOUNDS_PATTERN = Pattern.compile(
            "Stack id=(\\d+) bounds=\\[(\\d+),(\\d+)\\]\\[(\\d+),(\\d+)\\]");
    /**
     * The lazy `.*?` takes the first bounds after a task id, and `.` stops at a newline, so the id
     * and bounds must be on the same line.
     */
    private static final Pattern TASK_BOUNDS_PATTERN = Pattern.compile(
            "taskId=\\d+:.*?bounds=\\[(\\d+),(\\d+)\\]\\[(\\d+),(\\d+)\\]");
    public static final Pattern VISIBLE_PATTERN = Pattern.compile("visible=(true|false)");
    /**
     * Bound to the main looper so `showToast` can be called from the worker threads used here.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 保证当前窗口拆分前先具备本机 ADB 能力。
     */
    public static boolean ensureAdbAuthorized(Context context, AdbProvider adb) {
        // The toast text depends on whether adbd already listens; only when it does not is the
        // automatic grant requested before polling.
        boolean adbdListening = AdbWifiBootstrap.isAdbPortOpen();
        android.util.Log.i("XpFreeformSplit", "本机 ADB 未连接，adbdListening=" + adbdListening + "，等待授权");
        showToast(context, adbdListening ? "分屏需要本机 ADB：请在车机上点「允许 / 一律允许」"
                                         : "正在开启无线 ADB，请稍候…");
        if (!adbdListening) {
            AdbWifiBootstrap.requestAutoGrant(context, true);
        }
        // Polls 18 times with a 4 s sleep before each try, blocking the caller for up to about 72
        // s before giving up.
        for (int i = 0; i < 18; i++) {
            sleepQuietly(4000L);
            try {
                if (adb instanceof AdbClient) {
                    ((AdbClient) adb).clearRetry();
                }
                prepareAdb(adb);
                // Each pass re-reads the shared provider instead of keeping the one passed in, and
                // resets attempts on both. Any exception just counts as a failed try.
                adb = AdbHelper.provider;
                prepareAdb(adb);
                if (adb.isAutoBootstrap(context)) {
                    android.util.Log.i("XpFreeformSplit", "ADB 已授权，继续开分屏 try=" + i);
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        showToast(context, "分屏未启动：本机 ADB 未授权");
        return false;
    }

    /**
     * 把任务摆到目标区域，并返回实测位置。
     * <p>
     * 返回顺序和输入包名一一对应。
     */
    public static int[][] computeTaskBounds(Context context, String[] packageNames) {
        // Fewer than two packages, or a missing context, returns null without touching any window.
        if (context == null || packageNames == null || packageNames.length < 2) {
            return null;
        }
        AdbProvider adb = AdbHelper.provider;
        prepareAdb(adb);
        if (!adb.isAutoBootstrap(context)) {
            android.util.Log.w("XpFreeformSplit", "ADB 没连上，摆不了");
            return null;
        }

        // The slot count is clamped to 2..3. Packages beyond it are ignored, and with fewer
        // packages than slots only the first `count` slots are used.
        int taskCount = Math.max(2, Math.min(3, SplitManager.appCount));
        int screenWidth;
        try {
            android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
            ((android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(metrics);
            screenWidth = metrics.widthPixels;
            if (screenWidth <= 0) {
                screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            }
        } catch (Throwable t) {
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        }
        // A saved slot bottom wins over the dock divider. Any value of 24 or less is treated as
        // unusable, and the screen height minus 24 is used instead.
        int layoutBottom = SplitManager.savedSlot > 0
                ? SplitManager.savedSlot
                : SplitManager.getDockDivider(context);
        if (layoutBottom <= 24) {
            layoutBottom = SplitManager.getScreenHeight(context) - 24;
        }

        int[][] slotBounds = new int[taskCount][];
        // With two slots the divider sits at mid-screen, or at `seamX` clamped to 28%..72% of the
        // width. Example: width 1920 gives minC 538; seamX 400 becomes 538, so the slots are
        // [24,24,526,b] and [550,24,1896,b].
        if (taskCount == 2) {
            int divider = screenWidth / 2;
            if (SplitManager.seamX > 0) {
                int minC = Math.round(screenWidth * 0.28f);
                divider = Math.max(minC,
                        Math.min(screenWidth - minC, SplitManager.seamX));
            }
            int gap = 12;
            slotBounds[0] = new int[]{24, 24, divider - gap, layoutBottom};
            slotBounds[1] = new int[]{divider + gap, 24, screenWidth - 24, layoutBottom};
        } else {
            int gap = 24;
            // With three slots on width 1920: slotWidth = (1920−48−48)/3 = 608, giving lefts 24,
            // 656, 1288. The last slot always ends at 1896, so it also takes any remainder from
            // the integer division.
            int slotWidth = (screenWidth - gap * 2 - gap * (taskCount - 1)) / taskCount;
            int left = gap;
            for (int i = 0; i < taskCount; i++) {
                int right = (i == taskCount - 1) ? screenWidth - gap : left + slotWidth;
                slotBounds[i] = new int[]{left, gap, right, layoutBottom};
                left = right + gap;
            }
        }

        int count = Math.min(packageNames.length, taskCount);
        int[] taskIds = findTaskIds(context, packageNames);
        // `findTaskIds` reports -1 when a package has no freeform task. One missing task aborts
        // the whole layout.
        for (int i = 0; i < count; i++) {
            if (taskIds[i] < 0) {
                android.util.Log.w("XpFreeformSplit", "找不到 freeform 任务 " + packageNames[i]);
                return null;
            }
        }

        int screenBottom = SplitManager.getScreenHeight(context);
        // `topDelta` is the learned top compensation per task. The `MIN_VALUE` in `lastTop` and
        // `lastBottom` marks "not measured yet", so the first measurement always counts as
        // movement.
        int[] topDelta = new int[count];
        int[] targetTop = new int[count];
        int[] lastTop = new int[count];
        int[] lastBottom = new int[count];
        java.util.Arrays.fill(lastTop, Integer.MIN_VALUE);
        java.util.Arrays.fill(lastBottom, Integer.MIN_VALUE);
        LinkedHashMap<String, int[]> boundsMap = null;
        for (int round = 0; round < 5; round++) {
            StringBuilder batch = new StringBuilder();
            for (int i = 0; i < count; i++) {
                // The request is the slot shifted up by the learned delta, clipped to the screen.
                // If less than 200 px would remain, the unshifted slot is sent. Example: slot top
                // 24 with delta 30 gives top -6, clipped to 0, and bottom b−30.
                int top = slotBounds[i][1] - topDelta[i];
                int bottom = slotBounds[i][3] - topDelta[i];
                if (top < 0) top = 0;
                if (bottom > screenBottom) {
                    bottom = screenBottom;
                }
                if (bottom - top < 200) {
                    top = slotBounds[i][1];
                    bottom = slotBounds[i][3];
                }
                targetTop[i] = top;
                // All resizes are joined with "; " into one shell line, so each round costs a
                // single ADB call.
                batch.append("am task resize ").append(taskIds[i]).append(" ")
                        .append(slotBounds[i][0]).append(" ")
                        .append(top).append(" ")
                        .append(slotBounds[i][2]).append(" ")
                        .append(bottom).append("; ");
            }
            adb.getStoredValue(context, batch.toString());
            // The pause gives the system time to apply the resizes before bounds are measured.
            sleepQuietly(600L);

            boundsMap = parseFreeformBounds(context, adb);
            boolean allFound = true;
            int maxError = 0;
            boolean moved = false;
            for (int i = 0; i < count; i++) {
                int[] bounds = boundsMap.get(packageNames[i]);
                if (bounds == null) {
                    allFound = false;
                    continue;
                }
                // 本轮任一找到的任务还在动就算在动
                moved |= lastTop[i] == Integer.MIN_VALUE
                        || bounds[1] != lastTop[i] || bounds[3] != lastBottom[i];
                lastTop[i] = bounds[1];
                lastBottom[i] = bounds[3];
                // The error is top plus bottom deviation from the slot. `maxError` is summed over
                // all found tasks, so the 6 px tolerance applies to the total, not to each window.
                int heightError = Math.abs(bounds[1] - slotBounds[i][1])
                        + Math.abs(bounds[3] - slotBounds[i][3]);
                maxError += heightError;

                // The new delta is measured top minus requested top. Example: requested 24,
                // measured 54 gives 30, so the next round asks for 24−30, clipped to 0. Changed
                // values are kept within 0..240.
                int nextDelta = bounds[1] - targetTop[i];
                if (nextDelta != topDelta[i]) {
                    nextDelta = Math.max(0, Math.min(240, nextDelta));
                    topDelta[i] = nextDelta;
                }
                String pkg = packageNames[i];
                // The clamped delta is stored per package under "inset_"+package. Write failures
                // are ignored and do not affect the layout.
                try {
                    context.getApplicationContext()
                            .getSharedPreferences("xp_split_space", Context.MODE_PRIVATE)
                            .edit().putInt("inset_" + pkg, Math.max(0, Math.min(240, nextDelta))).apply();
                } catch (Throwable ignored) {
                }
            }

            android.util.Log.i("XpFreeformSplit", "对齐轮 " + round + " 误差 "
                    + maxError + " delta " + java.util.Arrays.toString(topDelta));
            // Converged: every task was found and the summed error is at most 6 px.
            if (allFound && maxError <= 6) {
                break;
            }
            // Stop when no found window moved since the previous round. Round 0 is
            // exempt because nothing has been measured yet. A round that finds no task leaves
            // moved false and also stops here.
            if (!moved && round > 0) {
                android.util.Log.w("XpFreeformSplit", "resize 不再生效，按当前位置收手");
                break;
            }
        }

        if (boundsMap == null) {
            boundsMap = parseFreeformBounds(context, adb);
        }
        // The result holds measured bounds, not targets, in input order. Any package missing from
        // the last measurement makes the whole result null.
        int[][] out = new int[count][];
        for (int i = 0; i < count; i++) {
            int[] bounds = boundsMap.get(packageNames[i]);
            if (bounds == null) return null;
            out[i] = bounds;
        }
        return out;
    }

    public static void prepareAdb(AdbProvider adb) {
        // Accepts null, because the `instanceof` check is false for it. Only `AdbClient` instances
        // get their attempt counter reset, and errors are swallowed.
        try {
            if (adb instanceof AdbClient) {
                ((AdbClient) adb).resetAttempts();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 关闭 freeform 栈：不传包名时全部关闭，否则只关闭列出的包所在的栈。
     */
    public static void closeFreeformStacks(Context context, String... packages) {
        try {
            AdbProvider adb = AdbHelper.provider;
            if (adb == null || context == null) return;
            // With an empty array the inner match loop does nothing, so `remove` stays equal to
            // `closeAll`.
            boolean closeAll = packages == null || packages.length == 0;
            if (closeAll) {
                packages = new String[0];
            }
            String dump = adb.getStoredValue(context, "am stack list");
            if (dump == null) return;
            String[] chunks = dump.split("Stack id=");
            StringBuilder batch = new StringBuilder();
            // The split leaves the text before the first stack in `chunks[0]`, so parsing starts
            // at index 1.
            for (int i = 1; i < chunks.length; i++) {
                String chunk = chunks[i];
                if (!chunk.contains("mWindowingMode=freeform")) {
                    continue;
                }
                Matcher stackMatcher = STACK_BOUNDS_PATTERN.matcher("Stack id=" + chunk);
                Matcher taskMatcher = TASK_ID_PATTERN.matcher(chunk);
                // Only the stack's first task decides whether the stack is removed, and a stack
                // without parseable bounds is skipped.
                if (!stackMatcher.find() || !taskMatcher.find()) {
                    continue;
                }
                String pkg = taskMatcher.group(2);
                boolean remove = closeAll;
                for (String k : packages) {
                    if (k != null && k.equals(pkg)) {
                        remove = true;
                        break;
                    }
                }
                if (!remove) {
                    continue;
                }
                // Removals are batched into one command, and the package's residue record is
                // dropped at the same time, even though the command runs later.
                batch.append("am stack remove ").append(stackMatcher.group(1)).append("; ");
                SplitResidues.forgetResidue(context, pkg);
            }
            if (batch.length() > 0) {
                adb.getStoredValue(context, batch.toString());
                android.util.Log.i("XpFreeformSplit", "关闭 freeform 栈: " + batch);
            }
        } catch (Throwable e) {
            // Any failure, including a null dump element, is logged and not rethrown.
            LogUtil.logError(e, new StringBuilder("关闭 freeform 失败: "), "XpFreeformSplit");
        }
    }

    /**
     * 摘掉只含 com.leapmotor.cameraaround 一个任务的栈。
     */
    public static void detachCameraStack(Context context) {
        if (context == null) return;
        try {
            AdbProvider adb = AdbHelper.provider;
            prepareAdb(adb);
            if (!adb.isAutoBootstrap(context)) {
                android.util.Log.w("XpFreeformSplit", "摘栈失败：ADB 没连上");
                return;
            }
            String dump = adb.getStoredValue(context, "am stack list");
            if (dump == null || dump.length() == 0) return;
            String[] chunks = dump.split("Stack id=");
            for (int i = 1; i < chunks.length; i++) {
                String chunk = "Stack id=" + chunks[i];
                Matcher taskMatcher = TASK_ID_PATTERN.matcher(chunk);
                // The stack is considered only when its first task is the camera package.
                if (!taskMatcher.find() || !"com.leapmotor.cameraaround".equals(taskMatcher.group(2))) {
                    continue;
                }
                // A fresh matcher counts every task in the stack. A stack that also holds other
                // tasks is left alone.
                Matcher cnt = TASK_ID_PATTERN.matcher(chunk);
                int count = 0;
                while (cnt.find()) {
                    count++;
                }
                if (count > 1) {
                    android.util.Log.w("XpFreeformSplit", "栈里还有 " + count + " 个任务，不摘");
                    continue;
                }
                Matcher stackMatcher = STACK_BOUNDS_PATTERN.matcher(chunk);
                // Only a positive parsed stack id is removed.
                int stackId = stackMatcher.find() ? Integer.parseInt(stackMatcher.group(1)) : -1;
                if (stackId > 0) {
                    adb.getStoredValue(context, "am stack remove " + stackId);
                    android.util.Log.i("XpFreeformSplit", "摘掉 com.leapmotor.cameraaround 的栈 " + stackId);
                }
            }
        } catch (Throwable e) {
            LogUtil.logError(e, new StringBuilder("摘栈失败: "), "XpFreeformSplit");
        }
    }

    public static String getLaunchComponent(Context context, String packageName) {
        // Returns the short component form of the launch intent, or null when the package has no
        // launch entry.
        Intent launcher = LauncherUtils.launchIntent(context, packageName);
        if (launcher == null || launcher.getComponent() == null) return null;
        return launcher.getComponent().flattenToShortString();
    }

    /**
     * 来源是本应用或列表里的包时，在后台线程处理相机。
     */
    public static void maybeDropCamera(Context context, String sourcePackage, String[] chatBundle) {
        if (context == null || sourcePackage == null || sourcePackage.length() == 0) {
            return;
        }
        // The camera package itself never triggers the camera handling.
        if ("com.leapmotor.cameraaround".equals(sourcePackage)) {
            return;
        }
        // Handling runs only when the source is this app or one of the listed packages. A null
        // list means only this app qualifies.
        boolean auto = context.getPackageName().equals(sourcePackage);
        if (!auto && chatBundle != null) {
            for (String c : chatBundle) {
                if (c != null && c.equals(sourcePackage)) {
                    auto = true;
                    break;
                }
            }
        }
        if (!auto) {
            return;
        }
        // The application context is preferred so the worker thread does not hold an activity
        // context.
        final Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        new Thread(new BackgroundTask2(app, 0), "xp-drop-cam").start();
    }

    /**
     * 先清掉同包的旧任务，再以浮动窗口启动。
     * <p>
     * --windowingMode 5 = freeform
     * -f 0x18000000 = NEW_TASK | MULTIPLE_TASK
     */
    public static void openFloatingWindow(Context context, String packageName) {
        if (context == null || packageName == null || packageName.length() == 0) {
            return;
        }
        final Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        AdbProvider adb = AdbHelper.provider;
        prepareAdb(adb);
        // `prepareAdb` tolerates null, so the null check here still catches a missing provider
        // before use.
        if (adb == null || !adb.isAutoBootstrap(app)) {
            showToast(app, "本机 ADB 未连接，窗口开不起来");
            return;
        }
        String component = getLaunchComponent(app, packageName);
        if (component == null) {
            showToast(app, "这个应用没有启动入口");
            return;
        }

        // Every stack whose first task belongs to the package is removed, together with that task,
        // whatever its windowing mode. Errors are ignored so the launch is still attempted.
        try {
            String dump = adb.getStoredValue(app, "am stack list");
            if (dump != null) {
                String[] chunks = dump.split("Stack id=");
                for (int i = 1; i < chunks.length; i++) {
                    String chunk = chunks[i];
                    Matcher m = TASK_ID_PATTERN.matcher(chunk);
                    if (!m.find() || !packageName.equals(m.group(2))) {
                        continue;
                    }
                    int taskId = Integer.parseInt(m.group(1));
                    int stackId = -1;
                    Matcher sm = STACK_BOUNDS_PATTERN.matcher("Stack id=" + chunk);
                    if (sm.find()) {
                        stackId = Integer.parseInt(sm.group(1));
                    }
                    android.util.Log.i("XpFreeformSplit", "清理旧任务 " + packageName
                            + " task=" + taskId + " stack=" + stackId);
                    if (stackId > 0) {
                        adb.getStoredValue(app, "am stack remove " + stackId);
                    }
                    adb.getStoredValue(app, "am task remove " + taskId);
                }
            }
        } catch (Throwable ignored) {
        }
        String cmd = "am start --windowingMode 5 -f 0x18000000 -n " + component;
        adb.getStoredValue(app, cmd);
        // Polls up to 8 times at 600 ms intervals, about 4.8 s. `findTaskIds` only reports
        // freeform tasks, so a positive id means a freeform window exists.
        for (int i = 0; i < 8; i++) {
            sleepQuietly(600L);
            int[] ids = findTaskIds(app, new String[]{packageName});
            int taskId = ids.length > 0 ? ids[0] : -1;
            if (taskId > 0) {
                android.util.Log.i("XpFreeformSplit", "单窗已开 " + packageName);
                return;
            }
        }
        showToast(app, "没能以浮动窗口打开：" + packageName);
    }

    public static void restoreFreeformLayout(Context context, String[] packages) {
        // At least two packages are required. The work runs on a new thread with the application
        // context.
        if (context == null || packages == null || packages.length < 2) {
            return;
        }
        final Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        new Thread(new MainTask(app, packages, 0), "xp-freeform-restore").start();
    }

    /**
     * An interrupt only ends the sleep early; the caller continues as if the full time had passed.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    public static int[] findTaskIds(Context context, String[] packageNames) {
        // Every slot starts at -1, and a null package array gives an empty result.
        int[] out = new int[packageNames == null ? 0 : packageNames.length];
        java.util.Arrays.fill(out, -1);
        StackState state = parseStackState(context, packageNames);
        for (int i = 0; i < out.length && i < state.tasks.length; i++) {
            out[i] = state.tasks[i].code;
        }
        return out;
    }

    public static String getResumedPackage(Context context) {
        try {
            // Reads the global setting and returns the text before the first '/'. Example:
            // "com.a/.Main" gives "com.a". A value with no slash, or a slash at position 0, is
            // returned whole after trimming.
            String display = android.provider.Settings.Global.getString(
                    context.getContentResolver(), "display_0_resume");
            if (display == null) return null;
            display = display.trim();
            int slash = display.indexOf('/');
            return slash > 0 ? display.substring(0, slash) : display;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 实测各包 freeform 任务的位置 [l,t,r,b]（每包取 taskId 最大的任务）；读不到时为空表。
     */
    public static LinkedHashMap<String, int[]> parseFreeformBounds(Context context, AdbProvider adb) {
        // For each package the task with the highest id across all freeform stacks wins. Example:
        // ids 12 then 15 keep 15's bounds. Replacing an entry keeps its first-seen position in the
        // map.
        LinkedHashMap<String, int[]> out = new LinkedHashMap<String, int[]>();
        java.util.HashMap<String, Integer> newest = new java.util.HashMap<String, Integer>();
        // A null provider or a null dump yields an empty map rather than null, so callers can call
        // `get` directly.
        String dump = adb == null ? null : adb.getStoredValue(context, "am stack list");
        if (dump == null) return out;
        String[] chunks = dump.split("Stack id=");
        for (int i = 1; i < chunks.length; i++) {
            if (!chunks[i].contains("mWindowingMode=freeform")) continue;
            for (String line : chunks[i].split("\n")) {
                Matcher m = TASK_ID_PATTERN.matcher(line);
                Matcher b = TASK_BOUNDS_PATTERN.matcher(line);
                if (!m.find() || !b.find()) continue;
                int taskId = Integer.parseInt(m.group(1));
                Integer seen = newest.get(m.group(2));
                if (seen != null && seen >= taskId) continue;
                newest.put(m.group(2), taskId);
                out.put(m.group(2), new int[]{Integer.parseInt(b.group(1)), Integer.parseInt(b.group(2)),
                        Integer.parseInt(b.group(3)), Integer.parseInt(b.group(4))});
            }
        }
        return out;
    }

    /**
     * 解析 am stack list：各包最新的 freeform 任务、本应用 launcher 任务、主屏相机栈。
     */
    public static StackState parseStackState(Context context, String[] packageNames) {
        // Each requested package starts as task -1, not visible. Parse failures return whatever
        // was gathered so far.
        TaskState[] states = new TaskState[packageNames == null ? 0 : packageNames.length];
        for (int i = 0; i < states.length; i++) {
            states[i] = new TaskState(-1, false);
        }
        int launcherTaskId = -1;
        int cameraStackId = -1;
        boolean launcherVisible = false;
        try {
            AdbProvider adb = AdbHelper.provider;
            if (adb == null) return new StackState(states, launcherVisible, cameraStackId, launcherTaskId);
            String dump = adb.getStoredValue(context, "am stack list");
            if (dump == null || dump.length() == 0) {
                return new StackState(states, launcherVisible, cameraStackId, launcherTaskId);
            }
            String ownPackage = context.getPackageName();
            String[] chunks = dump.split("Stack id=");
            for (int i = 1; i < chunks.length; i++) {
                // The prefix is restored so `STACK_BOUNDS_PATTERN` can match the stack header.
                String chunk = "Stack id=" + chunks[i];
                boolean freeform = chunk.contains("mWindowingMode=freeform");
                Matcher m = TASK_ID_PATTERN.matcher(chunk);
                while (m.find()) {
                    String pkg = m.group(2);
                    // Visibility is read only from the task's own line, so a "visible=" flag
                    // belonging to another task in the stack is not picked up.
                    String taskChunk = chunk.substring(m.start());
                    int nl = taskChunk.indexOf('\n');
                    if (nl >= 0) {
                        taskChunk = taskChunk.substring(0, nl);
                    }
                    Matcher vm = VISIBLE_PATTERN.matcher(taskChunk);
                    boolean visible = vm.find() && "true".equals(vm.group(1));
                    // Only the first camera task found in a stack whose header line contains
                    // "displayId=0" sets the camera stack id.
                    if ("com.leapmotor.cameraaround".equals(pkg) && cameraStackId < 0) {
                        int headerEnd = chunk.indexOf('\n');
                        String header = headerEnd >= 0 ? chunk.substring(0, headerEnd) : chunk;
                        if (header.contains("displayId=0")) {
                            Matcher stackMatcher = STACK_BOUNDS_PATTERN.matcher(chunk);
                            if (stackMatcher.find()) {
                                try {
                                    cameraStackId = Integer.parseInt(stackMatcher.group(1));
                                } catch (Throwable ignored) {
                                    cameraStackId = -1;
                                }
                            } else {
                                cameraStackId = -1;
                            }
                        }
                    }
                    // This app's tasks never count as requested packages. Among its non-freeform
                    // LauncherActivity tasks the first one seen is kept, but any later visible one
                    // replaces it.
                    if (pkg.equals(ownPackage)) {
                        if (!freeform && m.group(3).endsWith("LauncherActivity")) {
                            int taskId = Integer.parseInt(m.group(1));
                            if (visible || launcherTaskId < 0) {
                                launcherTaskId = taskId;
                            }
                            if (visible) {
                                launcherVisible = true;
                            }
                        }
                        continue;
                    }
                    if (!freeform) {
                        continue;
                    }
                    // Only freeform tasks count, and each matching slot keeps the largest task id
                    // seen. A package listed twice fills both slots.
                    int taskId = Integer.parseInt(m.group(1));
                    for (int j = 0; j < states.length; j++) {
                        if (packageNames[j].equals(pkg) && taskId > states[j].code) {
                            states[j] = new TaskState(taskId, visible);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return new StackState(states, launcherVisible, cameraStackId, launcherTaskId);
    }

    public static void showToast(Context context, String message) {
        // Posts the message to the main looper, so it is safe to call from any thread.
        mainHandler.post(new WindowActionTask(context, message, 1));
    }
}
