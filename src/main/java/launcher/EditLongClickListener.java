/*
 * Long-click handler that puts the launcher activity into card-editing mode when it was built with
 * kind 1.
 */
package launcher;

import android.view.View;

import com.welrerio.launcher.LauncherActivity;

/** 卡片带空白处长按，kind 1：进入卡片编辑。 */
public final class EditLongClickListener implements View.OnLongClickListener {
    public final LauncherActivity activity;
    public final int kind;

    public EditLongClickListener(LauncherActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onLongClick(View v) {
        // Any other kind returns false, leaving the long press unconsumed for other handlers.
        if (kind != 1) return false;
        activity.setCardEditing(true);
        return true;
    }
}
