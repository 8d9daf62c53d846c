/*
 * Main-thread step that puts the loaded app list and per-package launch classes into a
 * CardPickerActivity and refreshes its grid.
 */
package app.split;

import android.util.Log;

import app.floatwindow.MultiTaskRunnable;

import com.welrerio.launcher.CardPickerActivity;

import java.util.ArrayList;
import java.util.HashMap;

/** 卡片选择页的应用列表读完后回到主线程（kind 6）：换上列表和各包的启动类，刷新网格。 */
public final class AppListTask implements Runnable {
    public final MultiTaskRunnable task;
    public final ArrayList apps;
    public final HashMap launchClasses;
    public final int kind;

    public AppListTask(MultiTaskRunnable task, ArrayList apps, HashMap launchClasses, int kind) {
        this.task = task;
        this.apps = apps;
        this.launchClasses = launchClasses;
        this.kind = kind;
    }

    @Override
    public void run() {
        CardPickerActivity picker = (CardPickerActivity) task.target;
        // A picker that is already closing gets nothing, and the loaded data is dropped.
        if (picker.isFinishing()) return;
        // The list and map are cleared and refilled in place, so anything holding those same
        // objects sees the new contents.
        picker.apps.clear();
        picker.apps.addAll(apps);
        picker.activityByPackage.clear();
        picker.activityByPackage.putAll(launchClasses);
        if (picker.adapter != null) picker.adapter.notifyDataSetChanged();
        Log.i("XpCards", "卡片选择页应用 " + apps.size() + " 个");
    }
}
