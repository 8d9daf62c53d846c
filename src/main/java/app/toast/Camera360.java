/*
 * Runs the car-space rules and tracks the 360 camera app and the gear from system logs. init must
 * run first: it creates the worker thread, registers settings observers, adds a SignalListener to
 * CarSignal.listeners, starts the daemon log reader and queues the boot rules. Rules reach the
 * worker as DeferredAction objects; runRule checks the master and rule switches again before
 * applyRule writes a setting or plays a sound. handleLogLine and checkState keep cameraOn,
 * lastApp, returnPackage and gear current, and the close paths run SpaceTask to return to
 * returnPackage. open and close are static and use the shared instance when one is set.
 */
package app.toast;

import adb.provider.CarSignal;

import app.launcher.IntentHelper;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XP 空间规则引擎：执行规则（写设置、播提示音），盯住被车机改回的设置，跟读 360 环视和挡位日志，
 * 车门事件由 CarSignal 经 SignalListener 交过来。360 打开前在前台的应用记在 returnPackage，关闭后摆回去。
 */
public final class Camera360 {
    private static final String TAG = "XpSpace";
    public static final String CAMERA_PKG = "com.leapmotor.cameraaround";
    /** 跟读的日志 tag（logcat -s）。 */
    public static final String[] logTags = {"ActivityTaskManager:I", "CameraAround:I", "VehicleDataHandler:I"};
    /** 360 环视的启动/退出行：group 1 为动作。 */
    public static final Pattern pattern = Pattern.compile(
            "(START|Displayed|resumed|finish|destroy|stopped|moveTaskToBack)\\b[^\\n]*" + Pattern.quote(CAMERA_PKG));
    /** 挡位行：gear=D / gear_level: 3。 */
    public static final Pattern gearPattern = Pattern.compile("gear(?:_?level|Pos(?:ition)?)?[\"':=\\s]+([0-9PRND])\\b");
    /**
     * Indexed by gear number: 1 R, 2 N, 3 D. Slot 0 (P) has no voice, and applyRule reads only
     * indexes 1..3, so gear 1 plays "r_gear.mp3".
     */
    private static final String[] GEAR_VOICES = {null, "r_gear", "n_gear", "d_gear"};

    /**
     * open skips recording the return app when this is null, and close then builds a fresh,
     * uninitialised Camera360 just to carry the context.
     */
    public static volatile Camera360 instance;

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until init runs. syncSetting and handleLogLine post to it without a check, while fire
     * falls back to running the rule on the calling thread.
     */
    public Handler worker;
    /** 360 打开前在前台的应用，360 关闭后回到它；用过即清。 */
    public volatile String returnPackage;
    /** 最近一个不是 360 的前台应用。 */
    public volatile String lastApp;
    /**
     * Flipped by handleLogLine from camera log lines and by checkState from the foreground
     * setting; each of them acts only on a change of this value.
     */
    public volatile boolean cameraOn;
    /**
     * Last gear parsed from the log, -1 before any: P is 0, R 1, N 2, D 3, and a digit is taken as
     * it stands.
     */
    public volatile int gear = -1;

    public Camera360(Context context) {
        // The application context is kept when there is one, so this long-lived object holds no
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** 挂上设置观察、车门监听和日志跟读；开机类规则在约 6 秒后执行一次。 */
    public void init() {
        // Rules run on their own looper thread, so settings writes and MediaPlayer.prepare stay
        // off the main thread.
        HandlerThread t = new HandlerThread("xp-space-rules");
        t.start();
        worker = new Handler(t.getLooper());
        try {
            // The first two keys share one observer built with 0; camera_overspeed gets its own
            // built with 1. Both deliver on mainHandler.
            SettingsObserver sync = new SettingsObserver(this, mainHandler, 0);
            context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("strCarVehicleLock"), false, sync);
            context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("C11_VIDEO_ENABLE"), false, sync);
            context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("camera_overspeed"), false,
                    new SettingsObserver(this, mainHandler, 1));
        } catch (Throwable e) {
            Log.w(TAG, "设置观察注册失败: " + e);
        }
        CarSignal.listeners.addIfAbsent(new SignalListener(this));
        // SpaceTask with 4 follows the log; as a daemon thread it does not keep the process alive.
        Thread reader = new Thread(new SpaceTask(this, 4), "xp-space-logcat");
        reader.setDaemon(true);
        reader.start();
        // 开机类规则：约 6 秒后执行一次；执行失败只记日志，不让规则线程退出。
        final SpaceTask boot = new SpaceTask(this, 3);
        worker.postDelayed(() -> {
            try {
                boot.run();
            } catch (Throwable e) {
                Log.w(TAG, "开机规则执行失败: " + e);
            }
        }, 6000L);
        Log.i(TAG, "XP 空间已启动，规则 " + CarCheck.getRules().size() + " 条");
    }

    public String getSetting(String key) {
        try {
            String v = Settings.Global.getString(context.getContentResolver(), key);
            // A missing value and any failure both come back as "", and values are trimmed, so " 1
            // " reads as "1".
            return v == null ? "" : v.trim();
        } catch (Throwable t) {
            return "";
        }
    }

    /** display_0_resume 里 "包名/类名" 的包名；没有时为 null。 */
    public String getForegroundPackage() {
        String v = getSetting("display_0_resume");
        if (v.isEmpty()) return null;
        int slash = v.indexOf('/');
        // "com.a.b/.Main" gives "com.a.b"; a value with no slash, or a slash at index 0, is
        // returned whole.
        return slash > 0 ? v.substring(0, slash) : v;
    }

    /** 设置被改动：总开关开着时，重新执行绑在这个键上、已打开的常驻规则（值已对上的不动）。 */
    public static void syncSetting(Camera360 c, String key) {
        if (!CarCheck.isEnabled(c.context)) return;
        for (CarCheck rule : CarCheck.getRules()) {
            if (rule.mode != 3 || !key.equals(rule.setting) || !CarCheck.isApplied(c.context, rule)) continue;
            // Once the value already matches nothing is written, so the observer call caused by
            // this rule's own write stops here.
            if (rule.value != null && rule.value.equals(c.getSetting(key))) continue;
            Log.i(TAG, key + " 被改成 " + c.getSetting(key) + "，重新执行 " + rule.key);
            // -1 stands for "no door", since this is not a door event.
            c.worker.post(new DeferredAction(c, rule, -1, 0));
        }
    }

    /** 车门事件（由 CarSignal 调用）：规则放到规则线程上执行。 */
    public void fire(CarCheck rule, int door) {
        Handler h = worker;
        if (h != null) h.post(new DeferredAction(this, rule, door, 0));
        else runRule(rule, door);
    }

    /** 排队的规则真正执行前再看一次开关，期间被关掉的不执行。 */
    public void runRule(CarCheck rule, int number) {
        // The switches are read again at run time, because either may have been turned off while
        // the action waited in the queue.
        if (!CarCheck.isEnabled(context) || !CarCheck.isApplied(context, rule)) return;
        applyRule(rule, number);
    }

    /**
     * 立即执行一条规则，失败时抛出 IllegalStateException（原因给界面显示）。type 1/7 写设置；5 播门位提示音（number 为门位）；
     * 10 播挡位语音（number 为挡位 1 R、2 N、3 D）。
     */
    public void applyRule(CarCheck rule, int number) {
        switch (rule.type) {
            case 1:
            case 7:
                // putString returns false on failure; the exception carries a message for the UI.
                if (!Settings.Global.putString(context.getContentResolver(), rule.setting, rule.value)) {
                    throw new IllegalStateException("写 " + rule.setting + " 失败");
                }
                Log.i(TAG, rule.title + "：" + rule.setting + "=" + rule.value);
                return;
            case 5: {
                // Door numbers outside 0..5 are ignored, since VOICE_NAMES has exactly six
                // entries.
                if (number < 0 || number > 5) return;
                // Opening uses the per-door preference (by default "<name>_open.mp3"), closing
                // always uses "<name>_close.mp3", so door 5 closing plays "trunk_close.mp3".
                String voice = rule.whenOpen ? CarCheck.getDoorVoice(context, number)
                        : CarCheck.VOICE_NAMES[number] + "_close.mp3";
                if ("off".equals(voice)) return;
                play(voice);
                return;
            }
            case 10:
                // P (0) and any digit above 3 play nothing.
                if (number >= 1 && number <= 3) play(GEAR_VOICES[number] + ".mp3");
                return;
            default:
                Log.w(TAG, "不认识的规则类型 " + rule.type + " " + rule.key);
        }
    }

    /** 放一个提示音：不带路径的名字在语音目录里找；mp3 不在时认同名 wav。 */
    public void play(String name) {
        // A bare name is looked up in VOICE_DIR, so "d_gear.mp3" becomes VOICE_DIR + "d_gear.mp3";
        // a name containing '/' is used as a path.
        File f = new File(name.indexOf('/') < 0 ? CarCheck.VOICE_DIR + name : name);
        if (!f.isFile() && f.getName().endsWith(".mp3")) {
            // A missing "hood_open.mp3" falls back to "hood_open.wav" in the same directory.
            File wav = new File(f.getParent(), f.getName().substring(0, f.getName().length() - 4) + ".wav");
            if (wav.isFile()) f = wav;
        }
        if (!f.isFile()) throw new IllegalStateException("没有语音文件 " + f);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(f.getAbsolutePath());
            // The player releases itself when playback ends; if setup fails, the catch releases it
            // instead.
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.prepare();
            mp.start();
            Log.i(TAG, "播放 " + f);
        } catch (Exception e) {
            mp.release();
            throw new IllegalStateException("播放失败 " + f + ": " + e, e);
        }
    }

    /** 一行 360 / 挡位日志。 */
    public static void handleLogLine(Camera360 c, String line) {
        String fg = c.getForegroundPackage();
        // lastApp is refreshed on every line before matching, so it holds the app that was in
        // front just before the camera appeared.
        if (fg != null && !CAMERA_PKG.equals(fg)) c.lastApp = fg;
        Matcher m = pattern.matcher(line);
        if (m.find()) {
            String action = m.group(1);
            // START, Displayed and resumed count as opening; every other matched verb counts as
            // closing.
            boolean open = "START".equals(action) || "Displayed".equals(action) || "resumed".equals(action);
            if (open && !c.cameraOn) {
                c.cameraOn = true;
                // A value already set by open is kept, so it takes priority over lastApp.
                if (c.returnPackage == null) c.returnPackage = c.lastApp;
                Log.i(TAG, "360 打开，之前在前台的是 " + c.returnPackage);
            } else if (!open && c.cameraOn) {
                c.cameraOn = false;
                // On close, SpaceTask with 0 runs on the main thread 300 ms later.
                c.mainHandler.postDelayed(new SpaceTask(c, 0), 300L);
            }
            // Camera lines never go on to gear parsing.
            return;
        }
        Matcher g = gearPattern.matcher(line);
        if (g.find()) {
            String v = g.group(1);
            // "gear=D" gives 3, "gear_level: 3" gives '3' - '0' = 3, and "P" gives 0.
            int gear = "R".equals(v) ? 1 : "N".equals(v) ? 2 : "D".equals(v) ? 3 : "P".equals(v) ? 0 : v.charAt(0) - '0';
            // A repeated gear value triggers nothing, so each gear change posts its rules once.
            if (gear == c.gear) return;
            c.gear = gear;
            if (!CarCheck.isEnabled(c.context)) return;
            for (CarCheck rule : CarCheck.getRules()) {
                // Every switched-on type 10 rule gets the gear number; applyRule plays a voice
                // only for 1..3.
                if (rule.type == 10 && CarCheck.isApplied(c.context, rule)) c.worker.post(new DeferredAction(c, rule, gear, 0));
            }
        }
    }

    /** 360 是否还在前台；不在了而记着要回去的应用，就摆回去。 */
    public static void checkState(Camera360 c) {
        boolean showing = CAMERA_PKG.equals(c.getForegroundPackage());
        if (showing == c.cameraOn) return;
        c.cameraOn = showing;
        // Only when the camera has left the foreground and a return app is recorded; SpaceTask
        // then runs on the calling thread.
        if (!showing && c.returnPackage != null) new SpaceTask(c, 0).run();
    }

    public void refresh() {
        checkState(this);
    }

    /** 打开 360 环视，先记下当前前台应用以便关闭后回去。 */
    public static void open(Context ctx) {
        Camera360 c = instance;
        if (c != null) {
            String fg = c.getForegroundPackage();
            // The app in front is recorded before launching; when the camera itself is in front,
            // the earlier value stays.
            if (fg != null && !CAMERA_PKG.equals(fg)) c.returnPackage = fg;
        }
        Intent i = IntentHelper.getLaunchIntent(ctx, CAMERA_PKG);
        if (i == null) {
            Log.w(TAG, "车上没有 360 环视应用");
            return;
        }
        ctx.startActivity(i);
        Log.i(TAG, "打开 360");
    }

    /** 退出 360，回到之前的应用或桌面。 */
    public static void close(Context ctx) {
        Camera360 c = instance;
        if (c == null) {
            c = new Camera360(ctx);
        }
        // SpaceTask with 2 runs on its own daemon thread, so close returns at once.
        Thread t = new Thread(new SpaceTask(c, 2), "xp-space-exit");
        t.setDaemon(true);
        t.start();
    }
}
