/*
 * Reacts to one manual-item switch on XpTaskSettingsActivity by passing its new state, row index
 * and switch to execManual. When a driving-safety item is switched on, the switch is turned back
 * off and a confirmation dialog is shown instead. The activity's mManualSyncing flag marks changes
 * made by code, and this listener ignores those.
 */
package app.launcher;

import android.widget.CompoundButton;
import android.widget.Switch;

import app.aircon.ui.DialogUtils;
import com.welrerio.launcher.XpTaskSettingsActivity;

public final class TaskSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final XpTaskSettingsActivity activity;
    public final ManualItem item;
    public final Switch toggle;
    public final int index;

    public TaskSwitchListener(XpTaskSettingsActivity activity, ManualItem item, Switch toggle, int index) {
        this.activity = activity;
        this.item = item;
        this.toggle = toggle;
        this.index = index;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean z) {
        XpTaskSettingsActivity activity = this.activity;
        // While the activity is setting switches itself, the callback must not run the item again.
        if (activity.mManualSyncing) {
            return;
        }
        if (z) {
            ManualItem row = item;
            if (row.drivingSafety) {
                // Driving-safety items are switched back off until the user confirms.
                activity.mManualSyncing = true;
                // The flag is raised around this call so the callback it causes returns at the
                // guard above, and execManual is not run with false.
                button.setChecked(false);
                activity.mManualSyncing = false;
                // The PolicyTask with mode 6 is handed to the dialog together with the "继续开启"
                // button label. Switching the item on is left to that path.
                PolicyTask task = new PolicyTask(this, 6);
                DialogUtils.showMessage(this.activity, row.title, "该功能属于行车安全项，请确认符合行车安全要求后再开启。", "继续开启", false, task);
                return;
            }
        }
        Switch toggle = this.toggle;
        activity.execManual(index, toggle, z);
    }
}
