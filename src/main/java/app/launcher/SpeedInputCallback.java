/*
 * Checks a typed number and, if it is valid, creates a task draft whose code is the prefix, a
 * space, the number and the suffix.
 */
package app.launcher;

import app.aircon.ui.InputCallback;
import com.welrerio.launcher.XpTaskSettingsActivity;

public final class SpeedInputCallback implements InputCallback {
    public final XpTaskSettingsActivity activity;
    public final String title;
    public final String prefix;
    public final String suffix;

    public SpeedInputCallback(XpTaskSettingsActivity act, String title,
            String prefix, String suffix) {
        this.activity = act;
        this.title = title;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override public final void onInput(String text) {
        // Accepts one to three digits, for example "90". With prefix P and suffix " km/h", the
        // code becomes "P 90 km/h".
        if (!text.matches("\\d{1,3}")) {
            this.activity.toast("请输入数字");
            return;
        }
        String code = this.prefix + " " + text + this.suffix;
        this.activity.createDraft(this.title, code, text);
    }
}
