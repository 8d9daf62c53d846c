/*
 * Click listener that applies mask color group index through DashMask and reports the group
 * number.
 */
package core;

import android.view.View;

import app.labels.DashMask;

import com.welrerio.launcher.instrument.ProjectionSettingsActivity;

/** 遮罩颜色预设：第 index 组颜色，立刻在仪表屏刷新。 */
public final class ColorClickListener implements View.OnClickListener {
    public final ProjectionSettingsActivity activity;
    public final int index;

    public ColorClickListener(ProjectionSettingsActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        DashMask.setMaskGroup(activity, index);
        // The shown number is one-based, so index 0 appears as group 1.
        activity.setResultText("遮罩颜色：第 " + (index + 1) + " 组");
    }
}
