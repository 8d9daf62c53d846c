/*
 * Builds XiaoxiaoSettingsActivity directly after VoiceRig.setUp, taps its rows and checks the
 * results. These include the xp_xiaoxiao and doubao_ai preferences, a Settings.Global flag, the
 * car commands VoiceRig records, its speech objects, and readability in two theme modes. The
 * knowledge base test runs with StandInHttps started. It checks that a refused download leaves no
 * kb.json and the row's text unchanged.
 */
package com.welrerio.launcher;

import static com.welrerio.launcher.Pages.dialog;
import static com.welrerio.launcher.Pages.input;
import static com.welrerio.launcher.Pages.shown;
import static com.welrerio.launcher.Pages.switchOf;
import static com.welrerio.launcher.Pages.tap;
import static com.welrerio.launcher.Pages.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;

import app.launcher.ThemeColors;
import app.voice.ApiClient;
import app.voice.VoiceRig;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import standin.KnowledgeBaseStandIn;
import standin.StandInHttps;

/** The voice settings screen (behind the licence gate, started directly): each row stores its setting and shows it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class XiaoxiaoSettingsActivityTest {
    private SharedPreferences xx;
    private View w;

    @Before
    public void setUp() {
        VoiceRig.setUp();
        xx = VoiceRig.app.getSharedPreferences("xp_xiaoxiao", 0);
        // voice_on is committed off before the activity is built, so each test starts with the
        // switch unchecked.
        xx.edit().putBoolean("voice_on", false).commit();
        w = Pages.window(Robolectric.buildActivity(XiaoxiaoSettingsActivity.class).setup().get());
    }

    /**
     * Returns the newest recorded car command; it throws if none exists, so it is called only
     * after a tap that sends one.
     */
    private static String lastCarCommand() {
        List<String> c = VoiceRig.carCommands();
        return c.get(c.size() - 1);
    }

    @Test
    public void voiceSwitchStoresTheSettingAndMutesOrRestoresTheCarGreeting() throws Exception {
        assertFalse(switchOf(w, "晓晓语音").isChecked());
        tap(w, "晓晓语音");
        assertTrue(xx.getBoolean("voice_on", false));
        assertEquals(1, Settings.Global.getInt(VoiceRig.app.getContentResolver(), "xp_doubao_voice"));
        // Switching on sends a 唤醒应答语 command carrying CLOSE and sets xp_doubao_voice to 1;
        // switching off sends OPEN and sets 0.
        assertTrue(lastCarCommand(), lastCarCommand().contains("唤醒应答语") && lastCarCommand().contains("CLOSE"));
        tap(w, "晓晓语音");
        assertEquals(0, Settings.Global.getInt(VoiceRig.app.getContentResolver(), "xp_doubao_voice"));
        assertTrue(lastCarCommand(), lastCarCommand().contains("唤醒应答语") && lastCarCommand().contains("OPEN"));
    }

    @Test
    public void providerAndKeyRowsStoreTheKeyOfTheChosenProvider() {
        tap(w, "模型服务商");
        tap(dialog(), "DeepSeek 官方");
        assertEquals("DeepSeek 官方", value(w, "模型服务商"));
        tap(w, "大模型 Key");
        tap(dialog(), "填写 / 更换 Key");
        input(dialog()).setText("ark-0123456789abcdef");
        tap(dialog(), "保存");
        // An ark- key saved while DeepSeek 官方 is chosen is refused with a toast naming the
        // mismatch, and ark_key stays unset.
        assertEquals("这是方舟的 Key，当前服务商是DeepSeek 官方", ShadowToast.getTextOfLatestToast());
        tap(w, "大模型 Key");
        tap(dialog(), "填写 / 更换 Key");
        input(dialog()).setText("sk-0123456789abcdef");
        tap(dialog(), "保存");
        SharedPreferences ai = VoiceRig.app.getSharedPreferences("doubao_ai", 0);
        // The sk- key lands under deepseek_key, and the row shows ApiClient's label for it rather
        // than the raw key.
        assertEquals("sk-0123456789abcdef", ai.getString("deepseek_key", null));
        assertEquals(ApiClient.getKeyLabel(VoiceRig.app), value(w, "大模型 Key"));
        assertFalse(ai.contains("ark_key"));
    }

    @Test
    public void rowsReadInTheLightAndTheDarkTheme() {
        // Each mode is set before a fresh activity is built, so the rows are inflated under it;
        // Pages.unreadable must find nothing in voice_container.
        for (int mode : new int[] {1, 2}) {
            ThemeColors.setMode(VoiceRig.app, mode);
            View page = Pages.window(Robolectric.buildActivity(XiaoxiaoSettingsActivity.class).setup().get());
            assertEquals("mode " + mode, Collections.emptyList(), Pages.unreadable(page.findViewById(R.id.voice_container)));
        }
    }

    @Test
    public void continuousModeRowAndListenRows() {
        tap(w, "连续聆听");
        tap(dialog(), "一直听（说“退下”才停）");
        assertEquals("always", xx.getString("cont_mode", null));
        assertEquals("一直听", value(w, "连续聆听"));
        // The listen and test rows need voice_on, so it is committed on first; VoiceRig.idle(300)
        // lets queued work run before checking.
        xx.edit().putBoolean("voice_on", true).commit();
        tap(w, "立即聆听一次");
        VoiceRig.idle(300);
        assertTrue(VoiceRig.stt.isListening());
        tap(w, "测试播报");
        VoiceRig.idle(300);
        assertTrue(VoiceRig.tts.spoken.toString(), VoiceRig.tts.spoken.get(VoiceRig.tts.spoken.size() - 1).startsWith("你好，我是晓晓"));
    }

    @Test
    public void knowledgeBaseRowRefusesADownloadItsSignatureDoesNotVerify() throws Exception {
        StandInHttps.start();
        String before = value(w, "语音知识库");
        int requests = KnowledgeBaseStandIn.requests;
        tap(w, "语音知识库");
        // Waits for the 语音知识库 dialog to report 没更新成功; by then KnowledgeBaseStandIn has had at
        // least two requests.
        Pages.until(() -> Pages.inDialog("语音知识库") && shown(dialog()).contains("没更新成功"));
        assertTrue(KnowledgeBaseStandIn.requests >= requests + 2);
        assertFalse(new File(VoiceRig.app.getFilesDir(), "kb.json").exists());
        assertEquals(before, value(w, "语音知识库"));
        assertTrue(before, before.startsWith("v1 "));
    }
}
