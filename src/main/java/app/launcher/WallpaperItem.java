/*
 * Immutable value for one entry in a wallpaper list: label, path, summary text, icon, and whether
 * the entry is checked and enabled, all fixed at construction.
 */
package app.launcher;

import android.graphics.drawable.Drawable;

public final class WallpaperItem {
    public final String label;
    public final String path;
    public final String summary;
    public final Drawable icon;
    public final boolean checked;
    public final boolean enabled;

    public WallpaperItem(String label, String path, String summary, Drawable icon, boolean checked, boolean enabled) {
        this.label = label;
        this.path = path;
        this.summary = summary;
        this.icon = icon;
        this.checked = checked;
        this.enabled = enabled;
    }
}
