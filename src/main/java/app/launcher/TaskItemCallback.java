/*
 * Kinds 0 and 2 both add the picked string as an action, and kind 1 picks a light from it. Any
 * other kind appends the string to the open draft and shows the editor again.
 */
package app.launcher;

import com.welrerio.launcher.XpTaskSettingsActivity;

/**
 * Picks an entry of a string list: adds it as an action, picks a light,
 * or appends it to the current draft.
 */
public final class TaskItemCallback implements TaskCallback {
    public final int kind;
    public final XpTaskSettingsActivity activity;
    public final String[] items;

    public TaskItemCallback(XpTaskSettingsActivity act, String[] items, int kind) {
        this.kind = kind;
        this.activity = act;
        this.items = items;
    }

    @Override public final void onItemPicked(int i) {
        switch (kind) {
        case 0: {
            String code = items[i];
            this.activity.addAction(code);
            return;
        }
        case 1:
            this.activity.pickLightIn(items[i]);
            return;
        case 2: {
            String code = items[i];
            this.activity.addAction(code);
            return;
        }
        default:
            XpTaskSettingsActivity activity = this.activity;
            // With no open draft, the pick is dropped but the editor is still shown.
            if (activity.mDraft != null) {
                activity.mDraft.entries.add(items[i]);
            }
            activity.showEditor();
            return;
        }
    }
}
