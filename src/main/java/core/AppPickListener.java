/*
 * Dialog item listener that stores the picked package under the dash or copilot preference key,
 * then updates the activity's matching field and label.
 */
package core;

import android.content.Context;
import android.content.DialogInterface;

import com.welrerio.launcher.instrument.ProjectionSettingsActivity;

/** 选仪表屏 / 副屏应用：记进 proj_dual，并显示在对应的卡片上。 */
public final class AppPickListener implements DialogInterface.OnClickListener {
    public final ProjectionSettingsActivity activity;
    public final String[] packages;
    public final boolean forDash;

    public AppPickListener(ProjectionSettingsActivity activity, String[] packages, boolean forDash) {
        this.activity = activity;
        this.packages = packages;
        this.forDash = forDash;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative values, such as dialog button codes, and out-of-range positions are ignored
        // without saving.
        if (which < 0 || which >= packages.length) return;
        String pkg = packages[which];
        // These "dash" and "copilot" keys in "proj_dual" are what the dual-screen launch in
        // ButtonClickListener reads.
        activity.getSharedPreferences("proj_dual", Context.MODE_PRIVATE).edit()
                .putString(forDash ? "dash" : "copilot", pkg).apply();
        if (forDash) {
            activity.mDashPackage = pkg;
            activity.setAppLabel(activity.mDashAppText, pkg);
        } else {
            activity.mCopilotPackage = pkg;
            activity.setAppLabel(activity.mCopilotAppText, pkg);
        }
    }
}
