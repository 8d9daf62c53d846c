/*
 * Phrases the router cannot handle go to a chat model served by StandInHttps, with the whitelists
 * in the prompt. The tests check that CMD and OEM lines in the answer are run and spoken, that a
 * knowledge-base answer comes back, that parseReply keeps the ANS line only, that an unknown
 * question is learned and answered next time, and that a missing key or an HTTP error becomes a
 * spoken message.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInHttps;

/** What the router can't handle goes to the cloud chat model (the stand-in) with its whitelists; its lines are run and the reply spoken. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudAiTest {
    private SharedPreferences ai;

    @Before
    public void setUp() throws Exception {
        VoiceRig.setUp();
        StandInHttps.start();
        VoiceRig.app.getSharedPreferences("xp_xiaoxiao", 0).edit().putString("cont_mode", "always").commit();
        ai = VoiceRig.app.getSharedPreferences("doubao_ai", 0);
        // A key must be present or no request is made, as the last test shows.
        ai.edit().putString("ark_key", "ark-0123456789abcdef").commit();
        VoiceRig.pressVoiceKey();
    }

    @Test
    public void commandAndOemLinesOfTheAnswerAreRunAndSpoken() throws Exception {
        ComponentName wx = new ComponentName("com.tencent.wecar", "com.tencent.wecar.Main");
        ActivityInfo a = shadowOf(VoiceRig.app.getPackageManager()).addActivityIfNotPresent(wx);
        // The label 微信 lets the app name in the model's command resolve to this activity.
        a.nonLocalizedLabel = "微信";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(VoiceRig.app.getPackageManager()).addIntentFilterForActivity(wx, launcher);
        // the router takes no question: the model answers CMD:打开应用:微信, which the router then runs
        assertEquals("已在本机打开：微信", VoiceRig.say("能帮我打开微信吗"));
        // peek leaves the started intent queued for any later check.
        assertEquals("com.tencent.wecar", shadowOf(VoiceRig.app).peekNextStartedActivity().getPackage());
        // a car function of the OEM table, offered to the model as a whitelist: OEM:后备箱|OPEN
        assertEquals("已下发：开后备箱", VoiceRig.say("后备箱能打开吗"));
        String sent = VoiceRig.carCommands().get(VoiceRig.carCommands().size() - 1);
        assertTrue(sent, sent.contains("后备箱") && sent.contains("OPEN"));
    }

    @Test
    public void answerFromTheKnowledgeBaseInThePrompt() throws Exception {
        assertEquals("一句话里可以用「然后」连着说两件事，比如「打开空调然后开窗」。", VoiceRig.say("怎么一次说两件事"));
    }

    @Test
    public void aStrayLineBesideTheAnswerIsNotSpokenInstead() {
        // Only the ANS line becomes the reply, and the trailing line is dropped.
        assertEquals("珠穆朗玛峰高8848.86米", AiAssistant.parseReply("ANS:珠穆朗玛峰高8848.86米\n希望对你有帮助").reply);
    }

    @Test
    public void aQuestionTheModelCannotAnswerIsLearnedFromTheWebAndAnsweredNextTime() throws Exception {
        assertTrue(VoiceRig.say("珠穆朗玛峰有多高").contains("我还不会"));
        // The first answer admits not knowing and starts learning. The loop waits up to 5 s for
        // LearnController to stop running.
        for (int i = 0; i < 100 && LearnController.running; i++) Thread.sleep(50);
        String learned = VoiceRig.say("珠穆朗玛峰有多高");
        assertTrue(learned, learned.contains("8848.86"));
        // The stored entry's first element is the question as asked.
        assertEquals("珠穆朗玛峰有多高", LearnController.lookup(VoiceRig.app, "珠穆朗玛峰有多高")[0]);
    }

    @Test
    public void withoutAKeyNothingIsAskedAndHttpErrorsAreSpoken() throws Exception {
        ai.edit().remove("ark_key").commit();
        assertEquals("未配置 API Key", VoiceRig.say("怎么一次说两件事"));
        // Switches to the other provider with its own key and a model name that the server answers
        // with 404.
        ai.edit().putString("ai_provider", "deepseek").putString("deepseek_key", "sk-0123456789abcdef")
                .putString("deepseek_model", "doubao-seed-1-6-250615").commit();
        // the provider message (over 40 characters) is left out of the spoken error
        assertEquals("大模型没答上来：IllegalStateException: HTTP 404 InvalidEndpointOrModel.NotFound",
                VoiceRig.say("怎么一次说两件事"));
    }
}
