/*
 * Manages floating back keys on displays 0 and 1 and the press logic behind them. attachOverlays
 * adds one ImageView overlay per enabled, valid display through that display's WindowManager and
 * records view, manager and params in three maps keyed by display id. It schedules 5-second
 * retries while a display or the overlay permission is missing. Each key's DragTouchListener calls
 * handleBackPress, which debounces and rate-limits presses before starting a DisplayTask thread.
 * Other helpers read foreground components from Settings.Global, finish this app's activities
 * through reflection and post messages to the main thread; within this file, map changes are made
 * under the class lock.
 */
package app.ixrivia;

import app.adbwifi.DisplayTask;
import app.diag.DiagTask;
import app.floatwindow.FloatWindowUtils;
import app.launcher.LogUtil;
import app.split.WindowActionTask;
import app.toast.DeferredAction;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrerio.launcher.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 返回键：在主屏（0）和副屏（1）各挂一个半透明悬浮键。
 *
 * 用 TYPE_APPLICATION_OVERLAY 直接按 displayId 挂到目标屏的 WindowManager。
 *
 * 防连点：同一键 700ms 去抖。6 秒内连点 3 次则冷却 8 秒，只记日志不弹窗。
 */
public abstract class IxriViaManager {
    /**
     * Set by attachOverlays; handleBackPress does nothing until it is set.
     */
    public static Context appContext;
    /**
     * Counts retry posts since the last reset; scheduleRetry stops at 120, which at 5 s each is
     * about ten minutes.
     */
    public static int retryCount;
    /**
     * While true, scheduleRetry posts nothing more, so at most one retry from here is pending.
     */
    public static boolean retryScheduled;

    private static long lastPressTimePlaceholder;

    public static final int[] DISPLAY_IDS = {0, 1};
    public static final HashMap<Integer, View> overlayViews = new HashMap<>();
    public static final HashMap<Integer, WindowManager> overlayManagers = new HashMap<>();
    public static final HashMap<Integer, WindowManager.LayoutParams> overlayParams = new HashMap<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Debounce and rate-limit state for handleBackPress, all in SystemClock.uptimeMillis time.
     */
    public static long lastPressTime;
    public static long windowStart;
    public static int pressCount;
    public static TextView hintView;
    public static WindowManager windowManager;

    /** 下一次允许点返回的时刻（ms），0=无冷却。连点 3 次触发，持续 8s */
    public static long cooldownUntil;

    /**
     * 副屏前台应用的名称；取不到名称时返回包名，前台是本应用或为空时返回 null。
     */
    public static String getSecondaryForegroundLabel(Context context) {
        String pkg = getSecondaryResume(context);
        String result = null;
        if (pkg != null) {
            // Trace: "com.foo/.Main" becomes "com.foo", then its label, or "com.foo" if the lookup
            // fails or the label is empty; a leading slash leaves an empty string and so null.
            int slash = pkg.indexOf('/');
            if (slash >= 0) {
                pkg = pkg.substring(0, slash);
            }
            if (pkg.length() != 0 && !pkg.equals(context.getPackageName())) {
                try {
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
                    CharSequence label = context.getPackageManager().getApplicationLabel(info);
                    if (label != null && label.length() != 0) {
                        return label.toString();
                    }
                } catch (Throwable ignore) {
                }
                result = pkg;
            }
        }
        return result;
    }

    /**
     * 通过反射取本进程的 Activity，关掉指定屏上类名匹配的那个。
     */
    public static boolean finishOwnActivity(int displayId, String className) {
        Object thread;
        try {
            // Reflection reaches ActivityThread's private activity map; any failure along the way
            // logs and returns false instead of throwing.
            thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
            if (thread == null) {
                return false;
            }
        } catch (Throwable t) {
            LogUtil.logThrowable("拿不到 ActivityThread: ", t, "XpIxriVia");
            return false;
        }
        Map<?, ?> activities;
        try {
            Field field = thread.getClass().getDeclaredField("mActivities");
            field.setAccessible(true);
            Object value = field.get(thread);
            if (!(value instanceof Map)) {
                return false;
            }
            activities = (Map<?, ?>) value;
        } catch (Throwable t) {
            LogUtil.logThrowable("拿不到 mActivities: ", t, "XpIxriVia");
            return false;
        }
        // Only the first live activity whose class name is exactly equal and which sits on the
        // requested display is finished; records without a readable activity field are skipped.
        for (Object record : activities.values()) {
            if (record == null) {
                continue;
            }
            Activity activity;
            try {
                Field field = record.getClass().getDeclaredField("activity");
                field.setAccessible(true);
                Object value = field.get(record);
                if (value instanceof Activity) {
                    activity = (Activity) value;
                } else {
                    activity = null;
                }
            } catch (Throwable t) {
                activity = null;
            }
            if (activity != null && !activity.isFinishing() && activity.getClass().getName().equals(className)) {
                // An activity whose display cannot be read is treated as being on display 0.
                int activityDisplay;
                try {
                    Display display = activity.getDisplay();
                    if (display != null) {
                        activityDisplay = display.getDisplayId();
                    } else {
                        activityDisplay = 0;
                    }
                } catch (Throwable t) {
                    activityDisplay = 0;
                }
                if (activityDisplay != displayId) {
                    continue;
                }
                activity.finish();
                Log.i("XpIxriVia", "已 finish 我们自己的页面 " + className + " display=" + displayId);
                return true;
            }
        }
        return false;
    }

    /** 只对副屏（1）起后台守护线程 */
    public static void startGuard(Context c, int target) {
        // Any other target, including 0, does nothing.
        if (c != null && target == 1) {
            new Thread(new DisplayTask(c, target, 7), "xp-float-guard").start();
        }
    }

    /**
     * 焦点窗口属于别的应用、但它既不是该屏顶部的页面也不是该屏的焦点包时，返回这个包名（即被它的悬浮窗挡住）。
     */
    public static String findOtherForegroundPackage(Context context, int displayId) {
        String result = null;
        try {
            // Returns a package only when the focused window belongs to another app that is
            // neither the top of this display nor the focused package, e.g. focused
            // "com.x/.Bubble", top "com.y/.Main" and focused package "com.y" give "com.x";
            // exceptions give null.
            String focused = FloatWindowUtils.getSongPackageOrNull();
            if (focused != null) {
                String focusedPkg = packageOf(focused);
                if (focusedPkg.length() != 0 && !focusedPkg.equals(context.getPackageName())) {
                    String top = FloatWindowUtils.getPackageOnDisplay(context, displayId);
                    if (top == null || !packageOf(top).equals(focusedPkg)) {
                        String displayPkg = FloatWindowUtils.getFocusedPackage();
                        if (displayPkg != null && displayPkg.equals(focusedPkg)) {
                            return null;
                        }
                        result = focusedPkg;
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        return result;
    }

    /**
     * Holding the class lock keeps removal from interleaving with the locked puts in
     * attachOverlays.
     */
    public static synchronized void removeAllOverlays() {
        for (int id : DISPLAY_IDS) {
            removeOverlay(id);
        }
    }

    public static void removeOverlay(int displayId) {
        // Entries leave all three maps before the view is detached, so a failed removeView still
        // leaves the display free to be attached again.
        View view = overlayViews.remove(displayId);
        ViewManager manager = overlayManagers.remove(displayId);
        overlayParams.remove(displayId);
        if (view != null && manager != null) {
            try {
                manager.removeView(view);
                Log.i("XpIxriVia", "悬浮键已移除 displayId=" + displayId);
            } catch (Throwable ignore) {
            }
        }
    }

    public static int dpToPx(Context context, int dp) {
        float value = dp;
        try {
            // Falls back to the unscaled dp value if resources cannot be read; e.g. 24 dp at
            // density 2.625 is round(63.0) = 63 px.
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        } catch (Throwable t) {
            return dp;
        }
    }

    /**
     * 点了返回键：去抖、连点冷却后交给后台线程处理。
     */
    public static void handleBackPress(int visibleTarget) {
        Context c = appContext;
        if (c == null)
            return;
        // Trace with presses at T, T+800 and T+1600: each passes the 700 ms debounce, the window
        // opens at T with count 1, and the count reaches 3 at T+1600, which sets cooldownUntil to
        // T+9600.
        long now = SystemClock.uptimeMillis();
        if (now < cooldownUntil) {
            Log.i("XpIxriVia", "返回键冷却中，忽略这次点击");
            return;
        }
        // A dropped press does not update lastPressTime, so the debounce counts from the last
        // accepted press.
        if (now - lastPressTime < 700)
            return;
        lastPressTime = now;
        if (now - windowStart > 6000) {
            windowStart = now;
            pressCount = 0;
        }
        // The press that triggers the cooldown is still dispatched below; only later presses are
        // blocked.
        if (++pressCount >= 3) {
            pressCount = 0;
            cooldownUntil = now + 8000;
            Log.w("XpIxriVia", "6 秒内已连点 3 次返回，冷却 8 秒（再点会把这块屏退空）");
        }
        final Context a = c;
        final int t = visibleTarget;
        // The work runs on a new thread so the caller returns at once.
        new Thread(new DisplayTask(a, t, 5), "xp-float-back").start();
    }

    /**
     * 是否显示该屏的返回键（用户可在设置里关）。默认两块屏都显示。
     */
    public static boolean isEnabled(Context c, int displayId) {
        // Per-display switch under show_0 and show_1, separate from the master enabled key used by
        // attachOverlays and setEnabled.
        return getPrefs(c).getBoolean("show_" + displayId, true);
    }

    /** 悬浮键透明度百分比 25~100，默认 60 */
    public static int getOpacityPercent(Context c) {
        // Out-of-range stored values are clamped, e.g. 10 becomes 25, which attachOverlays turns
        // into alpha 0.25.
        return Math.max(25, Math.min(100, getPrefs(c).getInt("opacity", 60)));
    }

    /** 副屏当前 resume 的组件 */
    public static String getSecondaryResume(Context context) {
        String result = null;
        try {
            // Blank or whitespace-only values and any exception give null.
            String value = Settings.Global.getString(context.getContentResolver(), "display_1_resume");
            if (value == null) {
                return null;
            }
            String trimmed = value.trim();
            if (trimmed.length() != 0) {
                result = trimmed;
            }
        } catch (Throwable ignore) {
        }
        return result;
    }

    /** 组件名 "包名/类名" 取包名部分 */
    public static String packageOf(String component) {
        if (component == null) {
            return "";
        }
        int slash = component.indexOf('/');
        // Unlike getSecondaryForegroundLabel, a slash at index 0 returns the whole string; null
        // input gives an empty string so callers can compare without a null check.
        return slash > 0 ? component.substring(0, slash) : component;
    }

    public static SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences("xp_ixrivia", Context.MODE_PRIVATE);
    }

    public static void scheduleRetry(Context c) {
        if (!retryScheduled && retryCount < 120) {
            retryCount++;
            retryScheduled = true;
            // The retry is a DiagTask posted to the main handler after 5 s.
            mainHandler.postDelayed(new DiagTask(c, 2), 5000);
        }
    }

    public static void setEnabled(Context c, boolean enabled) {
        getPrefs(c).edit().putBoolean("enabled", enabled).apply();
        if (enabled) {
            // Resetting the count allows a fresh series of 120 retries and lets the first-attempt
            // toasts in attachOverlays show again.
            retryCount = 0;
            attachOverlays(c);
        } else {
            retryCount = 0;
            removeAllOverlays();
        }
    }

    /** 添加全部已启用、尚未挂上的悬浮键；有屏没挂上时稍后重试 */
    public static void attachOverlays(Context c) {
        if (c == null)
            return;
        // Uses the application context when there is one, otherwise c itself.
        Context ac = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        appContext = ac;
        SharedPreferences sp = getPrefs(ac);
        // The master switch defaults to on; when it is off, every key is removed and no retry is
        // scheduled.
        if (!sp.getBoolean("enabled", true)) {
            removeAllOverlays();
            return;
        }
        boolean canDraw;
        try {
            canDraw = Settings.canDrawOverlays(ac);
        } catch (Throwable t) {
            canDraw = false;
        }
        // The toast shows only when retryCount is 0, so repeated attempts in the same series stay
        // silent.
        if (!canDraw) {
            if (retryCount == 0)
                showToast(ac, "需要悬浮窗权限，请先授权");
            scheduleRetry(ac);
            return;
        }
        boolean anyNeedsRetry = false;
        for (int id : DISPLAY_IDS) {
            if (!isEnabled(ac, id)) {
                // 被设置里关了：移掉该屏的键（若挂着）
                synchronized (IxriViaManager.class) {
                    removeOverlay(id);
                }
                continue;
            }
            // Attached keys are left as they are, so changed size or opacity settings take effect
            // only after the key is removed and added again.
            if (overlayViews.containsKey(id))
                continue; // 已挂着
            Display d = null;
            try {
                DisplayManager dm = (DisplayManager) ac.getSystemService(Context.DISPLAY_SERVICE);
                if (dm != null)
                    d = dm.getDisplay(id);
            } catch (Throwable ignore) {
            }
            // A missing or invalid display marks the pass for retry instead of failing it.
            if (d == null || !d.isValid()) {
                anyNeedsRetry = true;
                continue; // 屏暂未就绪，需要重试
            }
            Context dc;
            WindowManager wm;
            float density;
            int screenW;
            int screenH;
            try {
                // The display context supplies that screen's WindowManager and metrics, so the
                // overlay is placed on display id.
                dc = ac.createDisplayContext(d);
                wm = (WindowManager) dc.getSystemService(Context.WINDOW_SERVICE);
                if (wm == null) {
                    anyNeedsRetry = true;
                    continue;
                }
                density = dc.getResources().getDisplayMetrics().density;
                screenW = dc.getResources().getDisplayMetrics().widthPixels;
                screenH = dc.getResources().getDisplayMetrics().heightPixels;
            } catch (Throwable t) {
                Log.w("XpIxriVia", "取屏窗口失败 displayId=" + id + ": " + t);
                anyNeedsRetry = true;
                continue;
            }
            final ImageView iv = new ImageView(dc);
            iv.setImageResource(R.drawable.xp_back_logo);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setAlpha(getOpacityPercent(ac) / 100f);
            // 尺寸(dp) 裁到 48~128，默认 80
            int sizePx = Math.round(density * Math.max(48, Math.min(128, sp.getInt("size_dp", 80))));
            // With the size clamp above, a stored 200 dp becomes 128, which is 256 px at density
            // 2.0. The window is not focusable and not touch-modal, so it takes only touches that
            // land on itself.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    sizePx, sizePx,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            // Top-left gravity makes lp.x and lp.y pixel offsets from the top-left corner, the
            // same values DragTouchListener clamps and saves.
            lp.gravity =
                    (Gravity.START | Gravity.TOP);
            int defaultMargin = Math.round(20 * density);
            // Saved positions are per display and in pixels; without one the key sits 20 dp in
            // from both edges, e.g. 40 px at density 2.0.
            int sx = sp.getInt("x_" + id, defaultMargin);
            int sy = sp.getInt("y_" + id, defaultMargin);
            lp.x = sx;
            lp.y = sy;
            iv.setOnTouchListener(new DragTouchListener(ac, id, wm, lp, screenW, screenH, density));
            try {
                // If adding fails, nothing is recorded in the maps, so a later pass tries this
                // display again.
                wm.addView(iv, lp);
            } catch (Throwable t) {
                Log.w("XpIxriVia", "悬浮键挂载失败(" + id + "): " + t);
                if (retryCount == 0)
                    showToast(ac, "悬浮键添加失败: " + t);
                anyNeedsRetry = true;
                continue;
            }
            // The maps are filled only after addView succeeds.
            synchronized (IxriViaManager.class) {
                overlayViews.put(id, iv);
                overlayManagers.put(id, wm);
                overlayParams.put(id, lp);
            }
            Log.i("XpIxriVia", "悬浮键已挂 displayId=" + id + " size=" + sizePx);
        }
        // A fully successful pass resets retryCount; otherwise another retry is posted if the
        // limit allows.
        if (anyNeedsRetry)
            scheduleRetry(ac);
        else retryCount = 0;
    }

    public static void showToast(Context context, String message) {
        if (context != null && message != null) {
            try {
                // Exceptions from posting are swallowed here, unlike in showMessage.
                mainHandler.post(new WindowActionTask(context, message, 9));
            } catch (Throwable ignore) {
            }
        }
    }

    public static void showMessage(Context context, String message, int kind) {
        if (context != null && message != null) {
            mainHandler.post(new WindowActionTask(context, message, kind));
        }
    }

    /** 在指定屏幕中央弹 2.6 秒提示条；屏幕不可用时退回普通 Toast */
    public static void showMessageOnDisplay(Context context, String message, int displayId) {
        if (context != null && message != null) {
            // The DeferredAction runs on the main thread through mainHandler.
            mainHandler.post(new DeferredAction(context, message, displayId));
        }
    }

    /** 主屏当前 resume 的组件 */
    public static String getMainResume(Context context) {
        String result = null;
        try {
            // Works like getSecondaryResume but reads display_0_resume.
            String value = Settings.Global.getString(context.getContentResolver(), "display_0_resume");
            if (value == null) {
                return null;
            }
            String trimmed = value.trim();
            if (trimmed.length() != 0) {
                result = trimmed;
            }
        } catch (Throwable ignore) {
        }
        return result;
    }
}
