package app.adbwifi;

import android.view.MotionEvent;
import android.view.View;

import app.split.ScheduledAction;

/** 底边感应条：在条上往上划（或点一下）就把藏起来的 Dock 叫出来，保持 HOLD_MS 后由 ScheduledAction 13 收回。 */
public final class DockEdgeTouchListener implements View.OnTouchListener {
    private static final long HOLD_MS = 5000L;
    private float downY;

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                float slop = 8f * v.getResources().getDisplayMetrics().density;
                if (downY - e.getRawY() > slop || Math.abs(downY - e.getRawY()) <= slop) {
                    DeviceSettings.launchPending = true;
                    DeviceSettings.launchDeadline = System.currentTimeMillis() + HOLD_MS;
                    DeviceSettings.setDockPosition(v.getContext(), 1);
                    DeviceSettings.handler.postDelayed(new ScheduledAction(13), HOLD_MS);
                }
                return true;
            default:
                return true;
        }
    }
}
