package o;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.util.Log;

/** 用手势在屏幕坐标上点按；下发失败时最多再试 retries 次。 */
public final class GestureDispatcher {
    private final int retries;

    public GestureDispatcher(int retries) {
        this.retries = retries;
    }

    public boolean tap(AccessibilityService service, float x, float y) {
        Path p = new Path();
        p.moveTo(x, y);
        GestureDescription g = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, 60)).build();
        for (int i = 0; i <= retries; i++) {
            if (service.dispatchGesture(g, null, null)) return true;
        }
        Log.w("XpKeyA11y", "点按下发失败 (" + x + "," + y + ")");
        return false;
    }
}
