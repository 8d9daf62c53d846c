/*
 * Saves the choice from an index selector on DesktopSettingsActivity, and kind chooses the
 * setting: the wallpaper carousel interval, the launcher grid column count, or the theme colour
 * mode. Each preference write uses apply, so the commit happens asynchronously.
 */
package app.launcher;

import android.content.Context;
import app.floatwindow.PrefsProvider;
import app.aircon.ui.IndexSelectionCallback;
import com.welrerio.launcher.DesktopSettingsActivity;

public final class DesktopSettingsListener implements IndexSelectionCallback {
    public final int kind;
    public final DesktopSettingsActivity activity;
    public DesktopSettingsListener(DesktopSettingsActivity activity, int a) {
        this.kind = a;
        this.activity = activity;
    }
    @Override public void onIndexChanged(int index, boolean fromUser) {
        switch (this.kind) {
            case 0:
                // Only indexes 0 to 2 are stored; any other value writes nothing and never reads
                // carouselIntervals.
                if (index >= 0 && index < 3) {
                    long interval = PrefsProvider.carouselIntervals[index];
                    PrefsProvider.getPrefs(this.activity).edit()
                            .putLong("wallpaper_carousel_interval", interval)
                            .apply();
                }
                break;
            // Index 0 stores 6 columns, index 1 stores 7 and index 2 stores 8.
            case 2:
                // Launcher grid columns start at 6.
                this.activity.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putInt("grid_columns", index + 6)
                        .apply();
                break;
            default:
                // Kind 1 and every other kind land here, and index is passed on without a range
                // check.
                ThemeColors.setMode(this.activity, index);
                break;
        }
    }
}
