/*
 * Reads and writes the car's climate state through Android global settings and two command
 * channels. Reads parse integer strings from Settings.Global, where temperatures are stored
 * doubled and a missing or unreadable key counts as 0. Most setters try a command first, through
 * EdgeConnection.setProperty or ApiClient.send, and fall back to writing the matching
 * Settings.Global mirror key. Most setters also record the value on CarSettingsBus. The static
 * tempInited and cachedTemp are shared by every method: once a passenger temperature is seen or
 * set, the flag latches, and from then on readState and setDriverTemp treat the car as dual zone.
 */
package adb.provider;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

import app.launcher.LogUtil;
import app.voice.ApiClient;

public final class AirControl {
    /**
     * Indexed by the wrapped index from setMode. The name itself goes into the command's "mode"
     * field, so this order must match the indices stored under "ac_mode".
     */
    public static final String[] modeNames = new String[]{"自动", "制冷", "制热", "送风"};

    public boolean acSwitch;
    public int driverTemp;

    public int passengerTemp;

    /**
     * Set by readState from initTempCache, so it means a passenger temperature has been seen, not
     * that the strCarAirSwitch value is on.
     */
    public boolean acRunning;
    public int windLevel;

    /**
     * Raw strCarAirStatus and strCarAirInner values, 0 when the key is missing.
     */
    public int acStatus;
    public int innerMode;
    public boolean frontDefrost;

    /**
     * Latches to true and is never cleared in this class. cachedTemp holds the last known
     * passenger temperature in whole degrees and starts at 26.
     */
    public static volatile boolean tempInited = false;
    public static volatile int cachedTemp = 26;

    /**
     * Returns true at once after the latch is set. Otherwise a positive strCar1410 latches and
     * caches half of it, so 52 becomes 26. A 0, which also covers a missing key, leaves the latch
     * false, so the next call reads the key again.
     */
    public static boolean initTempCache(Context context) {
        if (tempInited) return true;
        int v1410 = readSettingInt(context, "strCar1410");
        if (v1410 > 0) {
            tempInited = true;
            cachedTemp = v1410 / 2;
            return true;
        }
        return false;
    }

    /**
     * Leading and trailing whitespace is trimmed. A missing key, non-numeric text or any exception
     * all give 0, so callers cannot tell a stored 0 from absence.
     */
    public static int readSettingInt(Context context, String key) {
        try {
            String raw = Settings.Global.getString(context.getContentResolver(), key);
            return raw != null ? Integer.parseInt(raw.trim()) : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Callers invoke this after the command or mirror attempt whatever its result, so the bus
     * holds the requested value even when the car rejected it.
     */
    public static void saveCache(Context context, String key, Object value) {
        CarSettingsBus.register(context);
        CarSettingsBus.instance.set(key, value);
    }

    /**
     * A failure such as a SecurityException, when the app may not write global settings, is logged
     * and reported as false instead of thrown.
     */
    public static boolean writeSettingInt(Context context, String key, int value) {
        try {
            Settings.Global.putInt(context.getContentResolver(), key, value);
            return true;
        } catch (Throwable t) {
            LogUtil.logThrowable(t, LogUtil.concat("写镜像失败 ", key, ": "), "XpAc");
            return false;
        }
    }

    /**
     * Builds a fresh snapshot on each call. Values that are absent read as 0 or false, except the
     * temperatures, which default to 26.
     */
    public static AirControl readState(Context context) {
        AirControl s = new AirControl();
        s.driverTemp = 26;
        s.passengerTemp = 26;
        s.windLevel = -1;
        s.acSwitch = readSettingInt(context, "strCarAirSwitch") == 1;
        s.windLevel = readSettingInt(context, "strCarAirWind");
        s.acStatus = readSettingInt(context, "strCarAirStatus");
        s.innerMode = readSettingInt(context, "strCarAirInner");
        s.frontDefrost = readSettingInt(context, "strCarFrontDefrost") == 1;
        readSettingInt(context, "strCarRearDefrost");
        int v1409 = readSettingInt(context, "strCar1409");
        // The stored value is doubled degrees: 44 gives 22, and 0 or a negative value gives 26.
        s.driverTemp = v1409 > 0 ? v1409 / 2 : 26;
        // Calling this first may latch the cache from the same strCar1410 value that is read just
        // below.
        s.acRunning = initTempCache(context);
        int v1410 = readSettingInt(context, "strCar1410");
        // A live passenger value also refreshes cachedTemp. Without one, a dual-zone car reuses
        // the cache and a single-zone car copies the driver, so with strCar1410 at 0 and no latch,
        // passenger equals driver.
        if (v1410 > 0) {
            s.passengerTemp = v1410 / 2;
            cachedTemp = s.passengerTemp;
        } else {
            s.passengerTemp = s.acRunning ? cachedTemp : s.driverTemp;
        }
        return s;
    }

    public static boolean setFrontDefrost(Context context, boolean on) {
        try {
            boolean ok = EdgeConnection.setProperty(context, "FrontDefrost", on ? "1" : "3");
            // The mirror stores 1 or 0, not the property values used by the command.
            if (!ok) ok = writeSettingInt(context, "strCarFrontDefrost", on ? 1 : 0);
            saveCache(context, "ac_front_defrost", on);
            return ok;
        } catch (Throwable t) {
            LogUtil.logThrowable(t, new StringBuilder("写 strCarFrontDefrost 失败: "), "XpAc");
            return false;
        }
    }

    public static boolean setInnerMode(Context context, int innerMode) {
        // Clamps to 0..2. Mode 1 sends "2" and mode 0 sends "1". Mode 2 skips the property call
        // and counts as success, so the mirror is not written, but the bus still records 2.
        int m = innerMode < 0 ? 0 : (innerMode > 2 ? 2 : innerMode);
        try {

            boolean ok = (m > 1) || EdgeConnection.setProperty(context, "CarAirInner", m == 1 ? "2" : "1");
            if (!ok) ok = writeSettingInt(context, "strCarAirInner", m);
            saveCache(context, "ac_inner", m);
            return ok;
        } catch (Throwable t) {
            LogUtil.logThrowable(t, new StringBuilder("写 strCarAirInner 失败: "), "XpAc");
            return false;
        }
    }

    /**
     * Fan level 0..7 (the dialog's eight buttons). Like setMode the command goes first; when it is
     * not delivered the mirror strCarAirWind is written. The bus records the level either way.
     */
    public static boolean setWindLevel(Context context, int level) {
        // Clamps so that 9 becomes 7 and -3 becomes 0. If building the JSON throws, adbCmd stays
        // null and is still passed to send, and a false result takes the mirror path.
        int w = level < 0 ? 0 : (level > 7 ? 7 : level);
        String adbCmd = null;
        try {
            JSONObject data = new JSONObject();
            data.put("service", "AIR_CONTROL");
            data.put("operation", "SET");
            data.put("fan_speed", String.valueOf(w));
            adbCmd = ApiClient.buildCommand("airControl", data);
        } catch (Throwable ignored) {
        }
        boolean ok = ApiClient.send(context, adbCmd);
        if (!ok) ok = writeSettingInt(context, "strCarAirWind", w);
        saveCache(context, "ac_fan", w);
        Log.i("XpAc", "setWindLevel " + w + " ok=" + ok);
        return ok;
    }

    /**
     * Dual zone once a passenger temperature has been seen (strCar1410 non-zero, see
     * initTempCache); otherwise the dialog offers a single temperature row.
     */
    public static boolean isDualZone(Context context) {
        return initTempCache(context);
    }

    /** Sets driver and passenger to the same value; true only if both writes succeed. */
    public static boolean setBothTemps(Context context, int temp) {
        boolean driver = applyDriverTemp(context, temp);
        boolean passenger = setPassengerTemp(context, temp);
        return driver && passenger;
    }

    public static boolean setMode(Context context, int index) {
        // Wraps any integer into 0..3, negatives included: -1 gives ((-1)+4)%4 = 3, and 5 gives 1.
        int m = ((index % 4) + 4) % 4;
        String modeName = modeNames[m];
        String adbCmd = null;
        try {
            JSONObject data = new JSONObject();
            data.put("service", "AIR_CONTROL");
            data.put("operation", "SET");
            data.put("mode", modeName);
            adbCmd = ApiClient.buildCommand("airControl", data);
        } catch (Throwable ignored) {
        }
        // There is no mirror fallback here, and the bus stores the index even when send returns
        // false.
        boolean ok = ApiClient.send(context, adbCmd);
        saveCache(context, "ac_mode", m);
        Log.i("XpAc", "setMode " + m + "(" + modeName + ") ok=" + ok);
        return ok;
    }

    /**
     * Tries three steps in turn: the command, then the AirSwitch property ("2" on, "1" off), then
     * the mirror (1 or 0). Only this setter updates the bus solely on success.
     */
    public static boolean setPower(Context context, boolean on) {
        String adbCmd = null;
        try {
            JSONObject data = new JSONObject();
            data.put("service", "AIR_CONTROL");
            data.put("operation", on ? "OPEN" : "CLOSE");
            data.put("name", "空调");
            adbCmd = ApiClient.buildCommand("airControl", data);
        } catch (Throwable ignored) {
        }
        boolean ok = ApiClient.send(context, adbCmd);
        if (!ok) ok = EdgeConnection.setProperty(context, "AirSwitch", on ? "2" : "1");
        if (!ok) ok = writeSettingInt(context, "strCarAirSwitch", on ? 1 : 0);
        if (ok) {
            CarSettingsBus.register(context);
            CarSettingsBus.instance.set("ac_on", on);
        }
        Log.i("XpAc", (on ? "on()" : "off()") + " ok=" + ok);
        return ok;
    }

    /**
     * For a single-zone car only the driver is written. For a dual-zone car the state is reread
     * after the driver write, and the passenger is also set when its value differs from the
     * clamped target, so 35 is compared as 32.
     */
    public static void setDriverTemp(Context context, int temp) {
        if (!initTempCache(context)) {
            applyDriverTemp(context, temp);
            return;
        }
        applyDriverTemp(context, temp);
        AirControl s = AirControl.readState(context);
        int target = Math.max(16, Math.min(32, temp));
        if (s.passengerTemp != target) setPassengerTemp(context, temp);
    }

    /**
     * Clamps to 16..32 and sends doubled degrees, so 40 becomes 32 and is sent as "64". The bus
     * gets the undoubled degrees.
     */
    public static boolean applyDriverTemp(Context context, int temp) {
        try {
            int t = Math.max(16, Math.min(32, temp));
            boolean ok = EdgeConnection.setProperty(context, "MainTemp", String.valueOf(t * 2));
            if (!ok) ok = writeSettingInt(context, "strCar1409", t * 2);
            saveCache(context, "ac_temp", t);
            Log.i("XpAc", "setTempDriver " + t + " ok=" + ok);
            return ok;
        } catch (Throwable th) {
            LogUtil.logThrowable(th, new StringBuilder("写 strCar1409 失败: "), "XpAc");
            return false;
        }
    }

    /**
     * Latches tempInited and updates cachedTemp even when both the command and the mirror fail.
     * After the first call isDualZone therefore returns true.
     */
    public static boolean setPassengerTemp(Context context, int temp) {
        try {
            int t = Math.max(16, Math.min(32, temp));
            boolean ok = ApiClient.send(context, ApiClient.buildTempCommand(t, "副驾"));
            if (!ok) ok = writeSettingInt(context, "strCar1410", t * 2);
            tempInited = true;
            cachedTemp = t;
            Log.i("XpAc", "setTempPassenger " + t + " ok=" + ok);
            return ok;
        } catch (Throwable th) {
            LogUtil.logThrowable(th, new StringBuilder("写 strCar1410 失败: "), "XpAc");
            return false;
        }
    }
}
