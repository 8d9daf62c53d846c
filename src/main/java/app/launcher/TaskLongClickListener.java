/*
 * Long-press handler that opens the rule options for the card it was built with. Returning true
 * consumes the press, so no ordinary click follows it.
 */
package app.launcher;

import android.view.View;

import com.welrerio.launcher.XpTaskSettingsActivity;

/** 长按任务卡片（左侧文字或整行）打开任务的选项。 */
public final class TaskLongClickListener implements View.OnLongClickListener {
    public final XpTaskSettingsActivity activity;
    public final TaskCard card;
    public final int mode;

    public TaskLongClickListener(XpTaskSettingsActivity activity, TaskCard card, int mode) {
        this.activity = activity;
        this.card = card;
        this.mode = mode;
    }

    @Override
    public final boolean onLongClick(View v) {
        activity.ruleOptions(card);
        return true;
    }
}
