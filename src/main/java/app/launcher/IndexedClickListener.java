/*
 * Maps a button on the automatic-task page to one page action by its index. Indexes 3 and 5, and
 * any other unlisted value, go to onBack.
 */
package app.launcher;

import android.view.View;

import com.welrerio.launcher.XpTaskSettingsActivity;

/** 自动任务页的按钮：index 决定做什么。 */
public final class IndexedClickListener implements View.OnClickListener {
    public final XpTaskSettingsActivity activity;
    public final int index;

    public IndexedClickListener(XpTaskSettingsActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        // Indexes are not contiguous. Besides 3 and 5, a value such as 8 or -1 also reaches the
        // default branch and behaves like back.
        switch (index) {
            case 0:
                activity.pickTriggerSheet();
                return;
            case 1:
                activity.pickConditionCategory();
                return;
            case 2:
                activity.pickCategory();
                return;
            case 4:
                activity.saveDraft();
                return;
            case 6:
                activity.shareMenu();
                return;
            case 7:
                activity.startCreate();
                return;
            default:
                // 3 取消编辑 与 5 返回 一样：编辑中先确认放弃
                activity.onBack();
        }
    }
}
