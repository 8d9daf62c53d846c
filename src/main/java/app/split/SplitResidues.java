/*
 * Keeps a preference ledger of packages that were opened as freeform windows, stored as
 * "freeform_<pkg>" keys in "xp_split_residue", and removes their leftover freeform stacks with
 * shell commands sent through an AdbProvider. clearResidueAsync is the entry point: it seeds the
 * ledger once from the saved split slots, checks the package's record and whether the provider
 * auto-bootstraps, then parses "am stack list" on a worker thread. onDone is posted to the main
 * looper both when nothing needs clearing and after a removal pass.
 */
package app.split;

import adb.AdbHelper;
import adb.AdbProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SplitResidues {

    // 从 am stack list 输出中取 stack id 以及 taskId 和包名
    public static final java.util.regex.Pattern STACK_ID_PATTERN =
        java.util.regex.Pattern.compile("Stack id=(\\d+)");
    /**
     * Group 1 is the task id and group 2 the text between "taskId=N:" and the first slash, e.g.
     * "taskId=31: com.x/.Main" gives 31 and com.x.
     */
    public static final java.util.regex.Pattern TASK_ID_PATTERN =
        java.util.regex.Pattern.compile("taskId=(\\d+):\\s*([^/\\s]+)/");

    // 记录曾以自由窗口打开的包：key=freeform_<pkg>，值为 true
    private static final String PREF = "xp_split_residue";

    // 移除 am stack list 中属于 pkg 的自由窗口 stack。
    //
    // returns: 移除的 stack 数量
    public static int removeFreeformStacks(Context ctx, String pkg, AdbProvider ap) {
        String stackList = ap.getStoredValue(ctx, "am stack list");
        if (stackList == null || stackList.length() == 0) return 0;
        StringBuilder rm = new StringBuilder();
        int count = 0;
        // Splitting on the marker leaves the text before the first stack at index 0, which is
        // skipped; each block is re-prefixed so STACK_ID_PATTERN matches it again.
        String[] lines = stackList.split("Stack id=");
        for (int i = 1; i < lines.length; i++) {
            String line = "Stack id=" + lines[i];
            if (!line.contains("mWindowingMode=freeform")) continue;
            Matcher mt = TASK_ID_PATTERN.matcher(line);
            // Only the first taskId in a block is compared, and pkg must be non-null since equals
            // is called on it.
            if (!mt.find()) continue;
            if (!pkg.equals(mt.group(2))) continue; // 不是这个包的
            Matcher ms = STACK_ID_PATTERN.matcher(line);
            if (!ms.find()) continue;
            // Example: freeform stacks 7 and 12 for pkg build "am stack remove 7; am stack remove
            // 12; ", sent as one call.
            rm.append("am stack remove ").append(ms.group(1)).append("; ");
            count++;
        }
        if (count > 0) ap.getStoredValue(ctx, rm.toString());
        // The count is of commands built; the result of the removal call is not checked.
        return count;
    }

    // 若该包有自由窗口记录且 ADB 可用，在后台清掉其残留 stack；
    // 其余情况直接在主线程执行 onDone。
    public static void clearResidueAsync(final Context ctx, final String pkg, final Runnable onDone) {
        final Handler h = new Handler(Looper.getMainLooper());
        final Context bg = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (pkg == null || pkg.length() == 0) {
            h.post(onDone);
            return;
        }
        // Seeding runs before the lookup, so packages saved in split slots already count as
        // recorded on first use.
        seedResidue(bg);
        if (!bg.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getBoolean("freeform_" + pkg, false)) {
            h.post(onDone);
            return;
        }
        final AdbProvider ap = AdbHelper.provider;
        if (!ap.isAutoBootstrap(bg)) {
            h.post(onDone);
            return;
        }
        new Thread(new Runnable() { public void run() {
            removeFreeformStacks(bg, pkg, ap);
            h.post(onDone);
        }}, "xp-split-residue").start();
    }

    // 列出有记录的包名，逗号分隔，供界面显示。
    public static String getResidueList(Context ctx) {
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, ?> all = ctx.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE).getAll();
            for (String key : all.keySet()) {
                if (key.startsWith("freeform_")) {
                    if (sb.length() > 0) sb.append(',');
                    sb.append(key.substring("freeform_".length()));
                }
            }
            // Key order follows the map from getAll(), which is unspecified; a fixed placeholder
            // is returned when nothing is recorded or the read throws.
            return sb.length() == 0 ? "无" : sb.toString();
        } catch (Throwable ignored) {
            return "读取失败";
        }
    }


    // 只执行一次：把 xp_split_space 中保存的分屏应用记入账本。
    public static void seedResidue(Context ctx) {
        try {
            SharedPreferences p = ctx.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // The seeded flag goes out in the same edit as the records, so an exception before
            // apply leaves it false and the next call retries.
            if (p.getBoolean("seeded", false)) return;
            // Saved slots are read from ctx's own preferences rather than through the application
            // context.
            SharedPreferences ls = ctx.getSharedPreferences("xp_split_space", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit().putBoolean("seeded", true);
            for (String slot : new String[]{"a_pkg", "b_pkg", "c_pkg"}) {
                String pkg = ls.getString(slot, "");
                if (pkg != null && pkg.length() > 0) {
                    e.putBoolean("freeform_" + pkg, true);
                }
            }
            e.apply();
        } catch (Throwable ignored) {}
    }
    // 删除该包的记录。
    public static void forgetResidue(Context ctx, String pkg) {
        if (ctx == null || pkg == null || pkg.length() == 0) return;
        try {
            ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .remove("freeform_" + pkg).apply();
        } catch (Throwable ignored) {}
    }
}
