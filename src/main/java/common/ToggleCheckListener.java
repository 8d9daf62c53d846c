/*
 * Checked-change listener that forwards the new switch state, together with the feature key picked
 * by index, to OrigSettingsActivity's confirmation step.
 */
package common;

import android.widget.CompoundButton;

import com.welrerio.launcher.OrigSettingsActivity;

import app.feature.FeatureToggle;

/** 原车功能页的开关（onResume 之后接管）：和 SwitchListener 的 2 号一样，确认后切换对应组件。 */
public final class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final OrigSettingsActivity activity;
    public final int index;
    public final int mode;

    public ToggleCheckListener(OrigSettingsActivity activity, int index, int mode) {
        this.activity = activity;
        this.index = index;
        this.mode = mode;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The index must be within FeatureToggle.featureKeys, or the lookup throws before the
        // confirmation runs.
        OrigSettingsActivity.confirmToggle(activity, FeatureToggle.featureKeys[index], checked);
    }
}
