package adb.provider;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import adb.AdbHelper;
import adb.AdbProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 经本机 ADB 的杂项：自授权、读栈列表、输出摘要。 */
public final class AmStackParser {
    private static final AmStackParser INSTANCE = new AmStackParser();
    /** 经 ADB 给自己补的权限：写安全设置（Settings.Global 车况镜像）、读日志（车况流）。 */
    static final String[] SELF_GRANTS = {"android.permission.WRITE_SECURE_SETTINGS", "android.permission.READ_LOGS"};
    static final Pattern STACK_HEADER = Pattern.compile("Stack id=(\\d+) bounds=(\\[\\d+,\\d+\\]\\[\\d+,\\d+\\])");
    static final Pattern TASK_LINE = Pattern.compile("taskId=(\\d+):\\s*(\\S+)");

    /** 最近一次读到的 am stack list 原文与时刻。 */
    public volatile String stackList;
    public volatile long stackTime;

    private AmStackParser() {}

    public static AmStackParser getInstance() {
        return INSTANCE;
    }

    /**
     * 经 ADB 给自己补授权：没拿到的 pm grant，悬浮窗没开的 appops 放行；一条命令发完。
     * 都已具备或补成功返回 true；没连上、或输出里有错误字样返回 false。
     */
    public static boolean grantPermissions(Context context) {
        String pkg = context.getPackageName();
        StringBuilder cmd = new StringBuilder();
        for (String perm : SELF_GRANTS) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                cmd.append("pm grant ").append(pkg).append(' ').append(perm).append("; ");
            }
        }
        if (!Settings.canDrawOverlays(context)) {
            cmd.append("appops set ").append(pkg).append(" SYSTEM_ALERT_WINDOW allow; ");
        }
        if (cmd.length() == 0) {
            Log.i("XpBoot", "自授权：权限都在，无需补");
            return true;
        }
        AdbProvider p = AdbHelper.provider;
        if (p == null || !p.isAutoBootstrap(context)) {
            Log.i("XpBoot", "自授权：本机 ADB 未连接");
            return false;
        }
        String out = p.getStoredValue(context, cmd.toString());
        boolean ok = out != null && !isError(out);
        Log.i("XpBoot", "自授权 " + (ok ? "完成" : "失败") + "：" + cmd + "→ " + summarize(out));
        return ok;
    }

    /** 输出里是否带错误字样（与各调用方的判断一致）。 */
    static boolean isError(String out) {
        String lower = out.toLowerCase();
        return lower.contains("error") || lower.contains("exception") || lower.contains("not allowed")
                || lower.contains("denied") || lower.contains("not found");
    }

    /** 命令输出的一行摘要，用于日志：null 记作 null，空记作「空」，过长截断。 */
    public static String summarize(String out) {
        if (out == null) return "null";
        String s = out.trim().replace("\r", "").replace('\n', '|');
        if (s.length() == 0) return "空";
        return s.length() > 120 ? s.substring(0, 120) + "…(" + s.length() + ")" : s;
    }

    /** 重读 am stack list，存下原文，并按栈记一行日志。 */
    public static void refreshStack(Context context) {
        AdbProvider p = AdbHelper.provider;
        String dump = p == null ? null : p.getStoredValue(context, "am stack list");
        if (dump == null) {
            Log.i("XpStack", "栈列表读不到（本机 ADB 未连接）");
            return;
        }
        INSTANCE.stackList = dump;
        INSTANCE.stackTime = System.currentTimeMillis();
        String[] chunks = dump.split("Stack id=");
        for (int i = 1; i < chunks.length; i++) {
            Matcher h = STACK_HEADER.matcher("Stack id=" + chunks[i]);
            if (!h.find()) continue;
            StringBuilder line = new StringBuilder("栈 ").append(h.group(1)).append(' ').append(h.group(2))
                    .append(chunks[i].contains("mWindowingMode=freeform") ? " freeform" : "");
            Matcher t = TASK_LINE.matcher(chunks[i]);
            while (t.find()) line.append(" task=").append(t.group(1)).append(' ').append(t.group(2));
            Log.i("XpStack", line.toString());
        }
    }

    /** 调试：后台重读一次栈列表写进日志（DEBUG_SHOT）。 */
    public static void dump(Activity activity) {
        new Thread(new StackDump(activity.getApplicationContext()), "xp-stack-dump").start();
    }

    static final class StackDump implements Runnable {
        final Context context;

        StackDump(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            refreshStack(context);
        }
    }
}
