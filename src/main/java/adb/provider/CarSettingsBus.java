/*
 * Keeps an in-memory map of named car settings under one lock and, when a value really changes,
 * logs it and posts one shared dispatch task to the main thread. The scheduled flag stops any
 * further post while it is set. The static register step observes two Settings.Global keys and
 * publishes their current values through publishSetting, which stores each as a boolean under the
 * name lock or ambient_on. Callbacks are held through weak references, and readers use getValue or
 * getBoolean.
 */
package adb.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import app.adbwifi.DockSettingsObserver;
import app.split.TaskRunnable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 车辆设置数据总线：键值保存在内存镜像里，值变化时在主线程派发一次回调任务。
 */
public final class CarSettingsBus {

    /**
     * The three key arrays use the same four suffixes in the same order, so one index picks the
     * same suffix in heat, vent and massage.
     */
    public static final String[] seatHeatKeys = {"seat_fl_heat", "seat_fr_heat", "seat_rl_heat", "seat_rr_heat"};
    public static final String[] seatVentKeys = {"seat_fl_vent", "seat_fr_vent", "seat_rl_vent", "seat_rr_vent"};
    public static final String[] seatMassageKeys = {"seat_fl_massage", "seat_fr_massage", "seat_rl_massage", "seat_rr_massage"};

    public final Object listenerLock = new Object();
    public final HashMap values = new HashMap();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final ArrayList callbacks = new ArrayList();
    /**
     * One shared instance, so the removeCallbacks in set can find and drop a pending post of it.
     */
    public final TaskRunnable dispatchTask = new TaskRunnable(this, 7);

    /**
     * Set to true in set and never cleared in this class; while true, later changes update the map
     * without posting.
     */
    public boolean scheduled;

    /**
     * Its non-null value makes later register calls return early and is what publishSetting needs
     * before it can read anything.
     */
    public static Context appContext;
    public static final CarSettingsBus instance = new CarSettingsBus();
    public static final Object applicationLock = new Object();

    /**
     * 监听 Settings.Global 的 strCarVehicleLock / strCar1800，变化时把当前值发布为 "lock" / "ambient_on"。
     * 注册时立刻读一次当前值；只有第一次调用生效。
     */
    public static void register(Context context) {
        if (context == null) {
            return;
        }
        Context appCtx = context.getApplicationContext();
        if (appCtx == null) {
            return;
        }
        synchronized (applicationLock) {
            if (appContext != null) {
                return;
            }
            // Stored before the observers are added because publishSetting, called just below,
            // does nothing while appContext is null.
            appContext = appCtx;
            try {
                DockSettingsObserver observer = new DockSettingsObserver(new Handler(Looper.getMainLooper()), 4);
                appCtx.getContentResolver().registerContentObserver(Settings.Global.getUriFor("strCarVehicleLock"), false, observer);
                appCtx.getContentResolver().registerContentObserver(Settings.Global.getUriFor("strCar1800"), false, observer);
                publishSetting("strCarVehicleLock");
                publishSetting("strCar1800");
                Log.i("XpUiBus", "回读观察已注册: strCarVehicleLock, strCar1800");
            } catch (Throwable ex) {
                Log.w("XpUiBus", "回读观察注册失败: " + ex);
            }
        }
    }

    public static void publishSetting(String key) {
        Context ctx = appContext;
        if (ctx == null) {
            return;
        }
        if ("strCarVehicleLock".equals(key)) {
            instance.set("lock", readBoolSetting(ctx, key));
        } else if ("strCar1800".equals(key)) {
            instance.set("ambient_on", readBoolSetting(ctx, key));
        }
    }

    public static boolean readBoolSetting(Context ctx, String key) {
        try {
            // Only the exact string "1" gives true; a missing setting or text such as "true" gives
            // false. If the string read throws, the int read with default 0 is tried, and a second
            // failure also gives false.
            return "1".equals(Settings.Global.getString(ctx.getContentResolver(), key));
        } catch (Throwable ex1) {
            try {
                return Settings.Global.getInt(ctx.getContentResolver(), key, 0) == 1;
            } catch (Throwable ex2) {
                return false;
            }
        }
    }

    /** 注册一个回调（弱引用持有，重复注册忽略） */
    public final void addCallback(Runnable cb) {
        if (cb == null) {
            return;
        }
        // Duplicates are matched by identity; collected references are not pruned here, only in
        // removeCallback.
        synchronized (listenerLock) {
            for (Object ref : callbacks) {
                if (((WeakReference) ref).get() == cb) {
                    return;
                }
            }
            // Only a weak reference is kept, so a callback that nothing else holds can be
            // collected and stop being listed.
            callbacks.add(new WeakReference(cb));
        }
    }

    public final Object getValue(String name) {
        if (name == null) {
            return null;
        }
        synchronized (listenerLock) {
            return values.get(name);
        }
    }

    public final boolean getBoolean(String name, boolean def) {
        Object value = getValue(name);
        // A missing entry, a null or any non-Boolean value returns def; a stored String "true"
        // still gives def.
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : def;
    }

    /** 注销（精确匹配，已 GC 的弱引用一并清） */
    public final void removeCallback(Runnable cb) {
        if (cb == null) {
            return;
        }
        synchronized (listenerLock) {
            // Walking backwards keeps the remaining indices valid while removing, and each pass
            // also drops every collected reference.
            for (int i = callbacks.size() - 1; i >= 0; --i) {
                Runnable stored = (Runnable) ((WeakReference) callbacks.get(i)).get();
                if (stored == null || stored == cb) {
                    callbacks.remove(i);
                }
            }
        }
    }

    public final void set(String name, Object value) {
        if (name == null) {
            return;
        }
        synchronized (listenerLock) {
            Object current = values.get(name);
            boolean equal = current == value;
            if (!equal && current != null && value != null) {
                // Arrays compare by content, so a new Object[] with equal elements is no change;
                // two nulls match by reference, while null against a value counts as a change.
                if (current instanceof Object[] && value instanceof Object[]) {
                    equal = Arrays.deepEquals((Object[]) current, (Object[]) value);
                } else {
                    equal = current.equals(value);
                }
            }
            if (equal) {
                return;
            }
            values.put(name, value);
        }
        Log.i("XpUiBus", name + " = " + value);
        synchronized (listenerLock) {
            if (scheduled) {
                return;
            }
            scheduled = true;
        }
        // Removing before posting keeps at most one copy of dispatchTask waiting in the main
        // queue.
        this.mainHandler.removeCallbacks(dispatchTask);
        this.mainHandler.post(dispatchTask);
    }
}
