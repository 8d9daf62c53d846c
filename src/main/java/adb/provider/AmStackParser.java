package adb.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;
import android.provider.Settings;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import dock.DockItem;
import model.LyricProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import adb.AdbHelper;
import adb.AdbProvider;

import app.freeform.StackTask;
import app.launcher.IntentHelper;

import com.welrerio.launcher.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    // ===== 地图与应用：语音导航、周边检索、打开应用 =====

    /** 车机地图（高德车机版），认 androidauto:// 深链。 */
    static final String MAP_PKG = "com.autonavi.amapauto.lpmt";

    /** 车辆服务起来后挂上的歌词源（TaskRunnable2 14 放 kuwo 源）。 */
    public static volatile LyricProvider lyricsSource;

    /**
     * 交给车机地图导航去 name：有坐标（lat/lng 都不为 0）按坐标导航，否则按地名检索导航。
     * 地图装着时指名给它，没装时交给任何认 androidauto:// 的应用。拉起来返回 true。
     */
    public static boolean navigateTo(Context c, String name, double lat, double lng) {
        if (c == null || name == null || name.trim().length() == 0) return false;
        String enc = urlEncode(name.trim());
        String uri = lat != 0.0 && lng != 0.0
                ? "androidauto://navi?sourceApplication=softname&poiname=" + enc + "&lat=" + lat + "&lon=" + lng + "&dev=0&style=2"
                : "androidauto://keywordNavi?sourceApplication=softname&keyword=" + enc + "&style=2";
        boolean ok = startView(c, uri, isInstalled(c, MAP_PKG) ? MAP_PKG : null);
        Log.i("XpNavIntent", "导航去 " + name + (lat != 0.0 && lng != 0.0 ? " (" + lat + "," + lng + ")" : "") + " ok=" + ok);
        return ok;
    }

    /** 在地图里按关键词普通检索（周边深链不被接收时的退路）。 */
    public static boolean searchPoi(Context c, String keyword) {
        if (c == null || keyword == null || keyword.trim().length() == 0) return false;
        return startView(c, "androidauto://poi?sourceApplication=softname&keywords=" + urlEncode(keyword.trim()) + "&dev=0",
                isInstalled(c, MAP_PKG) ? MAP_PKG : null);
    }

    /** 打开一个深链；没有应用接收返回 false。 */
    public static boolean openUri(Context c, String uri) {
        return c != null && uri != null && startView(c, uri, null);
    }

    static boolean startView(Context c, String uri, String pkg) {
        try {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            if (pkg != null) view.setPackage(pkg);
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (view.resolveActivity(c.getPackageManager()) == null) {
                Log.w("XpNavIntent", "没有应用接收 " + uri);
                return false;
            }
            c.startActivity(view);
            return true;
        } catch (Throwable t) {
            Log.w("XpNavIntent", "打开 " + uri + " 失败: " + t);
            return false;
        }
    }

    /** 深链参数用的 UTF-8 百分号编码。 */
    public static String urlEncode(String s) {
        if (s == null) return "";
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static boolean isInstalled(Context c, String pkg) {
        if (c == null || pkg == null) return false;
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 以新任务打开应用主界面；没装、没有启动页或启动失败返回 false。 */
    public static boolean launchApp(Context c, String pkg) {
        Intent li = IntentHelper.getLaunchIntent(c, pkg);
        if (li == null) return false;
        try {
            c.startActivity(li);
            return true;
        } catch (Throwable t) {
            Log.w("XpNavIntent", "打开 " + pkg + " 失败: " + t);
            return false;
        }
    }

    // ===== 窗口：分屏、多窗台、仪表遮罩 =====

    static final Pattern WIN_STACK = Pattern.compile("Stack id=(\\d+) bounds=\\[(\\d+),(\\d+)\\]\\[(\\d+),(\\d+)\\]");
    static final Pattern WIN_DISPLAY = Pattern.compile("displayId=(\\d+)");
    static final Pattern WIN_TASK = Pattern.compile("taskId=(\\d+):\\s*([^/\\s]+)/(\\S+)");
    static final Pattern WIN_BOUNDS = Pattern.compile("bounds=\\[(-?\\d+),(-?\\d+)\\]\\[(-?\\d+),(-?\\d+)\\]");
    static final Pattern WIN_MODE = Pattern.compile("mWindowingMode=(\\w+)");

    public static int dpToPx(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** 主屏给应用用的区域（系统栏之外）。 */
    public static Rect getDisplayBounds(Context c) {
        Rect r = new Rect();
        ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRectSize(r);
        return r;
    }

    /** 多窗可用区：主屏应用区再让出桌面底栏。 */
    public static Rect availableBounds(Context c) {
        Rect r = getDisplayBounds(c);
        int dock = c.getResources().getDimensionPixelSize(R.dimen.dock_height);
        if (r.height() > dock * 2) r.bottom -= dock;
        return r;
    }

    /** 把区域横向切成 n 份，份间留 gap；n < 1 给空数组。 */
    public static Rect[] splitBounds(Rect area, int n, int gap) {
        if (area == null || n < 1) return new Rect[0];
        Rect[] out = new Rect[n];
        int w = (area.width() - gap * (n - 1)) / n;
        int left = area.left;
        for (int i = 0; i < n; i++) {
            // 最后一份吃掉取整余数
            int right = i == n - 1 ? area.right : left + w;
            out[i] = new Rect(left, area.top, right, area.bottom);
            left = right + gap;
        }
        return out;
    }

    /** 第 logical 块屏（0 主屏、1 副驾、2 仪表，按 id 排序）的 displayId；没有这块屏返回 -1。 */
    public static int findDisplayId(Context c, int logical) {
        DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
        Display[] ds = dm == null ? new Display[0] : dm.getDisplays();
        int[] ids = new int[ds.length];
        for (int i = 0; i < ds.length; i++) ids[i] = ds[i].getDisplayId();
        Arrays.sort(ids);
        return logical >= 0 && logical < ids.length ? ids[logical] : -1;
    }

    /** 经本机 ADB 以 freeform 窗口新开一个任务；ADB 不通或没有启动入口返回 false。 */
    public static boolean launchFreeform(Context c, String pkg) {
        AdbProvider adb = AdbHelper.provider;
        Intent li = IntentHelper.getLaunchIntent(c, pkg);
        if (adb == null || li == null || li.getComponent() == null || !adb.isAutoBootstrap(c)) return false;
        String out = adb.getStoredValue(c, "am start --windowingMode 5 -f 0x18000000 -n "
                + li.getComponent().flattenToShortString());
        return out != null && !isError(out);
    }

    public static boolean resizeTask(Context c, int taskId, Rect r) {
        AdbProvider adb = AdbHelper.provider;
        if (adb == null || taskId < 0 || r == null) return false;
        return adb.getStoredValue(c, "am task resize " + taskId + " " + r.left + " " + r.top + " "
                + r.right + " " + r.bottom) != null;
    }

    /** am stack list 里某包 taskId 最大的任务及其栈；找不到返回 null。 */
    public static StackTask findStackTask(String stackList, String pkg) {
        if (stackList == null || pkg == null) return null;
        StackTask best = null;
        String[] chunks = stackList.split("Stack id=");
        for (int i = 1; i < chunks.length; i++) {
            String chunk = "Stack id=" + chunks[i];
            int nl = chunk.indexOf('\n');
            String header = nl >= 0 ? chunk.substring(0, nl) : chunk;
            Matcher sm = WIN_STACK.matcher(header);
            Matcher dm = WIN_DISPLAY.matcher(header);
            Matcher mm = WIN_MODE.matcher(chunk);
            String stackMode = mm.find() ? mm.group(1) : "";
            String[] lines = chunk.split("\n");
            int count = 0;
            for (String line : lines) if (WIN_TASK.matcher(line).find()) count++;
            for (int l = 0; l < lines.length; l++) {
                Matcher tm = WIN_TASK.matcher(lines[l]);
                if (!tm.find() || !pkg.equals(tm.group(2))) continue;
                int taskId = Integer.parseInt(tm.group(1));
                if (best != null && best.taskId >= taskId) continue;
                StackTask t = new StackTask();
                t.taskId = taskId;
                t.stackId = sm.find(0) ? Integer.parseInt(sm.group(1)) : -1;
                t.displayId = dm.find(0) ? Integer.parseInt(dm.group(1)) : 0;
                t.taskCount = count;
                t.mode = stackMode;
                t.freeform = "freeform".equals(stackMode);
                // 任务自己的配置行（任务行之后、下一个任务行之前）里的窗口模式
                String own = stackMode;
                for (int k = l + 1; k < lines.length && !WIN_TASK.matcher(lines[k]).find(); k++) {
                    Matcher om = WIN_MODE.matcher(lines[k]);
                    if (om.find()) { own = om.group(1); break; }
                }
                t.windowFreeform = "freeform".equals(own);
                Matcher bm = WIN_BOUNDS.matcher(lines[l]);
                t.bounds = bm.find() ? new Rect(Integer.parseInt(bm.group(1)), Integer.parseInt(bm.group(2)),
                        Integer.parseInt(bm.group(3)), Integer.parseInt(bm.group(4))) : new Rect();
                t.valid = true;
                best = t;
            }
        }
        return best;
    }

    /** 分屏前：收起原车导航栏（原值备份到 xp_split_space，restoreTaskbar 放回）。 */
    public static void prepare(Context c, List<String> pkgs) {
        AdbProvider adb = AdbHelper.provider;
        if (adb == null || c == null) return;
        SharedPreferences sp = c.getApplicationContext().getSharedPreferences("xp_split_space", Context.MODE_PRIVATE);
        if (!sp.getBoolean("policy_control_owned", false)) {
            String old = adb.getStoredValue(c, "settings get global policy_control");
            if (old == null) return;
            sp.edit().putString("policy_control_backup", old.trim()).putBoolean("policy_control_owned", true).apply();
        }
        // 分屏的应用和桌面自己在前台时收起原车导航栏
        ArrayList<String> own = new ArrayList<>(pkgs == null ? new ArrayList<String>() : pkgs);
        own.add(c.getPackageName());
        adb.getStoredValue(c, "settings put global policy_control 'immersive.navigation=" + String.join(",", own) + "'");
    }

    /** 分屏开始：收起导航栏，并摘掉这些包的全屏栈，好让随后的 freeform 启动开新任务。 */
    public static void moveToFreeform(Context c, ArrayList<String> pkgs) {
        prepare(c, pkgs);
        AdbProvider adb = AdbHelper.provider;
        if (adb == null || pkgs == null) return;
        String list = adb.getStoredValue(c, "am stack list");
        if (list == null) return;
        StringBuilder batch = new StringBuilder();
        String[] chunks = list.split("Stack id=");
        for (int i = 1; i < chunks.length; i++) {
            String chunk = "Stack id=" + chunks[i];
            if (chunk.contains("mWindowingMode=freeform")) continue;
            Matcher tm = WIN_TASK.matcher(chunk);
            Matcher sm = WIN_STACK.matcher(chunk);
            if (tm.find() && sm.find() && pkgs.contains(tm.group(2)) && Integer.parseInt(sm.group(1)) > 0) {
                batch.append("am stack remove ").append(sm.group(1)).append("; ");
            }
        }
        if (batch.length() > 0) adb.getStoredValue(c, batch.toString());
    }

    /** 分屏结束：把 prepare 备份的 policy_control 放回；ADB 不通时备份留给下次启动还原。 */
    public static void restoreTaskbar(Context c) {
        SharedPreferences sp = c.getApplicationContext().getSharedPreferences("xp_split_space", Context.MODE_PRIVATE);
        String old = sp.getString("policy_control_backup", null);
        if (old == null) return;
        try {
            AppWindowIndex.restore(c, old);
            sp.edit().remove("policy_control_backup").remove("policy_control_owned").apply();
        } catch (IllegalStateException e) {
            Log.w("XpSplitBars", e.getMessage());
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

    /**
     * 车门上锁 / 解锁：发车控信号 VEHICLE_LOCK（1 上锁，0 解锁）。发出后记下 lock_last，
     * 车机的 strCarVehicleLock 读不到时锁图标按它显示。返回是否发出。
     */
    public static boolean setDoorLock(Context context, boolean lock) {
        boolean sent = false;
        try {
            Intent intent = new Intent("com.leapmotor.speech.tocarcontrol");
            intent.putExtra("type", "VEHICLE_LOCK");
            intent.putExtra("state", lock ? 1 : 0);
            context.sendBroadcast(intent);
            sent = true;
        } catch (Throwable t) {
            Log.w("XpCarLock", "车门锁广播失败: " + t);
        }
        if (sent) {
            context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putBoolean("lock_last", lock).apply();
        }
        Log.i("XpCarLock", (lock ? "上锁" : "解锁") + " sent=" + sent);
        return sent;
    }
}
