/*
 * Receives steering-wheel media broadcasts, works out one command word from the intent and
 * forwards it as a transport control to the active media session. onReceive logs each action at
 * most once a minute, may disarm AntiOverrideGuard on METER/VOICE.CTRL, and drops the self-use
 * actions. It then pulls the command from several extra layouts in a fixed order, normalizes it
 * and filters it through CMD_NAMES and WHEEL_CMDS, with a 250 ms local duplicate window and an 800
 * ms window shared through AntiOverrideGuard. After the enabled switch, PlaybackErrorListener and
 * the takeover-list-or-13 check, dispatchTransportControl does the work, and dispatchFromLogcat
 * reuses that later half.
 */
package app.pritavo;

import support.ReceiverCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaController;
import android.os.BaseBundle;
import android.provider.Settings;
import android.util.Log;

import playback.PlaybackErrorListener;

/** 方控广播接收：把方向盘媒体指令转发给当前媒体会话。 */
public final class MediaKeyReceiver extends BroadcastReceiver {

    /**
     * Set before registration is attempted, so a registration that throws is not retried in this
     * process.
     */
    public static volatile boolean sRegistered = false; // 每个进程内只注册一次
    /**
     * sLastCmd and sLastCmdT hold the last accepted command and its uptime for the 250 ms window
     * in onReceive; being static, they are shared by every instance.
     */
    public static volatile String sLastCmd = null; // 短时去重
    public static volatile long sLastCmdT = 0;
    /**
     * sLastAct and sLastActT only gate the extras log line and do not affect dispatch.
     */
    public static volatile String sLastAct = null; // 同一 action 60 秒内只打一行日志
    public static volatile long sLastActT = 0;

    // 方控候选广播 action
    public static final String[] MEDIA_ACTIONS = {
        "car.meter.music.BROADCAST","car.hmi.music.BROADCAST","com.leapmotor.command.music",
        "com.leapmotor.command.multimedia","com.leapmotor.command.media","com.leapmotor.command.playpause",
        "com.leapmotor.command.next","com.leapmotor.command.previous",
        "com.leapmotor.command.key","com.leapmotor.command.mediaKey","com.leapmotor.multimedia.mediaKey",
        "com.leapmotor.multimedia.MediaKey","com.leapmotor.media.keyevent","com.leapmotor.media.KEY_EVENT",
        "com.leapmotor.audio.key","com.leapmotor.audio.KEY_EVENT","com.leapmotor.audiocenter.mediaKey",
        "com.leapmotor.vehicle.keyevent","com.leapmotor.vehicle.mediaKey",
        "car.hmi.media.KEY_EVENT","car.hmi.keyevent","car.media.keyevent","car.media.next","car.media.previous",
        "com.leapmotor.ICUMainCtrl","com.leapmotor.ICUCtrl",
        "com.leapmotor.customkey.media.next","com.leapmotor.customkey.media.prev","com.leapmotor.customkey.media.pauseplay",
        "com.leapmotor.customkey.music.next","com.leapmotor.customkey.music.prev"
    };
    // 车机自用通道：同样注册，但收到后直接丢弃
    public static final String[] NON_MEDIA_ACTIONS = {
        "com.leapmotor.command.netRadio",
        "com.leapmotor.command.fmradio",
        "com.leapmotor.music.netradio.search",
        "car.meter.query.BROADCAST",
        "com.leapmotor.pohone.toxmly.calling"
    };
    // 可识别的动作词，未识别的整条丢弃
    public static final java.util.HashSet<String> CMD_NAMES = new java.util.HashSet<>(java.util.Arrays.asList(
        "playpause","previous","preone","toggleplay","previoustrack","next","play","prev","stop","pause",
        "pauseplay","nexttrack","nextone","play_pause","toggleplaypause"
    ));
    // 方向盘实际会发出的动作词
    public static final java.util.HashSet<String> WHEEL_CMDS = new java.util.HashSet<>(java.util.Arrays.asList(
        "playpause","previous","preone","toggleplay","previoustrack","next","prev","pauseplay","nexttrack","nextone","play_pause","toggleplaypause"
    ));
    public static volatile String sLastKey = null; public static volatile long sLastKeyT = 0;

    @Override public final void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        // A broadcast without an action cannot match any list, so it is ignored before any
        // logging.
        String action = intent.getAction(); if (action == null) return;
        // 各广播打印一行带 extras key=value 的日志，便于对照字段
        {
            long now0 = android.os.SystemClock.uptimeMillis();
            // A new action logs at once, and the same action logs again only after 60 000 ms of
            // uptime; e.g. repeats 1 s and 30 s after the first are silent, while one at 61 s
            // logs.
            if (!action.equals(sLastAct) || now0 - sLastActT >= 60_000) {
                sLastAct = action; sLastActT = now0;
                StringBuilder sb = new StringBuilder("方控广播到达: ").append(action).append(" ");
                StringBuilder ex = new StringBuilder("extras[");
                // If reading extras throws, the line is still logged, with ? in place of the
                // remaining pairs.
                try {
                    BaseBundle b = intent.getExtras();
                    if (b != null) for (String k : b.keySet()) {
                        // Byte arrays are logged only by length, e.g. byte[12], because their
                        // default string form shows no content.
                        Object v = b.get(k); ex.append(k).append("="); if (v instanceof byte[]) ex.append("byte[").append(((byte[])v).length).append("]"); else ex.append(v); ex.append(" ");
                    }
                } catch (Throwable ignored) { ex.append("?"); }
                Log.i("XpSteer", sb.append(ex).append("]").toString());
            }
        }

        // METER.CTRL/VOICE.CTRL 带 playMediaType 且非 13 时，若守护激活则撤下守护
        if ("com.leapmotor.action.METER.CTRL".equals(action) || "com.leapmotor.action.VOICE.CTRL".equals(action)) {
            if (intent.hasExtra("playMediaType")) {
                // getExtraInt returns MIN_VALUE for both a missing and an unparsable value, so
                // that sentinel means no usable type; a value of 13 leaves the guard in place.
                int mt = getExtraInt(intent, "playMediaType", Integer.MIN_VALUE);
                if (mt != Integer.MIN_VALUE && mt != 13 && AntiOverrideGuard.isActive(context)) {
                    // The guard is disarmed and its pinned session cleared before
                    // onMediaTypeChanged is called with meter-ctrl as the reason; these actions
                    // are not in NON_MEDIA_ACTIONS, so parsing continues afterwards.
                    AntiOverrideGuard.disarm(context); AntiOverrideGuard.pinnedSession = null;
                    AntiOverrideGuard.onMediaTypeChanged(context, "meter-ctrl");
                }
            }
        }

        // 车机自用通道直接丢弃
        for (String a : NON_MEDIA_ACTIONS) if (a.equals(action)) { Log.i("XpSteer","丢弃车机自用通道: "+action); return; }

        // 优先从 extras 抓动作词；再按车机常见字段名去 intent 上捞一遍，都没有才放弃
        String cmd = null;
        // When keyEventType is present it decides on its own (see the else branch); the layouts
        // below are tried only when it is absent.
        try { cmd = intent.getStringExtra("keyEventType"); } catch (Throwable ignored) {}
        if (cmd == null) {
            // The ICU_ names win: mediaKey and mediaSwitch are read only as defaults when the ICU_
            // extra is absent or unparsable; key 1 means play/pause, and otherwise switch 2 means
            // next and 1 means previous.
            int mk = getExtraInt(intent, "ICU_MediaKey", getExtraInt(intent, "mediaKey", -1));
            if (mk == 1) cmd = "playpause";
            else {
                int sw = getExtraInt(intent, "ICU_MediaSwitch", getExtraInt(intent, "mediaSwitch", -1));
                if      (sw == 2) cmd = "nextOne";
                else if (sw == 1) cmd = "preOne";
            }
            if (cmd == null) {
                // receiver 字节串：前两字节为长度（高位×100+低位），其后为 JSON
                try {
                    byte[] raw = intent.getByteArrayExtra("receiver");
                    if (raw != null && raw.length > 2) {
                        // The length header is decimal-weighted: bytes 0x01 and 0x2A give 1*100+42
                        // = 142 payload bytes after the header, and Math.min clips this to what is
                        // present, e.g. a 50-byte array yields 48.
                        int len = ((raw[0] & 0xff) * 100) + (raw[1] & 0xff);
                        String json = new String(raw, 2, Math.min(raw.length, len + 2) - 2, "UTF-8").trim();
                        if (json.startsWith("{")) {
                            // An echo with this src leaves cmd null, so the action and value
                            // extras below are still tried for the same broadcast.
                            if ("welrerio".equals(extractJsonValue(json, "src")))
                                Log.i("XpSteer","忽略自己的回声（src=welrerio）");
                            else {
                                String type = extractJsonValue(json, "type");
                                // A missing or empty type counts as music; any other type leaves
                                // cmd null.
                                if (type == null || type.length() <= 0 || "music".equalsIgnoreCase(type))
                                    cmd = extractJsonValue(json, "action");
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }
            if (cmd == null) {
                // The action extra is used as it stands; only when it is missing or empty is value
                // read, where 1, 2 and 3 map to previous, next and play/pause, and any other value
                // passes through as the command word.
                try { cmd = intent.getStringExtra("action"); } catch (Throwable ignored) {}
                if (cmd == null || cmd.length() <= 0) {
                    try { cmd = intent.getStringExtra("value"); } catch (Throwable ignored) {}
                    if (cmd != null && "1".equals(cmd)) cmd = "preOne";
                    else if (cmd != null && "2".equals(cmd)) cmd = "nextOne";
                    else if (cmd != null && "3".equals(cmd)) cmd = "playpause";
                }
            }
        } else {
            // Here keyEventType must be steeringWheel or backRow with value 1, 2 or 3; any other
            // combination nulls cmd and the broadcast ends at the empty check below.
            if ("steeringWheel".equals(cmd) || "backRow".equals(cmd)) {
                String kv = null;
                try { kv = intent.getStringExtra("value"); } catch (Throwable ignored) {}
                if ("1".equals(kv)) cmd = "preOne";
                else if ("2".equals(kv)) cmd = "nextOne";
                else if ("3".equals(kv)) cmd = "playpause";
                else cmd = null;
            } else cmd = null;
        }
        if (cmd == null || cmd.trim().length() == 0) return;
        // 统一小写去掉前后空白，后续所有比较/日志都基于它
        cmd = cmd.trim().toLowerCase();
        // CMD_NAMES minus WHEEL_CMDS is play, stop and pause: these words are recognized, but they
        // are logged separately by the next check and dropped.
        if (!CMD_NAMES.contains(cmd)) { Log.i("XpSteer", "无法解释的方控指令，丢弃: " + cmd); return; }
        if (!WHEEL_CMDS.contains(cmd)) { Log.i("XpSteer", "非方向盘指令（可能来自收音机/语音），丢弃: " + cmd); return; }
        long now0 = android.os.SystemClock.uptimeMillis();
        // 250ms 内同一指令视为重复广播
        if (cmd.equals(sLastCmd) && now0 - sLastCmdT < 250) { Log.v("XpSteer", "去重窗口内重复，丢弃: " + cmd); return; }
        sLastCmd = cmd; sLastCmdT = now0;
        Log.w("XpSteer", "方控: " + action + " -> " + cmd);
        // 800ms 内同一指令不再分发
        // 与 SteeringBroadcastReceiver 共用同一窗口：两个接收器都收到同一次按键时只分发一次
        if (cmd.equals(AntiOverrideGuard.lastCommand) && now0 - AntiOverrideGuard.lastCommandTime < 800) return;
        // Both shared fields are updated before the enabled, intercept and session checks, so a
        // command that is swallowed later still blocks the same word for 800 ms.
        AntiOverrideGuard.lastCommand = cmd; AntiOverrideGuard.lastCommandTime = now0;
        // 方控开关：关闭时不分发
        if (!context.getApplicationContext().getSharedPreferences("steering_settings", Context.MODE_PRIVATE).getBoolean("enabled", true)) {
            Log.w("XpMediaKey", "方控接管已关闭 -> 吞掉 " + cmd); return;
        }
        // If PlaybackErrorListener claims the command by returning true, nothing else happens.
        if (PlaybackErrorListener.intercept(context, cmd)) return;
        MediaController c = AntiOverrideGuard.getActiveController(context);
        if (c == null) { Log.w("XpMediaKey", "方控 "+cmd+" 无任何会话 -> 静默吞掉"); return; }
        String pkg = c.getPackageName();
        // 不在接管列表时，仅当路由为 13 才继续
        if (pkg == null || pkg.length() <= 0 || !KeyHelper.getTakeoverPackages(context).contains(pkg)) {
            // A null resolver or a failed read leaves _plt at -1, which takes the native path and
            // returns.
            android.content.ContentResolver _cr = null; int _plt = -1;
            try { _cr = context.getContentResolver(); } catch (Throwable ignored) {}
            try { _plt = android.provider.Settings.Global.getInt(_cr, "LAST_PLAY_MEDIA_TYPE", -1); } catch (Throwable ignored) {}
            if (_plt != 13) { Log.w("XpMediaKey", pkg+" 不在方控接管列表 -> 走车机原生"); return; }
            Log.w("XpMediaKey", pkg+" 未接管，但路由已钉 13 -> 桌面转发");
        }
        // EMITS is a ring: emitIdx modulo 8 picks the slot, so the ninth dispatch overwrites the
        // first; the array lock keeps slot and index updated together, and wall-clock time is
        // stored, unlike the uptime used by the windows.
        synchronized (EMITS) {
            EMITS[emitIdx % EMITS.length] = System.currentTimeMillis();
            emitIdx++;
        }
        dispatchTransportControl(c, cmd, pkg);
    }

    /** 最近 8 次分发的时间戳（环形写入） */
    public static final long[] EMITS = new long[8];
    public static int emitIdx = 0;

    /** logcat 兜底入口：检查开关与接管列表后分发 cmd。 */
    public static void dispatchFromLogcat(Context context, String cmd) {
        // Skips action parsing, both duplicate windows and the EMITS record, but applies the same
        // enabled, intercept, session and takeover-or-13 checks as onReceive; cmd should already
        // be a lower-case word that dispatchTransportControl knows.
        if (context == null || !context.getApplicationContext().getSharedPreferences("steering_settings", Context.MODE_PRIVATE).getBoolean("enabled", true)) return;
        if (PlaybackErrorListener.intercept(context, cmd)) return;
        MediaController c = AntiOverrideGuard.getActiveController(context);
        if (c == null) { Log.w("XpMediaKey", "logcat 兜底 "+cmd+" 无任何会话 -> 静默吞掉"); return; }
        String pkg = c.getPackageName();
        if (pkg == null || pkg.length() <= 0 || !KeyHelper.getTakeoverPackages(context).contains(pkg)) {
            boolean pinned13 = false;
            try { pinned13 = Settings.Global.getInt(context.getContentResolver(), "LAST_PLAY_MEDIA_TYPE", -1) == 13; } catch (Throwable ignored) {}
            if (!pinned13) { Log.w("XpMediaKey", "logcat 兜底 "+pkg+" 不在接管列表且路由非 13 -> 交给车机原生"); return; }
        }
        dispatchTransportControl(c, cmd, pkg);
    }

    /** 把 cmd 经媒体会话的传输控制分发出去。 */
    public static void dispatchTransportControl(MediaController c, String cmd, String pkg) {
        try {
            // The words fall into previous, next and play/pause groups; play, stop and pause reach
            // the final branch only through a caller such as dispatchFromLogcat, because onReceive
            // filters them out.
            MediaController.TransportControls t = c.getTransportControls();
            if ("previoustrack".equals(cmd) || "previous".equals(cmd) || "preone".equals(cmd) || "prev".equals(cmd)) {
                t.skipToPrevious();
            } else if ("next".equals(cmd) || "nexttrack".equals(cmd) || "nextone".equals(cmd)) {
                t.skipToNext();
            } else if ("playpause".equals(cmd) || "pauseplay".equals(cmd) || "toggleplay".equals(cmd) || "toggleplaypause".equals(cmd) || "play_pause".equals(cmd)) {
                // 能精确走 play()/pause() 就走，否则经 dispatchMediaButtonEvent 发一对播放/暂停键事件
                android.media.session.PlaybackState st = c.getPlaybackState();
                // A null state counts as not playing with no actions and falls through to the key
                // pair; e.g. STATE_PAUSED with ACTION_PLAY calls play(), while STATE_PLAYING
                // without ACTION_PAUSE sends the key pair.
                boolean playing = st != null && st.getState() == android.media.session.PlaybackState.STATE_PLAYING;
                long actions = st == null ? 0 : st.getActions();
                if (playing && (actions & android.media.session.PlaybackState.ACTION_PAUSE) != 0) {
                    t.pause();
                    Log.w("XpMediaKey", "方控 playpause -> pause()");
                } else if (!playing && (actions & android.media.session.PlaybackState.ACTION_PLAY) != 0) {
                    t.play();
                    Log.w("XpMediaKey", "方控 playpause -> play()");
                } else {
                    long now = android.os.SystemClock.uptimeMillis();
                    c.dispatchMediaButtonEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0));
                    c.dispatchMediaButtonEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0));
                    Log.w("XpMediaKey", "方控 playpause -> dispatchMediaButtonEvent");
                }
            } else {
                Log.w("XpMediaKey", "方控未识别动作 " + cmd + " -> 吞掉");
                return;
            }
            // Reached only after one of the three known groups ran; any exception from the
            // controller is logged and not rethrown.
            Log.w("XpMediaKey", "方控 " + cmd + " -> " + pkg);
        } catch (Throwable t) {
            Log.e("XpMediaKey", "方控执行失败: " + t.getMessage());
        }
    }

    /** 从单层 JSON 取字符串值，兼容 "key":"val" 和 "key": "val" 两种空格形态 */
    public static String extractJsonValue(String json, String key) {
        // Search is by plain substring: the first occurrence of the quoted key wins and the value
        // runs to the next double quote, e.g. {"type":"music","action":"next"} with key action
        // gives next.
        String k = "\"" + key + "\"";
        int ki = json.indexOf(k); if (ki < 0) return null;
        int ci = json.indexOf(':', ki + k.length()); if (ci < 0) return null;
        int q1 = json.indexOf('"', ci + 1); if (q1 < 0) return null;
        int q2 = json.indexOf('"', q1 + 1); if (q2 < 0) return null;
        return json.substring(q1 + 1, q2);
    }
    /**
     * Boxed numbers of any type go through intValue, and strings such as " 2 " are trimmed and
     * parsed; missing keys, other types and parse failures all return def.
     */
    public static int getExtraInt(Intent i, String key, int def) {
        try { BaseBundle b = i.getExtras(); if (b == null) return def;
            Object v = b.get(key); if (v == null) return def;
            if (v instanceof Number) return ((Number) v).intValue();
            return Integer.parseInt(String.valueOf(v).trim());
        } catch (Throwable t) { return def; }
    }
    public static void registerReceiverOnce(ContextWrapper owner) {
        // The flag is set before registering, so a failed registration is not retried.
        if (MediaKeyReceiver.sRegistered) return; MediaKeyReceiver.sRegistered = true;
        try { Context app = owner.getApplicationContext();
            // Registration uses owner's application context rather than owner itself.
            registerActions(app, new MediaKeyReceiver());
        } catch (Throwable t) { Log.e("XpSteer", "方控广播注册失败: " + t.getMessage()); }
    }
    public static void registerActions(Context app, MediaKeyReceiver r) {
        // Media and self-use actions share one filter so that the self-use ones still reach
        // onReceive, where they are logged and dropped.
        IntentFilter f = new IntentFilter();
        for (String a : MEDIA_ACTIONS) f.addAction(a);
        for (String a : NON_MEDIA_ACTIONS) f.addAction(a);
        // ReceiverCompat is tried first and plain registerReceiver second; if both fail, this is
        // only logged, and the high-priority filter below is still attempted.
        try { ReceiverCompat.registerReceiver(app, r, f); } catch (Throwable t) { try { app.registerReceiver(r, f); } catch (Throwable t2) { Log.e("XpSteer", "方控主网广播注册失败: " + t2.getMessage()); } }
        // METER/VOICE.CTRL 以最高优先级单独注册
        IntentFilter hi = new IntentFilter();
        hi.addAction("com.leapmotor.action.METER.CTRL");
        hi.addAction("com.leapmotor.action.VOICE.CTRL");
        // Maximum priority affects ordering only for ordered broadcasts; the same receiver
        // instance is registered twice, once per filter.
        hi.setPriority(Integer.MAX_VALUE);
        try { ReceiverCompat.registerReceiver(app, r, hi); } catch (Throwable t) { try { app.registerReceiver(r, hi); } catch (Throwable t2) { Log.e("XpSteer", "C11 高优先级方控广播注册失败: " + t2.getMessage()); } }
        Log.i("XpSteer", "方控广播已注册：主网 36 + C11 高优先级(priority=MAX) 2 action");
    }
}
