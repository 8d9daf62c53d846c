package app.adbwifi;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.diag.AdbNotifier;
import app.split.BackgroundTask2;
import app.split.TaskRunnable;

import com.welrerio.launcher.a11y.XpDialogClicker;

import java.util.List;

/**
 * 工程页开关的一轮流程，在主线程一步一步地跑：0 打开工程页 → 1 等它到前台 → 2 用无障碍点开
 * 「无线 ADB」开关 → 3 后台验收 127.0.0.1:5555（TaskRunnable 2，结果经 UiActionRunnable 0 回来）。
 */
public final class AdbWifiToggler implements Runnable {
    static final String[] SWITCH_TEXTS = {"无线ADB", "无线 ADB", "网络ADB", "网络 ADB", "ADB"};

    public final Context context;
    /** 已用掉的重来轮数。 */
    public int stepCount;
    /** 当前这一步试了几次。 */
    public int attemptIndex;
    /** 工程页到过前台（结束时要退出它）。 */
    public boolean foregroundChecked;
    public int state;

    public AdbWifiToggler(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        if (!AdbWifiBootstrap.wirelessLaunching) return;
        switch (state) {
            case 0: {
                ComponentName page = AdbWifiBootstrap.engineeringPage(context);
                if (page == null) {
                    finish("没配置原车工程页（xp_adb/eng_component），开不了无线 ADB", false, true);
                    return;
                }
                try {
                    context.startActivity(new Intent().setComponent(page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable t) {
                    finish("原车工程页打不开：" + t.getMessage(), false, true);
                    return;
                }
                AdbNotifier.notifyStatus(context, "打开原车工程页，找无线 ADB 开关");
                state = 1;
                attemptIndex = 0;
                AdbWifiBootstrap.mainHandler.postDelayed(this, 1200L);
                return;
            }
            case 1:
                if (AdbWifiBootstrap.isProtectedPackage(AdbWifiBootstrap.getResumedPackage(context))) {
                    foregroundChecked = true;
                    state = 2;
                    attemptIndex = 0;
                    AdbWifiBootstrap.mainHandler.postDelayed(this, 600L);
                } else if (++attemptIndex > 8) {
                    finish("工程页没到前台", false, false);
                } else {
                    AdbWifiBootstrap.mainHandler.postDelayed(this, 500L);
                }
                return;
            case 2: {
                AccessibilityService svc = XpDialogClicker.instance;
                AccessibilityNodeInfo root = svc == null ? null : svc.getRootInActiveWindow();
                AccessibilityNodeInfo sw = root == null ? null : findSwitch(root);
                if (sw == null) {
                    if (++attemptIndex > 5) {
                        finish(root == null ? "无障碍没连上，点不了无线 ADB 开关" : "工程页里没找到无线 ADB 开关", false, false);
                    } else {
                        AdbWifiBootstrap.mainHandler.postDelayed(this, 600L);
                    }
                    return;
                }
                boolean wasOn = sw.isChecked();
                if (!wasOn) {
                    AccessibilityNodeInfo target = sw;
                    while (target != null && !target.isClickable()) target = target.getParent();
                    (target != null ? target : sw).performAction(AccessibilityNodeInfo.ACTION_CLICK);
                }
                AdbNotifier.notifyStatus(context, wasOn ? "无线 ADB 开关已是开的，验收端口" : "点开了无线 ADB 开关，验收端口");
                state = 3;
                new Thread(new TaskRunnable(this, 2), "xp-adb-detect").start();
                return;
            }
            default:
                return;
        }
    }

    /** 按文字找开关：文字节点本身或它同级里第一个可勾选的节点。 */
    static AccessibilityNodeInfo findSwitch(AccessibilityNodeInfo root) {
        for (String text : SWITCH_TEXTS) {
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(text);
            for (AccessibilityNodeInfo node : nodes) {
                if (node.isCheckable()) return node;
                AccessibilityNodeInfo parent = node.getParent();
                for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
                    AccessibilityNodeInfo child = parent.getChild(i);
                    if (child != null && child.isCheckable()) return child;
                }
            }
        }
        return null;
    }

    /**
     * 结束这一轮：记下结果；keepPage 为 false 且工程页到过前台时，稍后补一发 BACK 离开工程页；
     * 成功时连本机 ADB 网关。
     */
    public void finish(String message, boolean ok, boolean keepPage) {
        if (!AdbWifiBootstrap.wirelessLaunching) return;
        AdbWifiBootstrap.wirelessLaunching = false;
        AdbNotifier.notifyStatus(context, message);
        if (!keepPage && foregroundChecked) {
            AdbWifiBootstrap.mainHandler.postDelayed(new BackgroundTask2(context, 11), 800L);
        }
        if (ok) {
            AdbWifiBootstrap.onAdbdReady();
            AdbWifiBootstrap.connectGateway(context);
        }
    }
}
