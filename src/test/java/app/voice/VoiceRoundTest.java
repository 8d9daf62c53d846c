/*
 * Presses the voice key through VoiceRig and checks the listening round through the speech-to-text
 * service's listening flag, the HUD text and the spoken replies. Each test starts from
 * VoiceRig.setUp, which resets the voice statics, so a round left open by one test cannot reach
 * the next. Key presses within the debounce are ignored, so tests that press twice sleep real time
 * between presses.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voice key → listening round → the car's speech-to-text → the utterance handled → the reply spoken. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoundTest {
    @Before
    public void setUp() {
        VoiceRig.setUp();
    }

    @Test
    public void voiceKeyOpensARoundAndASecondPressEndsIt() throws Exception {
        VoiceRig.pressVoiceKey();
        assertTrue(VoiceRig.stt.isListening());
        assertEquals("正在听…", VoiceRig.hud());
        Thread.sleep(850); // the key's debounce counts wall-clock time
        VoiceRig.pressVoiceKey();
        assertEquals("已退出语音", VoiceRig.hud());
        assertFalse(VoiceRig.stt.isListening());
        // the next press (past the debounce) opens a new round at once
        Thread.sleep(850);
        VoiceRig.pressVoiceKey();
        assertTrue(VoiceRig.stt.isListening());
    }

    @Test
    public void keyIsIgnoredWhileTheVoiceSwitchIsOff() {
        VoiceRig.app.getSharedPreferences("xp_xiaoxiao", 0).edit().putBoolean("voice_on", false).commit();
        VoiceRig.pressVoiceKey();
        assertFalse(VoiceRig.stt.isListening());
    }

    @Test
    public void splitCommandRunsBothActionsAndSpeaksTheJoinedReply() throws Exception {
        VoiceRig.pressVoiceKey();
        // Two replies joined by a full-width semicolon, one for each half of the utterance split
        // at 然后.
        assertEquals("已下发：开空调；已下发：开主驾车窗", VoiceRig.say("打开空调然后开窗"));
        // carCommands index 1 is the window command, so both halves reached the car in the order
        // spoken.
        assertTrue(VoiceRig.carCommands().toString(), VoiceRig.carCommands().get(1).contains("\"name\":\"主驾车窗\""));
        // continuous listening (auto) opens the next round after the reply
        assertTrue(VoiceRig.stt.isListening());
        // The HUD prompt of the follow-up round states its 8 s window.
        assertTrue(VoiceRig.hud().startsWith("继续听…（8 秒内"));
    }

    @Test
    public void emptyTextAsksAgain() throws Exception {
        VoiceRig.app.getSharedPreferences("xp_xiaoxiao", 0).edit().putString("cont_mode", "off").commit();
        VoiceRig.pressVoiceKey();
        // A true result means a listening round took the empty text.
        assertTrue(VoiceRig.stt.say(""));
        VoiceRig.idle(300);
        assertEquals("没听清，再说一次", VoiceRig.hud());
    }

    @Test
    public void continuousListeningIsTurnedOnAndOffByVoice() throws Exception {
        VoiceRig.pressVoiceKey();
        assertEquals("好，我一直在听", VoiceRig.say("开始连续聆听"));
        // The voice command persists the mode, which getContMode reads back.
        assertEquals("always", VoiceHelper.getContMode(VoiceRig.app));
        assertTrue(VoiceRig.stt.isListening());
        assertEquals("好，退下了", VoiceRig.say("停止聆听"));
        assertEquals("off", VoiceHelper.getContMode(VoiceRig.app));
        // Stopping also ends the round now open, not just later ones.
        assertFalse(VoiceRig.stt.isListening());
    }
}
