/*
 * Static helpers for steering-wheel key handling: they turn a key code into a music-volume change
 * or a media key press through AudioManager, give key codes readable labels, refresh the car-state
 * snapshot, and read the set of packages whose sessions are taken over. The takeover set lives in
 * the private steering_settings preferences, which MediaKeyReceiver also reads directly for its
 * enabled switch. MediaKeyReceiver calls getTakeoverPackages before it forwards a command.
 * keyNames and keyLabels are parallel arrays, so an index must mean the same action in both.
 */
package app.pritavo;

import adb.provider.AmStackParser;
import adb.provider.CarSignal;
import adb.provider.LyricsSource;

import app.launcher.CarStateStore;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import perf.AdbChannelStatus;
import perf.DialogHelper;

/**
 * 方控接管助手：方向盘媒体键分发、按键说明、车况刷新与接管包配置。
 */
public abstract class KeyHelper {

    /** 默认接管的包名（takeover_pkgs 未设置时写入）。 */
    public static final String[] musicPackages = new String[]{
            "com.example.mu3ic",
    };

    /** 方控支持的动作标识，与 keyLabels 一一对应。 */
    public static final String[] keyNames = {"none","prev","next","play_pause","vol_up","vol_down","home","back","app_switch","car_info","night"};
    /**
     * Must keep the same length and order as keyNames; both hold eleven entries, and index 0 means
     * no response.
     */
    public static final String[] keyLabels = {"不响应","上一首","下一首","播放/暂停","音量加","音量减","回桌面","返回","切换应用","车辆信息","夜间模式"};

    /** 按键码分发：音量键调整媒体音量；电话键/静音/媒体键经 AudioManager 发送按下与抬起；其余返回 false。 */
    public static boolean dispatchMediaKey(Context context, int action) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without the audio service no key can be sent, so the caller gets false, just as for an
        // unsupported code.
        if (am == null) return false;
        // 音量键：直接调整媒体音量并显示音量条
        if (action == android.view.KeyEvent.KEYCODE_VOLUME_UP || action == android.view.KeyEvent.KEYCODE_VOLUME_DOWN) {
            // The parameter is a KeyEvent key code, not a KeyEvent action; only VOLUME_DOWN
            // lowers, so VOLUME_UP maps to ADJUST_RAISE.
            int dir = (action == android.view.KeyEvent.KEYCODE_VOLUME_DOWN) ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE;
            // A failure while adjusting the volume is swallowed, yet the key is still reported as
            // handled.
            try { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, AudioManager.FLAG_SHOW_UI); } catch (Throwable ignored) {}
            return true;
        }
        // Only the headset hook, mute and four media transport codes are forwarded; any other
        // code, such as a D-pad key, returns false without side effects.
        if (action != android.view.KeyEvent.KEYCODE_HEADSETHOOK
                && action != android.view.KeyEvent.KEYCODE_VOLUME_MUTE
                && action != android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                && action != android.view.KeyEvent.KEYCODE_MEDIA_STOP
                && action != android.view.KeyEvent.KEYCODE_MEDIA_NEXT
                && action != android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS) return false;
        // Down and up share one uptime timestamp and repeat count 0, so the pair reads as a single
        // press.
        long now = SystemClock.uptimeMillis();
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, action, 0));
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, action, 0));
        return true;
    }

    /** KeyEvent keyCode → 中文说明。 */
    public static String keyCodeName(int k) {
        // Unknown codes still get a label that carries the raw number, e.g. 120 gives 按键(120), so
        // the result is never null.
        switch (k) {
            case 87:  return "下一首(87)";
            case 88:  return "上一首(88)";
            case 85:  return "播放/暂停(85)";
            case 86:  return "停止(86)";
            case 79:  return "电话键(79)";
            case 164: return "静音(164)";
            case 187: return "多任务(187)";
            case 66:  return "回车(66)";
            case 23:  return "确认键(23)";
            case 19:  return "上键(19)";
            case 20:  return "下键(20)";
            case 21:  return "左键(21)";
            case 22:  return "右键(22)";
            case 24:  return "音量加(24)";
            case 25:  return "音量减(25)";
            default:  return "按键(" + k + ")";
        }
    }

    /** 刷新车况快照；成功返回 true。 */
    public static boolean refreshCarInfo(Context context) {
        // Any Throwable from the store, parser, watchdog or tire loop is caught below and turned
        // into false plus an error log, so callers only see the boolean.
        try {
            CarStateStore.refresh(context);
            AmStackParser.getInstance();
            // A null context skips only the watchdog while the snapshot refresh above still runs;
            // the watchdog gets the application context, not the caller's.
            if (context != null) CarSignal.startWatchdog(context.getApplicationContext());
            {
                // tires needs at least 4 entries; fewer throws and the method returns false.
                DialogHelper[] sources = AdbChannelStatus.tires;
                LyricsSource[] items = new LyricsSource[4];
                for (int i = 0; i < 4; i++) {
                    LyricsSource item = new LyricsSource(1);
                    float v = sources[i].value;
                    items[i] = item;
                }
            }
            android.util.Log.i("XpSteering", "car_info -> 车况快照已刷新");
            return true;
        } catch (Throwable t) {
            android.util.Log.e("XpSteering", "car_info 车况刷新失败: " + t.getMessage());
            return false;
        }
    }

    /** 取接管包名集合；从未设置过则写入默认集合（见 [musicPackages]）并返回。
     *  返回副本，调用方可安全修改。 */
    public static java.util.HashSet<String> getTakeoverPackages(Context ctx) {
        android.content.SharedPreferences sp = getPrefs(ctx);
        java.util.Set<String> s = sp.getStringSet("takeover_pkgs", null);
        // Null means the key was never written; a stored empty set is returned as empty and does
        // not bring the defaults back.
        if (s == null) {
            java.util.HashSet<String> def = new java.util.HashSet<>(java.util.Arrays.asList(musicPackages));
            // apply() writes asynchronously, so the defaults are returned at once without waiting
            // for the write to finish.
            ctx.getApplicationContext().getSharedPreferences("steering_settings", Context.MODE_PRIVATE)
                    .edit().putStringSet("takeover_pkgs", def).apply();
            return def;
        }
        // A stored set is copied into a new HashSet before it is returned.
        return new java.util.HashSet<>(s);
    }

    /**
     * The file name steering_settings is also spelled out in getTakeoverPackages and
     * MediaKeyReceiver, so renaming it means changing every occurrence.
     */
    public static android.content.SharedPreferences getPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("steering_settings", Context.MODE_PRIVATE);
    }
}
