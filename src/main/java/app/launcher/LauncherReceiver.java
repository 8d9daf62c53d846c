/*
 * A broadcast receiver tied to one launcher activity, where the action code picks the reaction.
 * Code 0 reapplies the network colours. Any other code dumps the activity's layout and then calls
 * AmStackParser.dump with the activity.
 */
package app.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import adb.provider.AmStackParser;
import com.welrerio.launcher.LauncherActivity;

public final class LauncherReceiver extends BroadcastReceiver {
    public final int action;
    public final LauncherActivity activity;

    public LauncherReceiver(LauncherActivity act, int action) {
        this.action = action;
        this.activity = act;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (action) {
        case 0:
            this.activity.applyNetColors();
            return;
        default:
            this.activity.dumpLayout();
            AmStackParser.dump(this.activity);
            return;
        }
    }
}
