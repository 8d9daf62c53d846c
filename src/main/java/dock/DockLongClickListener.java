/*
 * Long-press handler bound at construction to one dock slot's position and item, which it passes
 * to the host activity's dock menu.
 */
package dock;

import app.launcher.LauncherHolder;

import android.view.View;

public final class DockLongClickListener implements View.OnLongClickListener {
    public final LauncherHolder host;
    public final int position;
    public final DockItem item;

    public DockLongClickListener(LauncherHolder host, int position, DockItem item) {
        this.host = host;
        this.position = position;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View v) {
        host.activity.dockMenu(position, item);
        // Returning true consumes the long press.
        return true;
    }
}
