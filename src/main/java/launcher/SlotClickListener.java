/*
 * Click handler for an empty dock slot; with kind 4 it asks the host's activity to pick an app for
 * this slot.
 */
package launcher;

import android.view.View;

import app.launcher.LauncherHolder;

/** 空 DOCK 格的点击，kind 4：去应用列表里给这一格挑一个应用。 */
public final class SlotClickListener implements View.OnClickListener {
    public final LauncherHolder host;
    public final int slot;
    public final int kind;

    public SlotClickListener(LauncherHolder host, int slot, int kind) {
        this.host = host;
        this.slot = slot;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // Any other kind ignores the click.
        if (kind == 4) host.activity.pickDock(slot);
    }
}
