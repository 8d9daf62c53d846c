/*
 * Reacts to three switches on the settings page, with mode choosing the voice switch, the
 * key-replace switch or the silent-greeting switch. Each mode does nothing while the activity's
 * mRefreshing flag is set. As a result, switch states set during a refresh trigger no writes,
 * dialogs or greetings.
 */
package app.launcher;

import android.provider.Settings;
import android.widget.CompoundButton;

import app.voice.ApiClient;
import app.voice.VoiceHelper;
import com.welrerio.launcher.XiaoxiaoSettingsActivity;

/**
 * 来自 {@code XiaoxiaoSettingsActivity} 的回调。
 */
public final class SettingsSwitchListener implements CompoundButton.OnCheckedChangeListener {
  public final int mode;
  public final XiaoxiaoSettingsActivity activity;

  public SettingsSwitchListener(XiaoxiaoSettingsActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override public final void onCheckedChanged(CompoundButton btn, boolean checked) {
    final XiaoxiaoSettingsActivity a;
    switch (mode) {
      case 0: {
        a = this.activity;
        // Mode 0 hands the new state to the activity and does nothing else here.
        if (!a.mRefreshing) a.onVoiceSwitch(checked);
        break;
      }
      case 1: {
        a = this.activity;
        if (a.mRefreshing) break;

        // 持久化开关
        VoiceHelper.prefs(a).edit().putBoolean("key_replace", checked).apply();

        // Settings.Global 桥接：跟上一次值不同才 putInt
        try {
          // Example: a stored 1 with the switch turned off gives curInt 1 and targetInt 0, so 0 is
          // written; a missing setting reads as -1, which always differs, so it is written. Any
          // exception is swallowed, and the preference saved above stays written.
          Integer curObj = ApiClient.readIntSetting(a, "xp_doubao_key_replace");
          int curInt = (curObj == null) ? -1 : curObj.intValue();
          int targetInt = checked ? 1 : 0;
          if (curInt != targetInt) {
            Settings.Global.putInt(
                a.getContentResolver(),
                "xp_doubao_key_replace",
                targetInt);
          }
        } catch (Throwable ignored) {}

        // 开启时关掉无障碍
        if (checked) a.enableA11y(false);

        // Refreshes after the global write and the accessibility change, so the page shows their
        // result.
        a.refresh();
        break;
      }
      default: {
        a = this.activity;
        if (!a.mRefreshing) {
          VoiceHelper.prefs(a).edit()
              .putBoolean("silence_greeting", checked).apply();
          // buildGreeting(true) runs when silencing is switched off. A greeting plays only when
          // silencing is switched on and voice is enabled.
          if (!checked) ApiClient.buildGreeting(true);
          if (checked && VoiceHelper.isVoiceEnabled(a)) {
            ApiClient.sendGreeting(a, ApiClient.buildGreeting(false));
          }
          a.refresh();
        }
        break;
      }
    }
  }
}
