/*
 * Runnable whose behavior is picked by an integer action code: 0 clears SplitLauncher's
 * launch-in-progress flag, 1 calls DockVisibility.removeEdgeView, 2 adds a thin touch strip as an
 * overlay window when DockVisibility is enabled, and any other code calls
 * TtsBridge.abandonAudioFocus. All state it touches is static on DockVisibility and SplitLauncher,
 * so an instance carries only its code.
 */
package app.split;

import app.adbwifi.DockEdgeTouchListener;
import app.adbwifi.DockVisibility;
import app.launcher.LogUtil;
import app.voice.TtsBridge;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

public final class SplitEdgeTask implements Runnable {
    public final int action;

    public SplitEdgeTask(int action) {
        this.action = action;
    }


    @Override
    public final void run() {
        // Code 0 is the task SplitLauncher.startSplit posts four seconds after accepting a launch.
        switch (this.action) {
            case 0:
                SplitLauncher.launchInProgress = false;
                return;
            case 1:
                DockVisibility.removeEdgeView();
                return;
            case 2:
                // 开启时在屏幕底部添加透明的感应条
                if (!DockVisibility.enabled) {
                    DockVisibility.removeEdgeView();
                    return;
                }
                // Returns early when no context is set or a strip is already attached, so repeated
                // code-2 posts never add a second overlay.
                if (DockVisibility.context == null || DockVisibility.edgeView != null) return;
                try {
                    DockVisibility.windowManager = (WindowManager) DockVisibility.context.getSystemService("window");
                    if (DockVisibility.windowManager == null) return;
                    View edge = new View(DockVisibility.context);
                    edge.setBackgroundColor(0x01000000);
                    // Height is 24dp in pixels, e.g. density 2.75 gives round(66.0) = 66 px; the
                    // width of -1 spans the full screen width.
                    int h = Math.round(DockVisibility.context.getResources().getDisplayMetrics().density * 24.0f);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                            -1, h,
                            Build.VERSION.SDK_INT >= 26 ? 2038 : 2002,
                            256 | 32 | 8, // LAYOUT_IN_SCREEN | NOT_TOUCH_MODAL | NOT_FOCUSABLE
                            -3
                    );
                    lp.gravity = 80;
                    edge.setOnTouchListener(new DockEdgeTouchListener());
                    DockVisibility.windowManager.addView(edge, lp);
                    // edgeView is set only after addView succeeds, and the catch resets it to
                    // null, so a later code-2 post can try again.
                    DockVisibility.edgeView = edge;
                } catch (Throwable e) {
                    LogUtil.logError(e, new StringBuilder("底边感应条添加失败: "), "XpDockEdge");
                    DockVisibility.edgeView = null;
                }
                return;
            default:
                TtsBridge.abandonAudioFocus();
                return;
        }
    }
}
