package adb.provider;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import dock.DockItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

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

    /** 桌面 DOCK 收藏栏的格数。 */
    public static final int DOCK_SLOTS = 5;

    /**
     * 读 DOCK 收藏（launcher_prefs/dock_items_json），总是正好 DOCK_SLOTS 项：不足的补空位，
     * 多出的丢掉，内容损坏时全是空位。
     */
    public static List<DockItem> loadDockItems(Context context) {
        ArrayList<DockItem> items = new ArrayList<>();
        String json = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .getString("dock_items_json", "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length() && items.size() < DOCK_SLOTS; i++) {
                JSONObject o = arr.optJSONObject(i);
                DockItem it = new DockItem();
                if (o != null) {
                    it.packageName = o.optString("pkg");
                    it.activityName = o.optString("act");
                    it.label = o.optString("label");
                }
                items.add(it);
            }
        } catch (Throwable t) {
            Log.w("XpDock", "DOCK 收藏损坏，清空: " + t);
            items.clear();
        }
        while (items.size() < DOCK_SLOTS) items.add(new DockItem());
        return items;
    }

    /** 存 DOCK 收藏（空位存成空包名）。 */
    public static void saveDockItems(Context context, List<DockItem> items) {
        JSONArray arr = new JSONArray();
        try {
            for (DockItem it : items) {
                JSONObject o = new JSONObject();
                o.put("pkg", it.packageName == null ? "" : it.packageName);
                o.put("act", it.activityName == null ? "" : it.activityName);
                o.put("label", it.label == null ? "" : it.label);
                arr.put(o);
            }
        } catch (Throwable t) {
            Log.w("XpDock", "DOCK 收藏编码失败: " + t);
            return;
        }
        context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                .putString("dock_items_json", arr.toString()).apply();
    }

    /** 某类网络（ConnectivityManager.TYPE_WIFI / TYPE_MOBILE）当前是否连着。 */
    public static boolean isConnected(Context context, int type) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            for (Network n : cm.getAllNetworks()) {
                NetworkInfo info = cm.getNetworkInfo(n);
                if (info != null && info.getType() == type && info.isConnected()) return true;
            }
        } catch (Throwable t) {
            Log.w("XpNet", "读网络状态失败: " + t);
        }
        return false;
    }

    /** 打开系统的 Wi-Fi（mobile=false）或移动网络设置页；打不开时提示。 */
    public static void launch(Activity activity, boolean mobile) {
        Intent intent = new Intent(mobile ? Settings.ACTION_DATA_ROAMING_SETTINGS : Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Throwable t) {
            Toast.makeText(activity, mobile ? "打不开移动网络设置" : "打不开 Wi-Fi 设置", Toast.LENGTH_SHORT).show();
        }
    }
}
