/*
 * Spinner listener that stores the selected position as the projection mode or the navigation app
 * index, according to kind.
 */
package core;

import android.view.View;
import android.widget.AdapterView;

import com.welrerio.launcher.instrument.ProjectionSettingsActivity;

/** 投影设置页下拉框：0 投影模式，1 导航应用。 */
public final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final ProjectionSettingsActivity activity;
    public final int kind;

    public ItemSelectedListener(ProjectionSettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ProjectionSettings s = new ProjectionSettings(activity);
        // The position is stored without range checks; ButtonClickListener clamps navApp and mode
        // when it uses them.
        if (kind == 0) s.mode = position;
        else s.navApp = position;
        s.save(activity);
    }

    /**
     * With no selection, the stored values are left unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
