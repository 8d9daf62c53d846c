/*
 * Loads and saves the projection page's five settings in the "projection_settings" preferences.
 * Each instance is a snapshot taken at construction, and save writes every field back in one edit.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

/** 投影设置页存的设置：开关、模式、导航应用、目的地、日夜。 */
public final class ProjectionSettings {
    public static final String PREFS = "projection_settings";

    public boolean enabled;
    public boolean dayMode;
    public int mode;
    public int navApp;
    public String destination;

    /**
     * Defaults when nothing is stored: off, day mode on, mode 0, nav app 0, and a null
     * destination.
     */
    public ProjectionSettings(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        enabled = p.getBoolean("enabled", false);
        dayMode = p.getBoolean("day_mode", true);
        mode = p.getInt("mode", 0);
        navApp = p.getInt("nav_app", 0);
        destination = p.getString("destination", null);
    }

    /**
     * Writes every field, not just the changed ones, so two instances saved in turn leave only the
     * last one's values.
     */
    public void save(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", enabled).putBoolean("day_mode", dayMode)
                .putInt("mode", mode).putInt("nav_app", navApp)
                .putString("destination", destination).apply();
    }
}
