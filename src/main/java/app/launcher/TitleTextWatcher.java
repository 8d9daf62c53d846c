/*
 * Copies the task-name field into the draft after every edit and marks the name as set by the
 * user. Edits are ignored while mManualSyncing is true or while there is no draft. Setting that
 * flag lets text be placed in the field without touching the draft or mNameTouched.
 */
package app.launcher;

import android.text.Editable;
import android.text.TextWatcher;

import com.welrerio.launcher.XpTaskSettingsActivity;

/** 任务名称输入框：用户改了名字就写进草稿，并记下名字是用户起的。 */
public final class TitleTextWatcher implements TextWatcher {
    public final XpTaskSettingsActivity activity;
    public final int mode;

    public TitleTextWatcher(XpTaskSettingsActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (activity.mManualSyncing || activity.mDraft == null) return;
        activity.mDraft.title = s.toString();
        activity.mNameTouched = true;
    }
}
