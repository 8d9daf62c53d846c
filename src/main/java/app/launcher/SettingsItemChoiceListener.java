/*
 * Applies an item picked from a list dialog on the settings page, writing values[which] to the
 * setting that mode selects. Those settings are the model name for the current provider, the
 * "search_pkg" package, the value passed to VoiceHelper.setContMode, and the seat side. In mode 0,
 * an index past the end of values opens free-text entry for the model name instead.
 */
package app.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import app.aircon.ui.ChoiceCallback;
import app.voice.AiAssistant;
import com.welrerio.launcher.XiaoxiaoSettingsActivity;

/**
 * 来自 {@code XiaoxiaoSettingsActivity} 的回调。
 */
public final class SettingsItemChoiceListener implements ChoiceCallback {
  public final int mode;
  public final XiaoxiaoSettingsActivity activity;
  public final String[] values;

  public SettingsItemChoiceListener(XiaoxiaoSettingsActivity activity, String[] values, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.values = values;
  }

  @Override public final void onSelected(int which) {
    switch (mode) {
      case 0: {
        String[] vals = this.values;
        String value;
        final XiaoxiaoSettingsActivity a = this.activity;
        // Example: with three model names, index 3 lies past the array and opens text input
        // instead of saving.
        if (which >= vals.length) {
          a.inputModelText();
        } else {
          value = vals[which];
          SharedPreferences.Editor ed = app.voice.AiAssistant.getPrefs(a).edit();
          ed.putString("deepseek".equals(AiAssistant.getProvider(a)) ? "deepseek_model" : "ark_model",
              value == null ? "" : value.trim());
          ed.apply();
          // The toast shows the entry untrimmed, while the stored value is trimmed.
          Toast.makeText(a, "模型名已保存：" + vals[which], Toast.LENGTH_SHORT).show();
          a.refresh();
        }
        break;
      }
      case 1: {
        Context ctx = this.activity;
        String pkg = this.values[which];
        try {
          // Writes directly to the application context's "xp_voice" preferences. Any failure is
          // swallowed, and this mode shows no toast and does not refresh.
          SharedPreferences.Editor ed = ctx.getApplicationContext()
              .getSharedPreferences("xp_voice", Context.MODE_PRIVATE).edit();
          ed.putString("search_pkg", pkg != null ? pkg.trim() : "");
          ed.apply();
        } catch (Throwable ignored) {}
        break;
      }
      case 2: {
        // Modes 2 and 3 ignore indexes outside values, so a negative or too-large index does
        // nothing.
        if (which >= 0) {
          String[] vals = this.values;
          if (which < vals.length) {
            String target = vals[which];
            XiaoxiaoSettingsActivity a = this.activity;
            app.voice.VoiceHelper.setContMode(a, target);
            a.refresh();
          }
        }
        break;
      }
      default: {
        if (which >= 0) {
          String[] vals = this.values;
          if (which < vals.length) {
            // Any entry other than "passenger" stores "driver".
            boolean isPass = "passenger".equals(vals[which]);
            final XiaoxiaoSettingsActivity a = this.activity;
            SharedPreferences.Editor ed = app.voice.VoiceHelper.prefs(a).edit();
            ed.putString("seat", isPass ? "passenger" : "driver");
            ed.apply();
            a.refresh();
          }
        }
        break;
      }
    }
  }
}
