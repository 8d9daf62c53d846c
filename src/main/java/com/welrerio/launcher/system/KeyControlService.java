/*
 * Accessibility service that turns hardware key presses into launcher actions and can inject a
 * downward swipe gesture. On connect it publishes itself in the static instance, loads
 * KeyBindings, registers SteeringBroadcastReceiver and wires a fresh EventMonitor to itself and a
 * GestureDispatcher; onDestroy and onUnbind undo the instance and monitor links. Key events either
 * feed the probe fields used for key learning or are looked up in the binding cache, with the
 * stored JSON map as fallback, and are consumed only when ThemeProvider.runAction reports success.
 */
package com.welrerio.launcher.system;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashMap;

import app.diag.ErrorLogger;
import o.EventMonitor;
import o.GestureCallback;
import o.GestureDispatcher;
import o.KeyBindings;
import o.ThemeProvider;

import org.json.JSONObject;

public class KeyControlService extends AccessibilityService {

    private static final String TAG = "CarKeyProbe";

    /**
     * Set in onServiceConnected and cleared in onDestroy and onUnbind; while it is null
     * triggerSwipe fails.
     */
    public static volatile KeyControlService instance;

    /**
     * While true, key-down events are recorded and logged but never acted on or consumed.
     */
    public static volatile boolean probeMode;

    public static volatile int lastKeyCode;
    /** 学习按键时最近一次按下的时刻（wall clock），KeySettingsActivity 的学习弹窗等它晚于弹出时刻 */
    public static volatile long lastKeyTime;

    public EventMonitor eventMonitor;
    public KeyBindings keyBindings;

    /**
     * Reads instance once into a local, so a concurrent teardown cannot null it between the check
     * and the call. True only means the gesture was handed over without throwing, not that it
     * finished.
     */
    public static boolean triggerSwipe() {
        KeyControlService s = instance;
        if (s == null) { Log.w(TAG, "无障碍服务未连接，无法注入下滑手势"); return false; }
        try { s.dispatchSwipe(0); return true; }
        catch (Throwable t) { ErrorLogger.log(t, new StringBuilder("下滑手势失败: "), TAG); return false; }
    }

    /**
     * Swipes at three quarters of the screen width from y=2 to 62% of the height over 300 ms; on a
     * 1920x720 display that is x=1440 from y=2 to y=446.4. phase goes to the callback and appears
     * in the log as the index.
     */
    public final void dispatchSwipe(int phase) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int W = dm.widthPixels, H = dm.heightPixels;
        float x = W * 0.75f;
        Path down = new Path(); down.moveTo(x, 2); down.lineTo(x, H * 0.62f);
        GestureDescription gd = new GestureDescription.Builder()
            .addStroke(new GestureDescription.StrokeDescription(down, 0, 300)).build();
        boolean disp = dispatchGesture(gd, new GestureCallback(this, phase), null);
        Log.i(TAG, "下滑手势 index=" + phase + " 下发=" + disp);
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        // Copied locally because teardown can clear the field while events are still arriving.
        EventMonitor monitor = this.eventMonitor;
        if (monitor != null && event != null) {
            try {
                monitor.handleEvent(event);
            } catch (Throwable t) {
                ErrorLogger.log(t, new StringBuilder("权限助手处理事件异常: "), TAG);
            }
        }
    }

    @Override
    public final void onDestroy() {
        EventMonitor monitor = this.eventMonitor;
        if (monitor != null) {
            // Detaches the monitor from the service before dropping it, so any monitor still held
            // elsewhere no longer points at this service.
            monitor.service = null;
        }
        this.eventMonitor = null;
        instance = null;
        super.onDestroy();
    }

    @Override public final void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        Log.i(TAG, "无障碍服务已连接, sdk=" + Build.VERSION.SDK_INT
            + ", device=" + Build.MANUFACTURER + " " + Build.MODEL);
        KeyBindings.get(this).load();
        try {
            SteeringBroadcastReceiver.register(this);
        } catch (Throwable t) {
            ErrorLogger.log(t, new StringBuilder("方控广播注册失败: "), TAG);
        }
        // The monitor starts inactive with both timestamps zeroed.
        EventMonitor monitor = new EventMonitor();
        monitor.active = false;
        monitor.startTime = 0L;
        monitor.lastTime = 0L;
        eventMonitor = monitor;
        GestureDispatcher dispatcher = new GestureDispatcher(2);
        monitor.service = this;
        monitor.dispatcher = dispatcher;
        keyBindings = new KeyBindings(this);
    }

    @Override
    public final boolean onKeyEvent(KeyEvent event) {
        if (probeMode) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                lastKeyCode = event.getKeyCode();
                lastKeyTime = System.currentTimeMillis();
                Log.i(TAG, "KEY action=" + event.getAction()
                    + " code=" + event.getKeyCode()
                    + " scanCode=" + event.getScanCode()
                    + " source=" + event.getSource()
                    + " deviceId=" + event.getDeviceId()
                    + " flags=" + event.getFlags());
            }
            // Returning false lets the key continue to the system while it is being learned.
            return false;
        }
        // Only the first key-down is handled; key-up and auto-repeat events pass through.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (event.getRepeatCount() > 0) return false;
        int keyCode = event.getKeyCode();
        KeyBindings bindings = KeyBindings.get(this);
        // Unmapped codes are cached as null, so containsKey is true on later presses and the JSON
        // is not parsed again; for example a code missing from "{}" caches null and the key passes
        // through.
        HashMap cache = (HashMap) bindings.cache;
        String action;
        if (cache.containsKey(keyCode)) {
            action = (String) cache.get(keyCode);
        } else {
            // Not cached yet: look the key up in the stored JSON map and remember the result
            try {
                // The stored map is keyed by the key code as a decimal string.
                String json = bindings.prefs.getString("map", "{}");
                JSONObject map = new JSONObject(json);
                if (map.has(String.valueOf(keyCode))) {
                    action = map.getString(String.valueOf(keyCode));
                } else {
                    action = null;
                }
            } catch (Exception e) {
                Log.w("KeyBinding", "读取映射失败", e);
                action = null;
            }
            // A parse failure is cached as null too, so a bad map is not reread on later presses
            // of that key while the cache holds the entry.
            cache.put(keyCode, action);
        }
        // "none" marks a key as deliberately unbound; the event is consumed only when runAction
        // returns true.
        return action != null && !"none".equals(action) && ThemeProvider.runAction(this, action);
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // Same teardown as onDestroy, run when the system unbinds the service.
        EventMonitor monitor = this.eventMonitor;
        if (monitor != null) {
            monitor.service = null;
        }
        this.eventMonitor = null;
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public final void onInterrupt() {}
}
