/*
 * Sends seat ventilation, heating and massage commands to the car's speech service, and mirrors
 * each successful command into local arrays and CarSettingsBus. Vent and heat go out as a
 * broadcast carrying a carControl semantic JSON, while massage goes through ApiClient.
 * initSeatState captures the application Context and seeds the bus keys with 0, and both senders
 * call it first themselves. Seat indices 0..3 map to seatNames.
 */
package app.launcher;

import app.diag.ErrorLogger;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

import adb.provider.CarSettingsBus;
import adb.provider.PollingMonitor;
import app.voice.ApiClient;

// 座椅通风/加热指令下发：语义意图发科大讯飞车控广播。
public abstract class SeatControl {

    /**
     * Set by initSeatState. While it is null, isSpeechServiceInstalled returns false and vent or
     * heat commands fail.
     */
    public static volatile Context appContext;

    public static boolean isSpeechServiceInstalled() {
        Context c = appContext;
        if (c == null) return false;
        // getPackageInfo throws when the package is missing, and that throw is what makes this
        // method return false.
        try {
            c.getPackageManager()
                    .getPackageInfo("com.leapmotor.leapmotoriflyspeechservice", 0);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // 广播对象本就是中文座椅名；level 取 0..3，0 为关闭。
    public static boolean sendSeatCommand(Context ctx, int seat, boolean vent, int level) {
        // Runs before the range check, so even a rejected call records the context and seeds the
        // bus.
        initSeatState(ctx);
        // 座椅下标只有 0..3，其他值拒收（不下发、不记档）。
        if (seat < 0 || seat > 3) {
            Log.w("XpSeat", "座椅下标无效 " + seat);
            return false;
        }
        // Clamps the level: -2 becomes 0 (CLOSE) and 7 becomes 3.
        if (level < 0) level = 0; else if (level > 3) level = 3;
        boolean ok = false;
        Context c = appContext;
        if (c != null && isSpeechServiceInstalled()) {
            try {
                JSONObject sem = new JSONObject();
                sem.put("mode", vent ? "座椅通风" : "座椅加热");
                // For example, seat 1 with vent and level 2 sends semantic {mode 座椅通风, operation
                // SET, name 副驾座椅, nameValue "2"}. Level 0 sends CLOSE without a nameValue.
                sem.put("operation", level == 0 ? "CLOSE" : "SET");
                        sem.put("name", seatNames[seat]);
                if (level > 0) sem.put("nameValue", String.valueOf(level));
                JSONObject body = new JSONObject();
                body.put("focus", "carControl");
                body.put("semantic", sem);
                Intent i = new Intent("com.iflytek.autofly.handMessage");
                i.setPackage("com.leapmotor.leapmotoriflyspeechservice");
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the service even while
                // its package is in the stopped state.
                i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                i.putExtra("value", body.toString());
                c.sendBroadcast(i);
                Log.i("XpSeat", "车控广播 " + body);
                // ok only means the broadcast was sent, not that the car applied it.
                ok = true;
            } catch (Throwable t) {
                ErrorLogger.logError("车控广播失败: ", t, "XpSeat");
            }
        }
        if (ok) {
            seatLevels[seat][vent ? 1 : 0] = level;
            // seat was already checked to be in 0..3, so idx always equals seat here.
            int idx = seat < 0 ? 0 : seat > 3 ? 3 : seat;
            CarSettingsBus.instance.set(vent ? CarSettingsBus.seatVentKeys[idx]
                    : CarSettingsBus.seatHeatKeys[idx], level);
            // 前排座椅及后排加热的档位能读回，记下下发时刻。
            if (seat == 0 || seat == 1 || !vent && (seat == 2 || seat == 3)) {
                // Slot is 2*seat plus 1 for vent. Seat 0 heat gives 0, seat 1 vent gives 3 and
                // seat 3 heat gives 6. Slots 5 and 7 (rear vent) are never stamped.
                int slot = 2 * seat + (vent ? 1 : 0);
                synchronized (PollingMonitor.lock) {
                    PollingMonitor.lastCommandTimes[slot] = SystemClock.elapsedRealtime();
                }
            }
            Log.i("XpSeat", "语音下发 区域=" + seat + " 通风=" + vent + " 档位=" + level);
        } else {
            Log.w("XpSeat", "语音下发失败 区域=" + seat + " 通风=" + vent + " 档位=" + level
                    + " available=" + isSpeechServiceInstalled());
        }
        return ok;
    }

    /**
     * Last successfully sent level per seat: [seat][0] is heat and [seat][1] is vent.
     */
    public static final int[][] seatLevels = new int[4][2];

    // 记下应用 Context，并给还没记录的座椅键补上 0 档。
    public static void initSeatState(Context ctx) {
        if (ctx != null) {
            appContext = ctx.getApplicationContext();
            CarSettingsBus.register(ctx);
        }
        CarSettingsBus bus = CarSettingsBus.instance;
        // Goes over all eight heat and vent keys. The presence check runs under listenerLock, but
        // set is called outside it, and keys that already have a value are left alone.
        for (int r = 0; r <= 3; r++) {
            for (int v = 0; v <= 1; v++) {
                String key = v == 1 ? CarSettingsBus.seatVentKeys[r < 0 ? 0 : r > 3 ? 3 : r]
                        : CarSettingsBus.seatHeatKeys[r < 0 ? 0 : r > 3 ? 3 : r];
                boolean untracked;
                synchronized (bus.listenerLock) {
                    untracked = !bus.values.containsKey(key);
                }
                if (untracked) bus.set(key, 0);
            }
        }
    }

    public static boolean applySeatLevel(Context ctx, int seat, boolean vent, boolean on) {
        // Turning on resends the last level, or 1 if none was sent yet; a last heat level of 2 is
        // sent as 2 again. An invalid seat gives cur 0 and is then rejected by sendSeatCommand.
        int cur = seat < 0 || seat > 3 ? 0 : seatLevels[seat][vent ? 1 : 0];
        return sendSeatCommand(ctx, seat, vent, on ? (cur > 0 ? cur : 1) : 0);
    }

    public static final String[] seatNames = {"主驾座椅", "副驾座椅", "后排左座椅", "后排右座椅"};

    // 按摩：开关和模式经同一语音服务下发，成功后记在本地并发布到总线。
    /** 座椅卡片和空调弹窗里的六个按摩模式。 */
    public static final String[] presetOptions = {"波浪", "猫步", "蝶型", "腰部", "肩部", "全身"};
    /**
     * Per-seat on/off from the last successful massage command.
     */
    public static final boolean[] massageOn = new boolean[4];
    /** 每个座椅最近一次下发成功的按摩模式，没有为 null。 */
    public static final String[] massageModes = new String[4];

    public static boolean readMassageState(int seat) {
        return seat >= 0 && seat <= 3 && massageOn[seat];
    }

    /** 当前按摩模式在 presetOptions 里的位置，没有（或不是这六个之一）为 -1。 */
    public static int currentPresetIndex(int seat) {
        if (seat < 0 || seat > 3 || massageModes[seat] == null) return -1;
        for (int i = 0; i < presetOptions.length; i++) {
            if (presetOptions[i].equals(massageModes[seat])) return i;
        }
        return -1;
    }

    public static boolean setMassage(int seat, Context ctx, boolean on) {
        if (!sendMassage(ctx, seat, on ? "OPEN" : "CLOSE", null)) return false;
        // sendMassage returns false for seats outside 0..3, so these array writes only run with a
        // valid index.
        massageOn[seat] = on;
        CarSettingsBus.instance.set(CarSettingsBus.seatMassageKeys[seat], on);
        return true;
    }

    /** 调到某个模式（也会开按摩）；mode 可以是六个模式之一，也可以是力度 "高"/"低"。 */
    public static boolean setMassageMode(Context ctx, String mode, int seat) {
        if (mode == null || !sendMassage(ctx, seat, "SET", mode)) return false;
        massageOn[seat] = true;
        for (String m : presetOptions) {
            // Only the six presets are remembered as the mode. "高" or "低" turn massage on but keep
            // the previous mode.
            if (m.equals(mode)) massageModes[seat] = mode;
        }
        CarSettingsBus.instance.set(CarSettingsBus.seatMassageKeys[seat], Boolean.TRUE);
        return true;
    }

    /** 总线里还没有该座椅按摩状态时，先补上本地记下的状态。 */
    public static void subscribeMassage(int seat) {
        if (seat < 0 || seat > 3) return;
        CarSettingsBus bus = CarSettingsBus.instance;
        boolean untracked;
        synchronized (bus.listenerLock) {
            untracked = !bus.values.containsKey(CarSettingsBus.seatMassageKeys[seat]);
        }
        // Only seeds a missing key; a value already on the bus is kept.
        if (untracked) bus.set(CarSettingsBus.seatMassageKeys[seat], massageOn[seat]);
    }

    /**
     * Checks the seat, captures the context, builds the massage semantic and returns
     * ApiClient.send's result. Any exception is logged and turns into false.
     */
    private static boolean sendMassage(Context ctx, int seat, String operation, String mode) {
        if (seat < 0 || seat > 3) {
            Log.w("XpSeat", "座椅下标无效 " + seat);
            return false;
        }
        initSeatState(ctx);
        try {
            JSONObject sem = new JSONObject();
            sem.put("mode", "座椅按摩");
            sem.put("operation", operation);
            sem.put("name", seatNames[seat]);
            if (mode != null) sem.put("nameValue", mode);
            boolean ok = ApiClient.send(appContext, ApiClient.buildCommand("carControl", sem));
            Log.i("XpSeat", "按摩 区域=" + seat + " " + operation + (mode == null ? "" : " " + mode) + " ok=" + ok);
            return ok;
        } catch (Throwable t) {
            ErrorLogger.logError("按摩指令失败: ", t, "XpSeat");
            return false;
        }
    }
}
