package o;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.util.Log;

import com.welrerio.launcher.system.KeyControlService;

/** 下滑手势的结果：只记日志（index 是第几次下发）。 */
public final class GestureCallback extends AccessibilityService.GestureResultCallback {
    private final KeyControlService service;
    private final int index;

    public GestureCallback(KeyControlService service, int index) {
        this.service = service;
        this.index = index;
    }

    @Override
    public void onCompleted(GestureDescription gestureDescription) {
        Log.i("XpKeyA11y", "下滑手势完成 index=" + index);
    }

    @Override
    public void onCancelled(GestureDescription gestureDescription) {
        Log.w("XpKeyA11y", "下滑手势被取消 index=" + index + (KeyControlService.instance == service ? "" : "（服务已断开）"));
    }
}
