/*
 * Immutable wrapper that hands one Activity to background code.
 */
package app.launcher;

import android.app.Activity;

/** 把一个页面交给后台任务，任务做完后回到这个页面上（重建、弹结果）。 */
public final class ActivityHolder {
    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }
}
