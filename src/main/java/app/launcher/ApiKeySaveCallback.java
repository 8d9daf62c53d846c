/*
 * Validates and stores a model API key typed into a settings dialog, then refreshes the settings
 * page. The input is trimmed and checked for length, then checked for the wrong provider's prefix.
 * A key that passes both checks is saved under the preference name that AiAssistant reports for
 * the current provider.
 */
package app.launcher;

import android.widget.Toast;

import app.aircon.ui.InputCallback;
import com.welrerio.launcher.XiaoxiaoSettingsActivity;

/** 来自 {@code XiaoxiaoSettingsActivity} 的 API Key 保存回调。 */
public final class ApiKeySaveCallback implements InputCallback {
  public final XiaoxiaoSettingsActivity activity;
  public final boolean isArk;       // true = 方舟(ark-)，false = DeepSeek(sk-)
  /**
   * The start that an accepted key may have; it is used only in the mismatch test below.
   */
  public final String prefix;

  public ApiKeySaveCallback(XiaoxiaoSettingsActivity activity, boolean isArk, String prefix) {
    this.activity = activity;
    this.isArk = isArk;
    this.prefix = prefix;
  }

  @Override public final void onInput(String typed) {
    String cand = (typed == null) ? "" : typed.trim();
    XiaoxiaoSettingsActivity a = this.activity;
    // The length check runs first, so a short key with the wrong prefix gets the "too short"
    // message.
    if (cand.length() < 16) {
      Toast.makeText(a, "Key 太短了，检查一下有没有复制全", Toast.LENGTH_LONG).show();
      return;
    }
    // 服务商匹配校验：不能把 A 家的 Key 存到 B 家
    String want = this.isArk ? "ark-" : "sk-";
    // Example: with isArk false and prefix "ark-", the input "sk-abc…" fails startsWith(prefix)
    // and matches "sk-", so it is refused; input with neither prefix passes.
    if (!cand.startsWith(this.prefix) && cand.startsWith(want)) {
      Toast.makeText(a, "这是" + (this.isArk ? "方舟" : "DeepSeek") + "的 Key，当前服务商是"
          + app.voice.AiAssistant.getProviderLabel(a), Toast.LENGTH_LONG).show();
      return;
    }
    android.content.SharedPreferences.Editor ed = app.voice.AiAssistant.getPrefs(a).edit();
    // cand is already trimmed, so this trim changes nothing.
    ed.putString(app.voice.AiAssistant.getKeyPrefName(a), cand.trim());
    ed.apply();
    Toast.makeText(a, app.voice.AiAssistant.getProviderLabel(a).concat(" Key 已保存"), Toast.LENGTH_SHORT).show();
    a.refresh();
  }
}
