/*
 * Stores automatic tasks as one JSON array in preferences and decides when to run them. Every read
 * parses the stored string again through loadTasks, and every save replaces the whole array, so
 * callers work on copies rather than on live entries. Tasks reach run by three paths:
 * dispatchTrigger for event codes, dispatchVoice for spoken keywords and refreshStatus for polled
 * states, and each path checks the on flag and the extra conditions first. init must have supplied
 * a context before loads return anything. The static gear and ambient fields feed the GEAR and
 * AMBIENT conditions.
 */
package app.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import ambient.AmbientLamp;
import app.voice.ApiClient;
import app.voice.TaskRunnable2;

/**
 * 自动任务仓库：任务列表以一个 JSON 数组存在 xp_tasks/tasks 里（字段 id name on trigger arg conds actions），
 * 触发轮询由 TaskRunnable2(15) 在主线程 handler 上每 800ms 跑一次；档位、360、氛围灯的变化由轮询派发，
 * 时间、开机时长、车速、WiFi 由 refreshStatus 自己判断边沿，语音关键词由语音路由交给 dispatchVoice。
 * 动作交给 VoiceActionTask(0, action) 执行。
 */
public final class TaskRepository {
    private static final String TAG = "XpTask";
    /**
     * Null until init runs. While it stays null, loadTasks returns an empty list and refreshStatus
     * does nothing.
     */
    public static Context appContext;
    /**
     * -1 means unknown. A GEAR condition compares String.valueOf(gear) with its text, so gear 3
     * matches GEAR:3.
     */
    public static int gear = -1;
    public static String cameraState = "";
    /**
     * -1 is unknown, 1 is on and 0 is off. AMBIENT_ON and AMBIENT_OFF are both false while the
     * value is -1.
     */
    public static int ambient = -1;
    /**
     * Handler on the main looper that receives the polling runnable posted by init.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Makes init post the polling runnable only once per process.
     */
    private static boolean started;
    /** 已触发过的边沿状态：条件式触发（时间、开机、车速、WiFi）只在由假变真时跑一次。 */
    private static final HashSet<String> firedStates = new HashSet<>();
    /**
     * Last HH:mm seen by refreshStatus. It starts empty, so the first poll counts as a new minute.
     */
    private static String lastMinute = "";

    private TaskRepository() {}

    /** 记下应用上下文，并且只启动一次触发轮询。 */
    public static synchronized void init(Context ctx) {
        // A null context is ignored rather than stored.
        if (ctx == null) return;
        appContext = ctx.getApplicationContext();
        if (!started) {
            // The flag is checked and set under the class lock, so concurrent init calls still
            // post only one poller.
            started = true;
            handler.post(new TaskRunnable2(15));
        }
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences("xp_tasks", Context.MODE_PRIVATE);
    }

    public static ArrayList<TaskCard> loadTasks() {
        ArrayList<TaskCard> out = new ArrayList<>();
        if (appContext == null) return out;
        try {
            // A missing key reads as an empty array. A parse error is logged, and the tasks parsed
            // before the failing entry are still returned.
            parse(new JSONArray(prefs().getString("tasks", "[]")), out);
        } catch (Throwable e) {
            LogUtil.logError("load fail: ", e, TAG);
        }
        return out;
    }

    public static void saveTasks(Context ctx, ArrayList<TaskCard> list) {
        // Initialises from the given context if needed, so prefs() has an application context. The
        // write replaces the whole stored array, and apply saves it asynchronously.
        if (appContext == null) init(ctx);
        prefs().edit().putString("tasks", toJson(list)).apply();
    }

    public static String toJson() {
        return toJson(loadTasks());
    }

    /**
     * If a put fails, the loop stops, is logged, and the tasks before the failing one are still
     * returned as the JSON string.
     */
    private static String toJson(ArrayList<TaskCard> list) {
        JSONArray arr = new JSONArray();
        try {
            for (TaskCard c : list) {
                JSONObject o = new JSONObject();
                o.put("id", c.label);
                o.put("name", c.title);
                o.put("on", c.visible);
                o.put("trigger", c.content);
                o.put("arg", c.description);
                // Conditions and actions are copied into JSON arrays under conds and actions.
                o.put("conds", new JSONArray(c.entries));
                o.put("actions", new JSONArray(c.actions));
                arr.put(o);
            }
        } catch (Throwable e) {
            LogUtil.logError("json fail: ", e, TAG);
        }
        return arr.toString();
    }

    private static void parse(JSONArray arr, ArrayList<TaskCard> out) throws Exception {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            // An object without trigger or actions fails the whole parse, and importJson relies on
            // this to reject JSON that is not a task list.
            if (!o.has("trigger") || !o.has("actions")) throw new IllegalArgumentException("not a task: " + o);
            TaskCard c = new TaskCard();
            c.label = o.optString("id", "");
            // A missing or empty id is replaced by one built from the clock and the position, such
            // as t<millis>_2 for the third entry.
            if (c.label.length() == 0) c.label = "t" + System.currentTimeMillis() + "_" + i;
            // A missing name keeps the default title of TaskCard.
            c.title = o.optString("name", c.title);
            // A task without an on flag loads as enabled.
            c.visible = o.optBoolean("on", true);
            c.content = o.optString("trigger", "");
            c.description = o.optString("arg", "");
            JSONArray conds = o.optJSONArray("conds");
            // conds is optional. actions is required, and getJSONArray throws when it is missing
            // or not an array.
            for (int k = 0; conds != null && k < conds.length(); k++) c.entries.add(conds.getString(k));
            JSONArray acts = o.getJSONArray("actions");
            for (int k = 0; k < acts.length(); k++) c.actions.add(acts.getString(k));
            out.add(c);
        }
    }

    /**
     * 导入任务 JSON：同 id 的任务被替换，其余追加。返回导入的个数，不是任务 JSON 时返回 -1。
     */
    public static int importJson(Context ctx, String json) {
        // Parsing into a separate list first means malformed input returns -1 and leaves the
        // stored tasks untouched.
        ArrayList<TaskCard> in = new ArrayList<>();
        try {
            // Null input becomes an empty string, which the JSONArray constructor rejects, so the
            // method returns -1.
            parse(new JSONArray(json == null ? "" : json.trim()), in);
        } catch (Throwable e) {
            LogUtil.logError("import fail: ", e, TAG);
            return -1;
        }
        if (appContext == null) init(ctx);
        ArrayList<TaskCard> all = loadTasks();
        for (TaskCard c : in) {
            int at = -1;
            // The scan keeps the last matching index. An id already stored is replaced in place
            // and a new one is appended: importing a' and c into stored a and b gives a', b and c.
            // When an import repeats an id, the later entry overwrites the earlier one.
            for (int i = 0; i < all.size(); i++) if (all.get(i).label.equals(c.label)) at = i;
            if (at >= 0) all.set(at, c); else all.add(c);
        }
        saveTasks(ctx, all);
        // The count includes every parsed entry, whether it replaced a task or was added.
        return in.size();
    }

    /** 在工作线程上依次执行任务的动作；不看开关和前提条件。 */
    public static void run(TaskCard card) {
        // The actions are copied before the thread starts, so later edits to the card do not
        // change this run.
        final ArrayList actions = new ArrayList(card.actions);
        Log.i(TAG, "run " + card.label + " " + card.title + " " + actions);
        // Each call starts one new thread, which calls VoiceActionTask.run directly for each
        // action in order. Each run returns before the next one begins.
        Thread t = new Thread(() -> {
            for (Object a : actions) {
                new VoiceActionTask(0, String.valueOf(a)).run();
            }
        }, "xp-task-run");
        t.start();
    }

    /** 跑所有开着、触发码相同、前提都成立的任务。 */
    public static void dispatchTrigger(String trigger) {
        for (TaskCard c : loadTasks()) {
            // Each call reloads the tasks from preferences. trigger must not be null, because
            // equals is called on it.
            if (c.visible && trigger.equals(c.content) && conditionsHold(c)) run(c);
        }
    }

    /**
     * 语音关键词触发：识别出的一句话（已去掉空格）含有 VOICE 任务的关键词时跑那些任务，
     * 返回跑了的任务名（「、」连接），没有任务被触发时返回 null。
     */
    public static String dispatchVoice(String text) {
        String ran = null;
        for (TaskCard c : loadTasks()) {
            // Spaces are removed from the keyword so it can match the space-free text. The keyword
            // "open window" becomes "openwindow", which is found in "pleaseopenwindownow".
            String keyword = c.description.replace(" ", "");
            // Empty keywords are skipped, because every string contains the empty string.
            if (!c.visible || !"VOICE".equals(c.content) || keyword.length() == 0 || !text.contains(keyword) || !conditionsHold(c)) continue;
            run(c);
            // Names are joined with 、 in load order, so tasks A and B give A、B.
            ran = ran == null ? c.title : ran + "、" + c.title;
        }
        return ran;
    }

    /** 前提条件：GEAR:n、SPEED_ABOVE:n、SPEED_BELOW:n、BOOT_SEC:n、BOOT_MIN:n、WIFI_ON/OFF、AMBIENT_ON/OFF。 */
    static boolean conditionsHold(TaskCard c) {
        // An empty condition list holds, and the first failing entry ends the check.
        for (Object o : c.entries) {
            if (!holds(String.valueOf(o))) return false;
        }
        return true;
    }

    private static boolean holds(String spec) {
        int colon = spec.indexOf(':');
        // Without a colon the whole spec is the role and the value is empty, as for WIFI_ON.
        String role = colon < 0 ? spec : spec.substring(0, colon);
        String value = colon < 0 ? "" : spec.substring(colon + 1);
        switch (role) {
            case "GEAR":
                return String.valueOf(gear).equals(value);
            case "SPEED_ABOVE":
                // A negative lastSpeed counts as unknown and makes both speed conditions false. A
                // value that is not a number throws NumberFormatException to the caller.
                return ApiClient.lastSpeed >= 0 && ApiClient.lastSpeed > Double.parseDouble(value);
            case "SPEED_BELOW":
                return ApiClient.lastSpeed >= 0 && ApiClient.lastSpeed < Double.parseDouble(value);
            case "BOOT_SEC":
                // Uptime in whole seconds or whole minutes, compared inclusively. An uptime of
                // 125000 ms gives 125 s and 2 min, so BOOT_MIN:2 holds.
                return SystemClock.elapsedRealtime() / 1000L >= Long.parseLong(value);
            case "BOOT_MIN":
                return SystemClock.elapsedRealtime() / 60000L >= Long.parseLong(value);
            case "WIFI_ON":
                return wifiConnected();
            case "WIFI_OFF":
                return !wifiConnected();
            case "AMBIENT_ON":
                return ambient == 1;
            case "AMBIENT_OFF":
                return ambient == 0;
            default:
                // An unknown role fails the condition, so the task does not run.
                Log.w(TAG, "unknown condition " + spec);
                return false;
        }
    }

    /**
     * 时间、开机时长、车速、WiFi 这几类触发没有外部事件，在轮询里按任务的参数判断：
     * 时间每分钟一次（HH:mm 相同），其余在条件由假变真时跑一次。
     */
    public static void refreshStatus() {
        if (appContext == null) return;
        Calendar now = Calendar.getInstance();
        // Zero-padded 24-hour HH:mm, such as 07:05. Locale.US keeps the digits ASCII, so the
        // string compares equal to the stored argument.
        String minute = String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // This is true only on the first poll of each minute, so a TIME task fires once for its
        // minute even though polls come more often.
        boolean newMinute = !minute.equals(lastMinute);
        lastMinute = minute;
        for (TaskCard c : loadTasks()) {
            if (!c.visible) continue;
            String state;
            boolean on;
            try {
                switch (c.content) {
                    case "TIME":
                        // TIME tasks do not use the edge set and go straight on to the next card.
                        on = newMinute && minute.equals(c.description);
                        if (on && conditionsHold(c)) run(c);
                        continue;
                    case "BOOT_SEC":
                    case "SPEED_ABOVE":
                    case "SPEED_BELOW":
                        // The state is the same spec that holds parses, such as SPEED_ABOVE:60.
                        // The WIFI triggers need no argument.
                        state = c.content + ":" + c.description;
                        break;
                    case "WIFI_ON":
                    case "WIFI_OFF":
                        state = c.content;
                        break;
                    default:
                        // Event triggers, such as gear changes or voice, are not polled here.
                        continue;
                }
                on = holds(state);
            } catch (NumberFormatException e) {
                continue;
            }
            // The key combines task id and state, so changing a task's argument starts a fresh
            // edge.
            String key = c.label + "|" + state;
            // add returns false for a key already present, so a task fires only on the
            // false-to-true edge. The edge is recorded even when the conditions fail, and the task
            // does not fire again until its state goes false.
            if (on && firedStates.add(key)) {
                if (conditionsHold(c)) run(c);
            } else if (!on) {
                // Removing the key when the state turns false re-arms the trigger.
                firedStates.remove(key);
            }
        }
    }

    /** 氛围灯状态：没有上下文时未知（-1），否则 1 开 0 关。 */
    public static int ambientState() {
        if (appContext == null) return -1;
        return AmbientLamp.isAmbientOn(appContext) ? 1 : 0;
    }

    private static boolean wifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager or null capabilities give false, and only the active network's transports
        // are checked.
        NetworkCapabilities nc = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
