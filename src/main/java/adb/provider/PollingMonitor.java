/*
 * Buffers seat heat and vent levels parsed from log lines into per-slot pending values, then
 * applies them on a background thread. LineListener writes pending under lock. poll reads and
 * clears it under the same lock, then updates SeatControl.seatLevels and CarSettingsBus outside
 * the lock. The HandlerThread is started in the static initializer, so handler is ready as soon as
 * the class loads.
 */
package adb.provider;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.launcher.SeatControl;
import app.split.ScheduledAction;

import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 座椅回读：常驻车况流里的座椅加热 / 通风档位行由 listener 记下，poll（每 2 s）把读数写回
 * CarSettingsBus 和 SeatControl.seatLevels。刚下发过指令的座位（lastCommandTimes，槽位 = 2×座位+通风）
 * 在 HOLD_MS 内不回读，免得车机还没跟上的旧档位把刚点的档位盖掉。
 */
public final class PollingMonitor {
    static final long HOLD_MS = 4000L;
    public static volatile boolean started;
    public static final Object lock = new Object();
    /**
     * Indexed by slot, like pending. A value of 0 means no command was recorded, and poll then
     * applies no hold.
     */
    public static final long[] lastCommandTimes = new long[8];
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Handler handler;
    /** 第一次由 mainHandler 跑，之后在 handler 上每 2 s 自己重排。 */
    public static final Runnable pollTask = new ScheduledAction(25);
    /** 座椅档位行：group 1 座位，group 2 heat / vent，group 3 档位。 */
    public static final Pattern pattern = Pattern.compile(
            "(?i)seat[_ ]?(fl|fr|rl|rr|drv|driver|pass|passenger)[_ ]?(heat|vent)\\w*[\"':=\\s]+(\\d)");
    public static final Consumer<String> listener = new LineListener();
    /** 还没写回的读数，按槽位；-1 为没有。 */
    static final int[] pending = {-1, -1, -1, -1, -1, -1, -1, -1};

    static {
        HandlerThread t = new HandlerThread("xp-seat-poll");
        t.start();
        handler = new Handler(t.getLooper());
    }

    private PollingMonitor() {}

    static int seatIndex(String name) {
        // Lowercasing is needed because pattern is case-insensitive and may capture "FL" or
        // "Driver".
        String n = name.toLowerCase();
        if (n.equals("fl") || n.startsWith("drv") || n.equals("driver")) return 0;
        if (n.equals("fr") || n.startsWith("pass")) return 1;
        // Any name not matched above, including rr, maps to seat 3.
        return n.equals("rl") ? 2 : 3;
    }

    /** 把攒下的读数写回；指令刚下发的槽位留到下一轮。 */
    public static void poll() {
        long now = SystemClock.elapsedRealtime();
        for (int slot = 0; slot < 8; slot++) {
            int level;
            synchronized (lock) {
                level = pending[slot];
                // Empty slots are skipped, and so are slots commanded less than HOLD_MS ago. A
                // held value stays in pending for a later poll unless a newer reading overwrites
                // it. For example, with a command at 10000 ms and a poll at 12500 ms, 2500 is less
                // than 4000, so the slot is skipped.
                if (level < 0 || lastCommandTimes[slot] != 0 && now - lastCommandTimes[slot] < HOLD_MS) continue;
                pending[slot] = -1;
            }
            // For example, slot 5 decodes to seat 2 with vent true.
            int seat = slot / 2;
            boolean vent = slot % 2 == 1;
            // An unchanged level is dropped without writing the bus or logging.
            if (SeatControl.seatLevels[seat][vent ? 1 : 0] == level) continue;
            SeatControl.seatLevels[seat][vent ? 1 : 0] = level;
            CarSettingsBus.instance.set(vent ? CarSettingsBus.seatVentKeys[seat] : CarSettingsBus.seatHeatKeys[seat], level);
            Log.i("XpSeatState", "回读 区域=" + seat + " 通风=" + vent + " 档位=" + level);
        }
    }

    static final class LineListener implements Consumer<String> {
        @Override
        public void accept(String line) {
            if (line == null) return;
            Matcher m = pattern.matcher(line);
            while (m.find()) {
                // For example, "seat_FR_vent=2" gives seat 1 plus vent 1, which is slot 3.
                int slot = 2 * seatIndex(m.group(1)) + ("vent".equalsIgnoreCase(m.group(2)) ? 1 : 0);
                // The pattern captures a single digit, so parseInt cannot fail, and levels 4 to 9
                // are clamped to 3.
                int level = Math.min(3, Integer.parseInt(m.group(3)));
                synchronized (lock) {
                    pending[slot] = level;
                }
            }
        }
    }
}
