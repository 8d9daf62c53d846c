/*
 * Checked-change listener that loads ProjectionSettings, changes either the enabled flag or the
 * day-mode flag according to kind, shows a status line and saves.
 */
package core;

import android.widget.CompoundButton;

import app.labels.DashMask;

import com.welrerio.launcher.instrument.ProjectionSettingsActivity;

/** 投影设置页开关：0 投影开关，1 日夜（同时刷新仪表遮罩）。 */
public final class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final ProjectionSettingsActivity activity;
    public final int kind;

    public CheckedListener(ProjectionSettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton b, boolean on) {
        // Reads the stored settings afresh so that the fields this switch does not touch are
        // written back unchanged.
        ProjectionSettings s = new ProjectionSettings(activity);
        if (kind == 0) {
            s.enabled = on;
            activity.setResultText(on ? "投影已开启" : "投影已关闭");
        } else {
            s.dayMode = on;
            DashMask.refreshMaskOnMain(activity);
            activity.setResultText(on ? "仪表：日间" : "仪表：夜间");
        }
        // All fields are saved, including the ones just loaded.
        s.save(activity);
    }
}
