/*
 * Binds one dock item to a click that reaches the launcher activity's dock launch through the
 * holder.
 */
package app.launcher;

import android.view.View;

import dock.DockItem;

/** DOCK 收藏格的点击：启动这一格的应用。 */
public final class DockItemClickListener implements View.OnClickListener {
    public final LauncherHolder host;
    public final DockItem item;

    public DockItemClickListener(LauncherHolder host, DockItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        host.activity.launchDock(item);
    }
}
