/*
 * Carries a confirmed component toggle (settings activity, component name, wanted state and its
 * switch) from SwitchListener's dialog to background work; run only starts an xp-orig thread that
 * hands this object to TaskRunnable with 18.
 */
package app.launcher;

import android.widget.CompoundButton;

import app.split.TaskRunnable;
import com.welrerio.launcher.DesktopSettingsActivity;

public final class OrigLaunchTask implements Runnable {
    public final DesktopSettingsActivity activity;
    public final boolean enabled;
    public final CompoundButton toggle;
    public final String componentName;
    public OrigLaunchTask(DesktopSettingsActivity a, String name, boolean b, CompoundButton c) {
        this.activity = a;
        this.componentName = name;
        this.enabled = b;
        this.toggle = c;
    }
    @Override public final void run() {
        new Thread(new TaskRunnable(this, 18), "xp-orig").start();
    }
}
