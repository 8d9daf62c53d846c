/*
 * Reads the stored Subsonic password from the given preferences.
 */
package internal;

import android.content.SharedPreferences;

/** Subsonic 设置里的密码（subsonic_lyric/password）。 */
public final class PasswordPrefs {
    public static final String KEY = "password";

    private PasswordPrefs() {}

    public static String getPassword(SharedPreferences prefs) {
        // A null preferences object, or a missing key, gives an empty string.
        return prefs == null ? "" : prefs.getString(KEY, "");
    }
}
