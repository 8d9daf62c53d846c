/*
 * Turns a pick from a list dialog into an action on the task settings screen: the picked index
 * selects a String from the stored list, and that String is passed to addAction.
 */
package app.launcher;

import com.welrerio.launcher.XpTaskSettingsActivity;

import java.util.ArrayList;

/**
 * Adds the picked entry of a list as an action.
 */
public final class ActionListCallback implements TaskCallback {
    public final int kind;
    public final XpTaskSettingsActivity activity;
    public final ArrayList items;

    public ActionListCallback(XpTaskSettingsActivity act, ArrayList items, int kind) {
        this.kind = kind;
        this.activity = act;
        this.items = items;
    }

    /**
     * Both branches do the same thing, so kind has no effect here; the list must hold Strings, and
     * i must be a valid index for it.
     */
    @Override public final void onItemPicked(int i) {
        switch (kind) {
        case 0: {
            String name = (String) items.get(i);
            this.activity.addAction(name);
            return;
        }
        default: {
            String name = (String) items.get(i);
            this.activity.addAction(name);
            return;
        }
        }
    }
}
