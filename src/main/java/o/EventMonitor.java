package o;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import adb.AdbClient;

import java.util.List;

/**
 * 权限助手：本机 ADB 连上时车机会弹“允许 USB 调试吗？”。窗口上的指纹是启动器自己 ADB 密钥的时，
 * 勾上“一律允许”再点“允许”，让这把密钥被记住；别的电脑的窗口留给用户自己答。
 * active 表示正在处理这一个窗口，startTime 是看到它的时间，lastTime 是上次点击的时间
 * （1.5 秒内不重复点）；点击动作失败时由 dispatcher 在按钮中心补一次点按。
 */
public final class EventMonitor {
    private static final String TAG = "XpKeyA11y";
    private static final String[] ALWAYS = {"一律允许", "始终允许", "Always allow"};
    private static final String[] ALLOW = {"允许", "Allow", "确定"};
    public boolean active;
    public long startTime;
    public long lastTime;
    public AccessibilityService service;
    public GestureDispatcher dispatcher;

    public void handleEvent(AccessibilityEvent event) {
        AccessibilityService s = service;
        int type = event.getEventType();
        if (s == null || (type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && type != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)) return;
        AccessibilityNodeInfo root = s.getRootInActiveWindow();
        if (root == null || root.findAccessibilityNodeInfosByText("USB").isEmpty() || !AdbClient.showsOwnKey(s, root)) {
            active = false;
            return;
        }
        long now = System.currentTimeMillis();
        if (!active) {
            active = true;
            startTime = now;
            Log.i(TAG, "看到 USB 调试授权窗口");
        }
        if (now - lastTime < 1500L) return;
        lastTime = now;
        AccessibilityNodeInfo always = find(root, ALWAYS);
        if (always != null && always.isCheckable() && !always.isChecked()) always.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        AccessibilityNodeInfo allow = find(root, ALLOW);
        if (allow == null) return;
        if (!allow.performAction(AccessibilityNodeInfo.ACTION_CLICK) && dispatcher != null) {
            Rect r = new Rect();
            allow.getBoundsInScreen(r);
            dispatcher.tap(s, r.exactCenterX(), r.exactCenterY());
        }
        Log.i(TAG, "已点允许 USB 调试（" + (now - startTime) + "ms）");
    }

    /** 按文字找第一个完全相同的节点（“允许”不能匹配到“一律允许”）。 */
    private static AccessibilityNodeInfo find(AccessibilityNodeInfo root, String[] texts) {
        for (String t : texts) {
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(t);
            for (AccessibilityNodeInfo n : nodes) {
                CharSequence c = n.getText();
                if (c != null && t.contentEquals(c.toString().trim())) return n;
            }
        }
        return null;
    }
}
