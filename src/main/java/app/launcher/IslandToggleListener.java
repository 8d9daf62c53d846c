/*
 * Saves island display toggles into IslandPrefs from an index-selection callback. Kind 0 maps
 * index 0 to show_light and any other index to show_nav. Every other kind maps index 0 to
 * show_lyric and others to show_lanes. After each write it asks the running IslandManager, if
 * there is one, to refresh.
 */
package app.launcher;

import com.welrerio.launcher.IslandContentActivity;

import app.aircon.ui.IndexSelectionCallback;
import island.IslandManager;
import island.IslandPrefs;

public final class IslandToggleListener implements IndexSelectionCallback {
    public final int kind;
    public final IslandContentActivity activity;

    public IslandToggleListener(IslandContentActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onIndexChanged(int idx, boolean checked) {
        switch (kind) {
            case 0:
                IslandContentActivity activity = this.activity;
                // Only index 0 is tested, so any nonzero index, negative ones included, goes to
                // the second key.
                if (idx == 0) {
                    IslandPrefs.getPrefs(activity).edit().putBoolean("show_light", checked).apply();
                } else {
                    IslandPrefs.getPrefs(activity).edit().putBoolean("show_nav", checked).apply();
                }
                // When no IslandManager instance exists, the preference is still saved and the
                // refresh is skipped.
                IslandManager instance = IslandManager.instance;
                if (instance != null) {
                    instance.refresh();
                }
                return;
            default:
                IslandContentActivity activity2 = this.activity;
                if (idx == 0) {
                    IslandPrefs.getPrefs(activity2).edit().putBoolean("show_lyric", checked).apply();
                } else {
                    IslandPrefs.getPrefs(activity2).edit().putBoolean("show_lanes", checked).apply();
                }
                IslandManager instance2 = IslandManager.instance;
                if (instance2 != null) {
                    instance2.refresh();
                }
                return;
        }
    }
}
