/*
 * Handles the two buttons of a task's dialog on XpTaskSettingsActivity, dismissing the dialog
 * first in both cases. Mode 0 opens the task in the editor. Any other mode deletes the task, saves
 * the list, re-renders the screen and shows a toast.
 */
package app.launcher;

import android.app.AlertDialog;
import android.view.View;

import com.welrerio.launcher.XpTaskSettingsActivity;

import java.util.ArrayList;

public final class TaskDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final XpTaskSettingsActivity activity;
    public final AlertDialog dialog;
    public final TaskCard task;

    public TaskDialogClickListener(XpTaskSettingsActivity activity, AlertDialog dialog, TaskCard task, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                dialog.dismiss();
                this.activity.beginEdit(task);
                return;
            default:
                dialog.dismiss();
                // The list is reloaded and matched by label. Only the first card with an equal
                // label is removed. If no label matches, the unchanged list is saved anyway.
                ArrayList list = TaskRepository.loadTasks();
                for (int i = 0; i < list.size(); i++) {
                    if (((TaskCard) list.get(i)).label.equals(task.label)) {
                        list.remove(i);
                        break;
                    }
                }
                XpTaskSettingsActivity activity = this.activity;
                TaskRepository.saveTasks(activity, list);
                activity.render();
                activity.toast("任务已删除");
                return;
        }
    }
}
