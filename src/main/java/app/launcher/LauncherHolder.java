/*
 * Holds one final reference to a launcher activity.
 */
package app.launcher;

import com.welrerio.launcher.LauncherActivity;

public final class LauncherHolder {
    public final LauncherActivity activity;

    public LauncherHolder(LauncherActivity act) {
        this.activity = act;
    }
}
