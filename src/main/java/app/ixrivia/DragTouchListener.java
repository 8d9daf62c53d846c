/*
 * Turns touches on a floating key into either a drag or a tap. DOWN records the window position
 * and the raw finger position. MOVE becomes a drag once either offset passes slop, then moves the
 * window while keeping it on screen. UP saves the dragged position for this display, or reports a
 * back press to IxriViaManager if no drag happened.
 */
package app.ixrivia;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * 悬浮返回键的触摸处理：拖动超过阈值就移动并记住位置，否则当作一次点击。
 */
public final class DragTouchListener implements View.OnTouchListener {
    public final Context appContext;
    public final WindowManager.LayoutParams lp;
    public final int displayId;
    public final WindowManager wm;
    public final int screenW;
    public final int screenH;
    public final int slop;

    public int startX, startY;
    public float downX, downY;
    public boolean dragging;

    public DragTouchListener(Context appContext, int displayId, WindowManager wm,
                             WindowManager.LayoutParams lp, int screenW, int screenH,
                             float density) {
        this.appContext = appContext;
        this.displayId = displayId;
        this.wm = wm;
        this.lp = lp;
        this.screenW = screenW;
        this.screenH = screenH;
        // Slop is 6 dp rounded to pixels with a floor of 1, e.g. density 2.75 gives round(16.5) =
        // 17 px.
        this.slop = Math.max(1, Math.round(6 * density));
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = lp.x;
                startY = lp.y;
                downX = e.getRawX();
                downY = e.getRawY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Offsets use raw screen coordinates because the view itself moves during the
                // drag, so view-relative coordinates would shift under the finger.
                int dx = (int) (e.getRawX() - downX);
                int dy = (int) (e.getRawY() - downY);
                if (!dragging && (Math.abs(dx) > slop || Math.abs(dy) > slop))
                    dragging = true;
                if (dragging) {
                    // The clamps keep the whole key on screen: with screenW 1080 and lp.width 160,
                    // maxX is 920, so startX 900 plus dx 50 becomes 920; max(0, …) covers a key
                    // wider than the screen.
                    int maxX = Math.max(0, screenW - lp.width);
                    int maxY = Math.max(0, screenH - lp.height);
                    int nx = startX + dx;
                    if (nx < 0)
                        nx = 0;
                    else if (nx > maxX)
                        nx = maxX;
                    lp.x = nx;
                    int ny = startY + dy;
                    if (ny < 0)
                        ny = 0;
                    else if (ny > maxY)
                        ny = maxY;
                    lp.y = ny;
                    try {
                        // Layout update failures are ignored; the next MOVE tries again with the
                        // same lp.
                        wm.updateViewLayout(v, lp);
                    } catch (Throwable ignore) {
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    SharedPreferences sp = IxriViaManager.getPrefs(appContext);
                    // The keys x_<id> and y_<id> are read back by attachOverlays as the start
                    // position the next time this display's key is added.
                    sp.edit().putInt("x_" + displayId, lp.x).putInt("y_" + displayId, lp.y).apply();
                } else {
                    IxriViaManager.handleBackPress(displayId);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture neither saves nor presses, and any movement already applied
                // stays on screen without being stored.
                dragging = false;
                return true;
            default:
                return false;
        }
    }
}
