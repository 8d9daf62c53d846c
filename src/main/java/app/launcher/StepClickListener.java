/*
 * Handles one small button in the task editor, with index and code fixed when the button is built.
 * Codes 0 and 2 remove an entry and redraw the editor, and code 1 records the index and then opens
 * the category picker. Code 3 moves the action by -1, and every other code moves it by +1.
 */
package app.launcher;

import android.view.View;

import com.welrerio.launcher.XpTaskSettingsActivity;

/**
 * 任务编辑页的小按钮：code 0 删掉第 index 个前提条件；1 编辑第 index 步（重新选，选好替换它）；
 * 2 删掉这一步；3 上移；4 下移。
 */
public final class StepClickListener implements View.OnClickListener {
    public final XpTaskSettingsActivity activity;
    public final int index;
    public final int code;

    public StepClickListener(XpTaskSettingsActivity activity, int index, int code) {
        this.activity = activity;
        this.index = index;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        XpTaskSettingsActivity a = activity;
        switch (code) {
            case 0:
                // The bounds check turns an index past the end of the list into a no-op instead of
                // an exception. The editor is redrawn either way.
                if (a.mDraft != null && index < a.mDraft.entries.size()) a.mDraft.entries.remove(index);
                a.showEditor();
                return;
            case 1:
                // mEditIndex must be set before pickCategory, so the later pick knows which step
                // to replace.
                a.mEditIndex = index;
                a.pickCategory();
                return;
            case 2:
                if (index < a.mDraftActions.size()) a.mDraftActions.remove(index);
                a.showEditor();
                return;
            case 3:
                a.moveAction(index, -1);
                return;
            default:
                a.moveAction(index, 1);
        }
    }
}
