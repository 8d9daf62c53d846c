/*
 * Handles choices and text input from the assistant settings page, with mode choosing which dialog
 * is being served. As a choice callback, modes 0 and 1 enter, explain or clear the key for the AI
 * model or the map service, and any other mode switches the AI provider. As an input callback,
 * mode 2 validates and saves the map Web key, and any other mode saves a model name for the
 * current provider. Every path that changes stored settings ends by refreshing the activity.
 */
package app.launcher;

import android.content.SharedPreferences;
import android.widget.Toast;

import app.aircon.ui.ChoiceCallback;
import app.aircon.ui.DialogUtils;
import app.aircon.ui.InputCallback;
import app.voice.AiAssistant;
import com.welrerio.launcher.XiaoxiaoSettingsActivity;

/**
 * 来自 {@code XiaoxiaoSettingsActivity} 的回调。
 */
public final class SettingsInputCallback implements ChoiceCallback, InputCallback {
  public final int mode;
  public final XiaoxiaoSettingsActivity activity;

  public SettingsInputCallback(XiaoxiaoSettingsActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  /** 语音知识库更新结束：刷新页面并弹出结果。 */
  public void showUpdateResult(String detail, boolean success) {
    XiaoxiaoSettingsActivity a = this.activity;
    // A finishing activity gets neither a refresh nor a dialog.
    if (a.isFinishing()) {
      return;
    }
    a.refresh();
    // The first line states success, or that the old version stays in use; detail follows on the
    // next line.
    DialogUtils.showNotice(a, "语音知识库",
        (success ? "更新成功\n" : "没更新成功（继续用旧的）\n") + detail);
  }

  @Override public void onSelected(int idx) {
    switch (mode) {
      case 0: {
        final XiaoxiaoSettingsActivity a = this.activity;
        // Index 0 enters a key, index 1 shows the guide, and any other index clears the key.
        if (idx == 0) a.inputKey();
        else if (idx == 1) a.showKeyGuide();
        else {
          // Clearing writes an empty string rather than removing the entry, under the key name of
          // the current provider.
          SharedPreferences.Editor ed = app.voice.AiAssistant.getPrefs(a).edit();
          ed.putString(AiAssistant.getKeyPrefName(a), "");
          ed.apply();
          Toast.makeText(a, "已清空 " + app.voice.AiAssistant.getProviderLabel(a) + " Key", Toast.LENGTH_SHORT).show();
          a.refresh();
        }
        break;
      }
      case 1: {
        final XiaoxiaoSettingsActivity a = this.activity;
        if (idx == 0) a.inputAmapKey();
        else if (idx == 1) a.showAmapKeyGuide();
        else {
          app.voice.VoiceHelper.setAmapKey(a, "");
          Toast.makeText(a, "已清空高德 Web Key", Toast.LENGTH_SHORT).show();
          a.refresh();
        }
        break;
      }
      default: { // 切换 AI 服务商
        // Index 1 picks "deepseek"; every other index, including 0, picks "ark".
        String target = (idx == 1) ? "deepseek" : "ark";
        final XiaoxiaoSettingsActivity a = this.activity;
        // Picking the provider that is already active writes nothing and shows no toast.
        if (!target.equals(app.voice.AiAssistant.getProvider(a))) {
          app.voice.AiAssistant.getPrefs(a).edit()
              .putString("ai_provider", "deepseek".equals(target) ? "deepseek" : "ark")
              .apply();
          Toast.makeText(a, "已切到 ".concat(app.voice.AiAssistant.getProviderLabel(a)),
              Toast.LENGTH_SHORT).show();
          a.refresh();
        }
        break;
      }
    }
  }

  @Override public void onInput(String typed) {
    switch (mode) {
      case 2: { // 高德 Web API Key 保存回调。三步校验 + 错位防呆
        String cand = (typed == null) ? "" : typed.trim();
        XiaoxiaoSettingsActivity a = this.activity;
        // Empty, null or blank input clears the map key instead of being refused.
        if (cand.length() == 0) {
          app.voice.VoiceHelper.setAmapKey(a, "");
          Toast.makeText(a, "已清空高德 Web Key", Toast.LENGTH_SHORT).show();
          a.refresh();
          return;
        }
        // 防呆 1：常见错位 — 把对话 Key (ark-/sk-) 粘贴到这里了
        if (cand.startsWith("ark-") || cand.startsWith("sk-")) {
          Toast.makeText(a, "这是大模型 Key，不是高德 Key", Toast.LENGTH_LONG).show();
          return;
        }
        // 防呆 2：长度过短直接拒
        if (cand.length() < 16) {
          Toast.makeText(a, "Key 太短了，检查一下有没有复制全", Toast.LENGTH_LONG).show();
          return;
        }
        app.voice.VoiceHelper.setAmapKey(a, cand);
        Toast.makeText(a, "高德 Web Key 已保存", Toast.LENGTH_SHORT).show();
        a.refresh();
        break;
      }
      default: { // 手动改模型名
        String cand = (typed == null) ? "" : typed.trim();
        XiaoxiaoSettingsActivity a = this.activity;
        // The name goes to "deepseek_model" when the provider is "deepseek", and to "ark_model"
        // otherwise.
        boolean ds = "deepseek".equals(app.voice.AiAssistant.getProvider(a));
        app.voice.AiAssistant.getPrefs(a).edit().putString(ds ? "deepseek_model" : "ark_model",
            cand != null ? cand.trim() : "").apply();
        // Empty input stores "", which the toast reports as going back to the default model name.
        Toast.makeText(a, cand.length() == 0 ? "已恢复默认模型名" : "模型名已保存",
            Toast.LENGTH_SHORT).show();
        a.refresh();
        break;
      }
    }
  }
}
