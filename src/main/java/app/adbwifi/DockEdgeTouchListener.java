package app.adbwifi;

import android.view.MotionEvent;
import android.view.View;

/** 底边感应条：在条上往上划（或点一下）就把藏起来的 Dock 叫出来。 */
public final class DockEdgeTouchListener implements View.OnTouchListener {
    private float downY;

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                float slop = 8f * v.getResources().getDisplayMetrics().density;
                if (downY - e.getRawY() > slop || Math.abs(downY - e.getRawY()) <= slop) DeviceSettings.applyVisibility(true);
                return true;
            default:
                return true;
        }
    }
}
