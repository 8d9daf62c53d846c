/*
 * Acts on a choice from a dock slot's long-press menu, whose indexes run: projection targets
 * first, then replace, then remove. Projecting records the package for the target display and
 * launches it there. Replace reopens the picker for the slot. Remove blanks the slot, saves and
 * rebuilds the dock.
 */
package app.launcher;

import android.content.Context;
import android.widget.Toast;

import app.aircon.ui.ChoiceCallback;
import app.labels.AppManager;
import app.update.InstallCallback;

import com.welrerio.launcher.LauncherActivity;

import dock.DockItem;

import java.util.ArrayList;

/**
 * DOCK 收藏格长按菜单的选择：前 orgCount 项是投屏目标（targets 里是目标屏的动作码，投过的会记住，
 * 开机自动投回），接着是“更换应用”和“移出 DOCK”。
 */
public final class DockMenuListener implements ChoiceCallback {
    public final LauncherActivity activity;
    public final int orgCount;
    public final ArrayList<String> targets;
    public final DockItem item;
    public final int slot;

    public DockMenuListener(LauncherActivity activity, int orgCount, ArrayList<String> targets, DockItem item, int slot) {
        this.activity = activity;
        this.orgCount = orgCount;
        this.targets = targets;
        this.item = item;
        this.slot = slot;
    }

    @Override
    public void onSelected(int index) {
        // A negative index means nothing was chosen. Indexes past orgCount + 1 match no branch and
        // do nothing.
        if (index < 0) return;
        if (index < orgCount) {
            // targets holds the action codes as strings, so a non-numeric entry throws
            // NumberFormatException here.
            int code = Integer.parseInt(targets.get(index));
            Context app = activity.getApplicationContext();
            AppManager.setProjectedPackage(code, app, item.packageName, true);
            AppManager.launchOnDisplay(app, code, item.packageName, new InstallCallback(app, code));
            Toast.makeText(activity, "正在投屏：" + item.label, Toast.LENGTH_SHORT).show();
        } else if (index == orgCount) {
            activity.pickDock(slot);
        } else if (index == orgCount + 1) {
            // The slot is replaced by an empty DockItem rather than removed, so later slots keep
            // their positions. If the slot is beyond the list the replacement is skipped, but
            // saving and rebuilding still run.
            if (slot < activity.mDockItems.size()) activity.mDockItems.set(slot, new DockItem());
            activity.saveDockItems();
            activity.buildDockFavorites();
            Toast.makeText(activity, "已移出 DOCK：" + item.label, Toast.LENGTH_SHORT).show();
        }
    }
}
