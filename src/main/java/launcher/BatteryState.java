/*
 * Keeps the last battery level and charging flag in static volatile fields, written by update and
 * read from any thread through level and isCharging.
 */
package launcher;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * 最近一次电池广播的状态：电量百分比（未知时 -1）和是否在充电。
 * BatteryBadgeView 收到 ACTION_BATTERY_CHANGED 时用 update 刷新。
 */
public final class BatteryState {
    /**
     * Stays -1 until an intent with a valid level and scale arrives.
     */
    private static volatile int sLevel = -1;
    private static volatile boolean sCharging;

    public static int level() {
        return sLevel;
    }

    public static boolean isCharging() {
        return sCharging;
    }

    /** 从电池广播（或它的粘性副本）取电量和充电状态；null 时不变。 */
    public static void update(Intent battery) {
        if (battery == null) return;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scales to a percentage: level 45 with scale 50 gives 90; a missing level or a
        // non-positive scale stores -1.
        sLevel = level < 0 || scale <= 0 ? -1 : Math.round(level * 100f / scale);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Counts as charging when the status is charging or full, or when any plug type is
        // reported even if the status says otherwise.
        sCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
                || battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
