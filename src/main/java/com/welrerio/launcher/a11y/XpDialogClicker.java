package com.welrerio.launcher.a11y;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Toast;

import adb.AdbClient;
import app.adbwifi.AdbWifiBootstrap;

import java.util.ArrayList;
import java.util.List;

/**
 * 桌面的通用无障碍服务：记下前台应用和窗口变化（返回键验收、自动化、分屏、搜歌填词都读它），
 * 按各屏列出窗口里的应用，替用户点掉本机 ADB 的 USB 调试授权弹窗（窗口上是本机公钥的指纹时「一律允许」+「允许」），
 * 并提供回主页、系统分屏开关这些全局动作。
 */
public final class XpDialogClicker extends AccessibilityService {
    private static final String TAG = "XpInstall";
    private static final String[] ALWAYS_TEXTS = {"一律允许", "始终允许", "Always allow"};
    private static final String[] ALLOW_TEXTS = {"允许", "确定", "Allow", "OK"};

    public static volatile XpDialogClicker instance;
    public static volatile String currentActivity = "";
    public static volatile String foregroundPackage = "";
    public static volatile String lastWindowPackage = "";
    public static volatile long lastWindowChangeTime;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /** USB 授权弹窗检查：已排队、还要查几轮、连续几轮没见到弹窗。 */
    public volatile boolean scanPending;
    public int pendingChecks;
    public int missRounds;
    public final Runnable recheckRunnable = this::scanUsbDialog;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        Log.i(TAG, "XpDialogClicker connected");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        String pkg = event.getPackageName() == null ? "" : event.getPackageName().toString();
        String cls = event.getClassName() == null ? "" : event.getClassName().toString();
        lastWindowPackage = pkg;
        lastWindowChangeTime = android.os.SystemClock.uptimeMillis();  // BackPressTask compares it with the uptime of the press
        // 只有 Activity 才算前台页面（弹窗、浮层不改 currentActivity）
        if (cls.contains("Activity")) {
            foregroundPackage = pkg;
            currentActivity = pkg + "/" + cls;
        }
        if ("com.android.systemui".equals(pkg) && cls.contains("UsbDebugging")) rescan();
    }

    /** 排一次 USB 授权弹窗检查（最多 3 轮，每轮 200ms）。 */
    public static void rescan() {
        XpDialogClicker s = instance;
        if (s == null || s.scanPending) return;
        s.scanPending = true;
        s.pendingChecks = 3;
        s.missRounds = 0;
        s.handler.post(s.recheckRunnable);
    }

    private void scanUsbDialog() {
        scanPending = false;
        int handled;
        try {
            handled = handleUsbDialog(getRootInActiveWindow());
        } catch (Throwable t) {
            Log.e(TAG, "usb 处理异常: " + t);
            handled = 0;
        }
        if (handled > 0) {
            onUsbDialogHandled();
            finishUsbCheck();
        } else if (++missRounds >= 3 || --pendingChecks <= 0) {
            finishUsbCheck();
        } else {
            handler.postDelayed(recheckRunnable, 200L);
        }
    }

    /** 勾上「一律允许」再点「允许」；返回点了几下（0 = 这屏没有本机公钥的授权弹窗）。 */
    public int handleUsbDialog(AccessibilityNodeInfo root) {
        if (root == null || !AdbClient.showsOwnKey(this, root)) return 0;
        int clicks = 0;
        for (String t : ALWAYS_TEXTS) {
            for (AccessibilityNodeInfo n : root.findAccessibilityNodeInfosByText(t)) {
                if (n.isCheckable() && !n.isChecked() && n.performAction(AccessibilityNodeInfo.ACTION_CLICK)) clicks++;
            }
        }
        for (String t : ALLOW_TEXTS) {
            for (AccessibilityNodeInfo n : root.findAccessibilityNodeInfosByText(t)) {
                CharSequence text = n.getText();
                if (text == null || !text.toString().trim().equalsIgnoreCase(t) || !n.isClickable()) continue;
                if (n.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return clicks + 1;
            }
        }
        return 0;
    }

    public void onUsbDialogHandled() {
        Log.i(TAG, "USB 调试授权已自动允许");
        missRounds = 0;
    }

    public void finishUsbCheck() {
        handler.removeCallbacks(recheckRunnable);
        pendingChecks = 0;
        scanPending = false;
    }

    public static boolean performHome() {
        XpDialogClicker s = instance;
        return s != null && s.performGlobalAction(GLOBAL_ACTION_HOME);
    }

    /** 系统分屏开关（分屏中再按一次就退出）。 */
    public static boolean toggleSystemSplit() {
        XpDialogClicker s = instance;
        return s != null && s.performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
    }

    /** displayId 那块屏上各窗口的应用包名（去重，按窗口层次）。 */
    public static ArrayList<String> packagesOnDisplay(int displayId) {
        ArrayList<String> out = new ArrayList<>();
        XpDialogClicker s = instance;
        if (s == null) return out;
        try {
            SparseArray<List<AccessibilityWindowInfo>> all = s.getWindowsOnAllDisplays();
            List<AccessibilityWindowInfo> windows = all.get(displayId);
            for (int i = 0; windows != null && i < windows.size(); i++) {
                AccessibilityNodeInfo root = windows.get(i).getRoot();
                if (root == null || root.getPackageName() == null) continue;
                String pkg = root.getPackageName().toString();
                if (!out.contains(pkg)) out.add(pkg);
            }
        } catch (Throwable t) {
            Log.w(TAG, "packagesOnDisplay " + displayId + ": " + t);
        }
        return out;
    }

    /** 一行状态，供 CAR_CONTROL what=split 等日志用。 */
    public static String getStatus() {
        if (instance == null) return "a11y=off";
        return "a11y=on fg=" + foregroundPackage + " act=" + currentActivity + " last=" + lastWindowPackage
                + " d0=" + packagesOnDisplay(0) + " d1=" + packagesOnDisplay(1);
    }

    /** 桌面徽标的动作；mode 0 = 开本机无线 ADB（走原车工程页，需要本服务去点开关）。 */
    public static void trigger(Activity activity, int mode) {
        if (instance == null) {
            Toast.makeText(activity, "先在无障碍里开启桌面服务，才能自动点开工程页", Toast.LENGTH_LONG).show();
            try {
                activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            } catch (Throwable ignored) {
            }
            return;
        }
        if (mode == 0) {
            Toast.makeText(activity, "正在打开原车工程页，开无线 ADB…", Toast.LENGTH_SHORT).show();
            AdbWifiBootstrap.requestAutoGrant(activity, false);
        }
    }

    @Override
    public void onInterrupt() {
        Log.i(TAG, "XpDialogClicker interrupt");
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
