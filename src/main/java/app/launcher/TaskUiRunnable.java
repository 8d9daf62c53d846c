/*
 * Runs one deferred UI step on XpTaskSettingsActivity, chosen by the mode given at construction.
 * Most modes reopen the task editor or return to it. Modes 5 and 7 reopen the seat-zone and light
 * pickers. Mode 9 throws the draft away. Mode 11 loads the app list and passes it to a UiTask on
 * the UI thread.
 */
package app.launcher;

import android.app.Activity;

import com.welrerio.launcher.XpTaskSettingsActivity;

import java.util.ArrayList;

public final class TaskUiRunnable implements Runnable {
    public final int mode;
    public final XpTaskSettingsActivity activity;

    public TaskUiRunnable(XpTaskSettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                this.activity.showEditor();
                return;
            case 1:
                this.activity.showEditor();
                return;
            case 2:
                this.activity.backToEditor();
                return;
            case 3:
                this.activity.backToEditor();
                return;
            case 4:
                this.activity.backToEditor();
                return;
            case 5:
                this.activity.pickSeatZone();
                return;
            case 6:
                this.activity.backToEditor();
                return;
            case 7:
                this.activity.pickLight();
                return;
            case 8:
                this.activity.backToEditor();
                return;
            case 9:
                // Discarding resets every piece of editor state. The editor is marked closed, the
                // draft and its actions are dropped, and edit mode is left with index -1, meaning
                // no saved task is being edited. The state is cleared before render so the screen
                // is drawn from the reset state.
                XpTaskSettingsActivity activity = this.activity;
                activity.mEditorOpen = false;
                activity.mDraft = null;
                activity.mDraftActions.clear();
                activity.mEditing = false;
                activity.mEditIndex = -1;
                activity.render();
                return;
            case 10:
                this.activity.showEditor();
                return;
            case 11:
                // Load the list off the UI thread, then hand it back to the UI thread.
                Activity host = this.activity;
                ArrayList list = ActivityTracker.queryApps(host, true, false);
                // The loaded list goes to a UiTask with mode 15, which runs on the UI thread.
                host.runOnUiThread(new UiTask(this, list, 15));
                return;
            default:
                this.activity.backToEditor();
                return;
        }
    }
}
