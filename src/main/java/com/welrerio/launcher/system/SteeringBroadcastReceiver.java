/*
 * Listens for vehicle and head-unit broadcasts that carry steering-wheel or cluster media keys,
 * and works out one transport command from each intent. When takeover is enabled and the active
 * session's package is on the takeover list, it sends that command to the session. register
 * installs one receiver on the application context under two filters, one at default priority and
 * one at priority 999. onReceive decodes the command from several extra formats in a fixed
 * fallback order and drops channel traffic, unknown commands and non-steering commands. It then
 * applies two repeat windows before calling the session's transport controls. The static last-key
 * and last-action fields keep state between broadcasts, and the AntiOverrideGuard command fields
 * are both read and written here.
 */
package com.welrerio.launcher.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import support.PlaybackStateCallback;
import app.pritavo.AntiOverrideGuard;
import app.pritavo.KeyHelper;
import support.DelayedControlTask;
import support.ReceiverCompat;

public class SteeringBroadcastReceiver extends BroadcastReceiver {

    /**
     * Actions that reach the command decoder; together with netActions they make up the first,
     * default-priority filter.
     */
    public static final String[] mainActions = {
        "car.meter.music.BROADCAST",
        "car.hmi.music.BROADCAST",
        "com.leapmotor.command.music",
        "com.leapmotor.command.multimedia",
        "com.leapmotor.command.media",
        "com.leapmotor.command.playpause",
        "com.leapmotor.command.next",
        "com.leapmotor.command.previous",
        "com.leapmotor.command.key",
        "com.leapmotor.command.mediaKey",
        "com.leapmotor.multimedia.mediaKey",
        "com.leapmotor.multimedia.MediaKey",
        "com.leapmotor.media.keyevent",
        "com.leapmotor.media.KEY_EVENT",
        "com.leapmotor.audio.key",
        "com.leapmotor.audio.KEY_EVENT",
        "com.leapmotor.audiocenter.mediaKey",
        "com.leapmotor.vehicle.keyevent",
        "com.leapmotor.vehicle.mediaKey",
        "car.hmi.media.KEY_EVENT",
        "car.hmi.keyevent",
        "car.media.keyevent",
        "car.media.next",
        "car.media.previous",
        "com.leapmotor.ICUMainCtrl",
        "com.leapmotor.ICUCtrl",
        "com.leapmotor.customkey.media.next",
        "com.leapmotor.customkey.media.prev",
        "com.leapmotor.customkey.media.pauseplay",
        "com.leapmotor.customkey.music.next",
        "com.leapmotor.customkey.music.prev",
    };
    /**
     * Registered so these broadcasts are delivered, but onReceive returns for any of them before
     * any command is decoded.
     */
    public static final String[] netActions = {
        "com.leapmotor.command.netRadio",
        "com.leapmotor.command.fmradio",
        "com.leapmotor.music.netradio.search",
        "car.meter.query.BROADCAST",
        "com.leapmotor.pohone.toxmly.calling",
    };
    /**
     * Cluster and voice control actions, registered in their own filter at priority 999; besides
     * normal decoding, their playMediaType extra can disarm AntiOverrideGuard.
     */
    public static final String[] ctrlActions = {
        "com.leapmotor.action.METER.CTRL",
        "com.leapmotor.action.VOICE.CTRL",
    };
    /**
     * Set only after registration completes, so a failed attempt leaves it false and a later
     * register call tries again.
     */
    public static volatile boolean registered = false;

    /**
     * Ignores null contexts and repeat calls, and registers on the application context rather than
     * on the caller's context.
     */
    public static void register(Context context) {
        if (registered || context == null) return;
        try {
            Context app = context.getApplicationContext();
            registerReceivers(app, new SteeringBroadcastReceiver());
            registered = true;
        } catch (Throwable ignored) {
            android.util.Log.e("XpSteer", "方控广播注册失败: " + ignored.getMessage());
        }
    }

    /**
     * Registers the same receiver instance twice, once per filter, so both filters deliver to one
     * onReceive; each registration goes through ReceiverCompat first and falls back to plain
     * Context.registerReceiver if that throws.
     */
    public static void registerReceivers(Context app, SteeringBroadcastReceiver receiver) {
        IntentFilter f = new IntentFilter();
        for (String a : mainActions) f.addAction(a);
        for (String a : netActions) f.addAction(a);
        try {
            ReceiverCompat.registerReceiver(app, receiver, f);
        } catch (Throwable t) {
            app.registerReceiver(receiver, f);
        }
             IntentFilter hp = new IntentFilter();
        for (String a : ctrlActions) hp.addAction(a);
        // Priority only orders delivery of ordered broadcasts; 999 places this filter ahead of
        // lower-priority receivers for the two control actions.
        hp.setPriority(999);
        try {
            ReceiverCompat.registerReceiver(app, receiver, hp);
        } catch (Throwable t) {
            app.registerReceiver(receiver, hp);
        }
        android.util.Log.i("XpSteer", "方控广播已注册：主网 36 + C11 高优先级(priority=999) 2 action");
    }

        /**
         * Scans rather than parses: finds the first occurrence of the quoted key, then returns the
         * text between the next two double quotes after the following colon, or null as soon as
         * any step finds nothing. For example, {"src":"x","type":"music"} with key type gives
         * music.
         */
        public static String extractJsonString(String json, String key) {
            String quoted = "\"" + key + "\"";
            int idx = json.indexOf(quoted);
            if (idx < 0) return null;
            int colon = json.indexOf(':', idx + quoted.length());
            if (colon < 0) return null;
            int firstQuote = json.indexOf('"', colon + 1);
            if (firstQuote < 0) return null;
            int secondQuote = json.indexOf('"', firstQuote + 1);
            if (secondQuote < 0) return null;
            return json.substring(firstQuote + 1, secondQuote);
        }

                /**
                 * Last command that passed to dispatch and its uptime, used by the 250 ms repeat
                 * window; being static, they are shared by every receiver instance.
                 */
                public static String lastKey;
                public static long lastKeyTime;
                /**
                 * Last action that was logged with its extras, and when, so a repeated action is
                 * logged at most once per 60 s.
                 */
                public static String lastAction;
                public static long lastActionTime;

        @Override
        public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        long now = android.os.SystemClock.uptimeMillis();
        // Example: an action arriving at uptime 10000 and again at 50000 ms is logged only once,
        // while a different action is logged immediately.
        if (!action.equals(lastAction) || now - lastActionTime > 60_000) {
            lastAction = action;
            lastActionTime = now;
            StringBuilder ex = new StringBuilder();
            try {
                android.os.Bundle bn = intent.getExtras();
                if (bn != null) for (String k : bn.keySet()) {
                    Object v = bn.get(k);
                    // Byte arrays are logged by length only; other values go through
                    // String.valueOf.
                    ex.append(k).append('=').append(v instanceof byte[] ? "byte[" + ((byte[]) v).length + "]" : String.valueOf(v)).append(' ');
                }
            } catch (Throwable ignored) {}
            android.util.Log.w("XpSteer", "◈ 方控广播到达: " + action + " extras[" + ex.toString().trim() + "]");
        }
        // For the two control actions, a playMediaType other than 13 while AntiOverrideGuard
        // reports active disarms it, clears the pinned session and reports the change. A parse
        // failure, such as a non-numeric string, is swallowed and decoding continues.
        if ("com.leapmotor.action.METER.CTRL".equals(action) || "com.leapmotor.action.VOICE.CTRL".equals(action)) {
            MediaController session = AntiOverrideGuard.pinnedSession;
            try {
                Context app = context.getApplicationContext();
                android.os.Bundle bn = intent.getExtras();
                Object mediaType = bn != null ? bn.get("playMediaType") : null;
                if (intent.hasExtra("playMediaType") && mediaType != null
                        && (mediaType instanceof Number ? ((Number) mediaType).intValue() : Integer.parseInt(String.valueOf(mediaType).trim())) != 13
                        && AntiOverrideGuard.isActive(app)) {
                    AntiOverrideGuard.disarm(app);
                    AntiOverrideGuard.pinnedSession = null;
                    AntiOverrideGuard.onMediaTypeChanged(app, "meter-ctrl");
                }
            } catch (Throwable ignored) {}
        }
        // Checked after the control branch, so a net action never reaches the decoder.
        boolean isNet = false;
        for (String a : netActions) {
            if (a.equals(action)) { isNet = true; break; }
        }
        if (isNet) {
            android.util.Log.v("XpSteer", "丢弃车机自用通道: " + action);
            return;
        }
        // Sources are tried in order and the first hit wins: keyEventType with value, then
        // mediaKey, then mediaSwitch, then a JSON payload in the receiver byte array, then the
        // action or value string extras.
        String paramCmd = null;
        try { paramCmd = intent.getStringExtra("keyEventType"); } catch (Throwable ignored) {}
        // A keyEventType of steeringWheel or backRow maps value 1, 2 or 3 to preOne, nextOne or
        // playpause; any other keyEventType or value leaves no command, and the other extras are
        // not tried.
        if (paramCmd != null) {
            if ("steeringWheel".equals(paramCmd) || "backRow".equals(paramCmd)) {
                String v = null;
                try { v = intent.getStringExtra("value"); } catch (Throwable ignored) {}
                if (v != null) switch (v) {
                    case "1": paramCmd = "preOne"; break;
                    case "2": paramCmd = "nextOne"; break;
                    case "3": paramCmd = "playpause"; break;
                    default: paramCmd = null;
                } else paramCmd = null;
            } else paramCmd = null;
        } else {
            int mk = -1;
            try { mk = intent.getIntExtra("mediaKey", -1); } catch (Throwable ignored) {}
            // ICU_MediaKey replaces mediaKey when present, because mk is passed as its default;
            // only the value 1 yields playpause.
            try { mk = intent.getIntExtra("ICU_MediaKey", mk); } catch (Throwable ignored) {}
            if (mk == 1) { paramCmd = "playpause"; }
            else {
                int sw = -1;
                try { sw = intent.getIntExtra("mediaSwitch", -1); } catch (Throwable ignored) {}
                // ICU_MediaSwitch takes precedence over mediaSwitch in the same way: 2 is next and
                // 1 is previous.
                try { sw = intent.getIntExtra("ICU_MediaSwitch", sw); } catch (Throwable ignored) {}
                if (sw == 2) { paramCmd = "nextOne"; }
                else if (sw == 1) { paramCmd = "preOne"; }
                else {
                    String jsonCmd = null;
                    byte[] recv = intent.getByteArrayExtra("receiver");
                    if (recv != null && recv.length > 2) {
                        try {
                            // The first two bytes give the payload length as first*100 + second.
                            // For bytes 1 and 42 that is 142, so the JSON is read from index 2 up
                            // to index 144 or the array end, whichever is smaller.
                            int len = ((recv[0] & 0xFF) * 100) + (recv[1] & 0xFF);
                            int end = Math.min(recv.length, 2 + len);
                            if (end > 2) {
                                String js = new String(recv, 2, end - 2, "UTF-8").trim();
                                if (js.startsWith("{")) {
                                    String src = extractJsonString(js, "src");
                                    // A src of welrerio yields no JSON command, so decoding falls
                                    // through to the action and value string extras.
                                    if ("welrerio".equals(src)) { android.util.Log.v("XpSteer", "忽略自己的回声（src=" + src + "）"); jsonCmd = null; }
                                    else {
                                        String t = extractJsonString(js, "type");
                                        // Only a missing, empty or music type is read; the action
                                        // value is taken with the same next-two-quotes scan that
                                        // extractJsonString uses.
                                        if (t == null || t.isEmpty() || "music".equalsIgnoreCase(t)) {
                                            int ai = js.indexOf("\"action\"");
                                            if (ai >= 0) {
                                                int c = js.indexOf(':', ai);
                                                int q1 = js.indexOf('"', c + 1);
                                                int q2 = q1 < 0 ? -1 : js.indexOf('"', q1 + 1);
                                                jsonCmd = (q1 >= 0 && q2 >= 0) ? js.substring(q1 + 1, q2) : null;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                    if (jsonCmd != null) paramCmd = jsonCmd;
                    else {
                        String av = null;
                        String actionCmd = null;
                        try { actionCmd = intent.getStringExtra("action"); } catch (Throwable ignored) {}
                        // value is read only when action is missing or empty; 1, 2 and 3 map as
                        // above, and any other value passes through unchanged to the known-command
                        // check.
                        if (actionCmd == null || actionCmd.isEmpty()) {
                            try { av = intent.getStringExtra("value"); } catch (Throwable ignored) {}
                        }
                        if (actionCmd != null && !actionCmd.isEmpty()) {
                            paramCmd = actionCmd;
                        } else {
                            String avS = av;
                            paramCmd = (avS == null || avS.isEmpty()) ? null : (
                                "1".equals(avS) ? "preOne" :
                                "2".equals(avS) ? "nextOne" :
                                "3".equals(avS) ? "playpause" : avS);
                        }
                    }
                }
            }
        }
        if (paramCmd == null || paramCmd.isEmpty()) return;
        // Lower-casing lets preOne and nextOne match the preone and nextone checks and switch
        // cases.
        String cmd = paramCmd.trim().toLowerCase();
        boolean known = cmd.equals("playpause") || cmd.equals("toggleplay") || cmd.equals("pauseplay")
            || cmd.equals("play_pause") || cmd.equals("toggleplaypause")
            || cmd.equals("preone") || cmd.equals("previous") || cmd.equals("prev")
            || cmd.equals("previoustrack") || cmd.equals("nextone") || cmd.equals("next") || cmd.equals("nexttrack")
            || cmd.equals("play") || cmd.equals("stop") || cmd.equals("pause");
        if (!known) {
            android.util.Log.v("XpSteer", "无法解释的方控指令，丢弃: " + paramCmd);
            return;
        }
        // Narrower than the known list: play, stop and pause are dropped here, which leaves only
        // the toggle, previous and next aliases for dispatch.
        if (!(cmd.equals("playpause") || cmd.equals("toggleplay") || cmd.equals("pauseplay")
                || cmd.equals("play_pause") || cmd.equals("toggleplaypause")
                || cmd.equals("preone") || cmd.equals("previous") || cmd.equals("prev")
                || cmd.equals("previoustrack") || cmd.equals("nextone") || cmd.equals("next") || cmd.equals("nexttrack"))) {
            android.util.Log.v("XpSteer", "非方向盘指令（可能来自收音机/语音），丢弃: " + paramCmd);
            return;
        }
        long now5 = android.os.SystemClock.uptimeMillis();
        // First repeat window: the same command within 250 ms is dropped, for example nextone at
        // 1000 and again at 1200 ms; a different command always passes.
        if (!cmd.equals(lastKey) || now5 - lastKeyTime >= 250) {
            lastKey = cmd;
            lastKeyTime = now5;

            android.util.Log.w("XpSteer", "▶ 方控: " + action + " → " + cmd);
            MediaController session = AntiOverrideGuard.pinnedSession;
            // Example: nextone at 1000 and again at 1300 ms passes the 250 ms check but fails this
            // 800 ms one, and is dropped with no log.
            long now6 = android.os.SystemClock.uptimeMillis();
            // This is a second, 800 ms window on the AntiOverrideGuard fields shared with MediaKeyReceiver. Both
            // timestamps are updated before the enabled, session and package checks, so a
            // swallowed press still starts the window.
            if (!cmd.equals(AntiOverrideGuard.lastCommand) || now6 - AntiOverrideGuard.lastCommandTime >= 800L) {
                AntiOverrideGuard.lastCommand = cmd;
                AntiOverrideGuard.lastCommandTime = now6;
                // An enabled preference of false (default true) swallows the press, with only a
                // log.
                if (!KeyHelper.getPrefs(context).getBoolean("enabled", true)) {
                    android.util.Log.w("XpMediaKey", "◈ 方控接管已关闭 → 吞掉 " + cmd);
                } else {
                    // With no controller the press is swallowed; if the controller's package is
                    // null, empty or not in the takeover list, nothing is sent to the session.
                    MediaController controller = AntiOverrideGuard.getActiveController(context);
                    if (controller == null) {
                        android.util.Log.w("XpMediaKey", "方控 " + cmd + " 无任何会话 → 静默吞掉");
                    } else {
                        String pkg = controller.getPackageName();
                        if (pkg == null || pkg.isEmpty() || !KeyHelper.getTakeoverPackages(context).contains(pkg)) {
                            android.util.Log.w("XpMediaKey", "◈ " + controller.getPackageName() + " 不在方控接管列表 → 走车机原生");
                        } else {
                            MediaController.TransportControls controls = controller.getTransportControls();
                            switch (cmd) {
                                case "playpause":
                                case "toggleplay":
                                case "pauseplay":
                                case "play_pause":
                                case "toggleplaypause": {
                                    // the callback sets the shared flag; the delayed task reads it
                                    boolean[] flag = {false};
                                    // Play/pause is not sent at once. A callback is registered on
                                    // the controller, and DelayedControlTask runs 600 ms later on
                                    // LyricService.mainHandler, holding the controller, the
                                    // callback and the shared flag. A failed registration is
                                    // ignored and the task is still posted.
                                    PlaybackStateCallback callback = new PlaybackStateCallback(flag);
                                    try { controller.registerCallback(callback); } catch (Throwable ignored) {}
                                    LyricService.mainHandler.postDelayed(new DelayedControlTask(controller, callback, flag, 3), 600L);
                                    break;
                                }
                                case "previous":
                                case "preone":
                                case "previoustrack":
                                case "prev":
                                    controls.skipToPrevious();
                                    break;
                                case "next":
                                case "nexttrack":
                                case "nextone":
                                    controls.skipToNext();
                                    break;
                                case "play":
                                    controls.play();
                                    break;
                                case "stop":
                                    controls.stop();
                                    break;
                                case "pause":
                                    controls.pause();
                                    break;
                                // Returns before the success log, so only commands that were sent
                                // are logged as routed.
                                default:
                                    android.util.Log.w("XpMediaKey", "方控未识别动作 " + cmd + " → 吞掉");
                                    return;
                            }
                            android.util.Log.w("XpMediaKey", "▶ 方控 " + cmd + " → " + controller.getPackageName());
                        }
                    }
                }
            }
        } else {
            android.util.Log.v("XpSteer", "去重窗口内重复，丢弃: " + cmd);
        }
    }
}
