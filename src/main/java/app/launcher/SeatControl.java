package app.launcher;

import app.diag.ErrorLogger;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

import adb.provider.CarSettingsBus;
import adb.provider.PollingMonitor;

// 座椅通风/加热指令下发：语义意图发科大讯飞车控广播。
public abstract class SeatControl {

    /**
     * Null until initSeatState receives a non-null Context; sendSeatCommand sends nothing while it
     * is null.
     */
    public static volatile Context appContext;

    /**
     * Returns false when no Context is recorded yet or the package lookup throws; any Throwable
     * counts as not installed.
     */
    public static boolean isSpeechServiceInstalled() {
        Context c = appContext;
        if (c == null) return false;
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
        // Runs first so appContext comes from ctx before it is read below, and every seat key on
        // the bus has a value.
        initSeatState(ctx);
        // Clamps the level, so -2 becomes 0 (close) and 7 becomes 3.
        if (level < 0) level = 0; else if (level > 3) level = 3;
        boolean ok = false;
        Context c = appContext;
        if (c != null && isSpeechServiceInstalled()) {
            try {
                JSONObject sem = new JSONObject();
                sem.put("mode", vent ? "座椅通风" : "座椅加热");
                sem.put("operation", level == 0 ? "CLOSE" : "SET");
                // Any seat value other than 0, 1 or 2 is sent as the rear right seat.
                sem.put("name", seat == 0 ? "主驾座椅" : seat == 1 ? "副驾座椅"
                        : seat == 2 ? "后排左座椅" : "后排右座椅");
                // Only SET carries a level; CLOSE has no nameValue.
                if (level > 0) sem.put("nameValue", String.valueOf(level));
                JSONObject body = new JSONObject();
                body.put("focus", "carControl");
                body.put("semantic", sem);
                Intent i = new Intent("com.iflytek.autofly.handMessage");
                i.setPackage("com.leapmotor.leapmotoriflyspeechservice");
                // Lets the broadcast reach the speech service even while its package is stopped.
                i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                i.putExtra("value", body.toString());
                c.sendBroadcast(i);
                Log.i("XpSeat", "车控广播 " + body);
                ok = true;
            } catch (Throwable t) {
                ErrorLogger.logError("车控广播失败: ", t, "XpSeat");
            }
        }
        if (ok) {
            // seat must be 0..3, because this index is not clamped like idx below.
            seatLevels[seat][vent ? 1 : 0] = level;
            int idx = seat < 0 ? 0 : seat > 3 ? 3 : seat;
            CarSettingsBus.instance.set(vent ? CarSettingsBus.seatVentKeys[idx]
                    : CarSettingsBus.seatHeatKeys[idx], level);
            // 前排座椅及后排加热的档位能读回，记下下发时刻。
            if (seat == 0 || seat == 1 || !vent && (seat == 2 || seat == 3)) {
                // Heat uses even slots and vent uses odd ones, so seat 1 vent is slot 3 and seat 3
                // heat is slot 6. Rear vent slots 5 and 7 are never stamped.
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
     * [seat][0] holds the heat level and [seat][1] the vent level last sent successfully. All
     * start at 0.
     */
    public static final int[][] seatLevels = new int[4][2];

    // 记下应用 Context，并给还没记录的座椅键补上 0 档。
    public static void initSeatState(Context ctx) {
        // A null ctx keeps the previous appContext and skips registration, but the keys are still
        // seeded.
        if (ctx != null) {
            appContext = ctx.getApplicationContext();
            CarSettingsBus.register(ctx);
        }
        CarSettingsBus bus = CarSettingsBus.instance;
        for (int r = 0; r <= 3; r++) {
            for (int v = 0; v <= 1; v++) {
                String key = v == 1 ? CarSettingsBus.seatVentKeys[r < 0 ? 0 : r > 3 ? 3 : r]
                        : CarSettingsBus.seatHeatKeys[r < 0 ? 0 : r > 3 ? 3 : r];
                boolean untracked;
                synchronized (bus.listenerLock) {
                    untracked = !bus.values.containsKey(key);
                }
                // Only keys with no value get 0, so existing levels are kept.
                if (untracked) bus.set(key, 0);
            }
        }
    }

    /**
     * Turning on reuses the last sent level, or 1 if it is 0. For example, a last vent level of 2
     * sends 2. Turning off always sends 0.
     */
    public static boolean applySeatLevel(Context ctx, int seat, boolean vent, boolean on) {
        int cur = seatLevels[seat][vent ? 1 : 0];
        return sendSeatCommand(ctx, seat, vent, on ? (cur > 0 ? cur : 1) : 0);
    }
}
