/*
 * Each test speaks phrases through VoiceRig in continuous listening mode. It checks the spoken
 * reply and what reached the car: commands collected by VoiceRig.carCommands, or broadcasts on the
 * car-control action carrying type and state. The tests cover climate, windows with a gear check,
 * driving modes and the ambient lamp, locks and fog lamps, mirrors, seats and the wheel.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The router's car families, each said in a listening round: its spoken reply and what went to the car. */
@RunWith(RobolectricTestRunner.class)
public class CarCommandsTest {
    @Before
    public void setUp() {
        VoiceRig.setUp();
        // cont_mode is set to always so that several phrases can be said after the single key
        // press in setUp.
        VoiceRig.app.getSharedPreferences("xp_xiaoxiao", 0).edit().putString("cont_mode", "always").commit();
        VoiceRig.pressVoiceKey();
    }

    /**
     * Returns the newest command; it throws if none was sent.
     */
    private static String lastCarCommand() {
        List<String> c = VoiceRig.carCommands();
        return c.get(c.size() - 1);
    }

    /** The last car signal (com.leapmotor.speech.tocarcontrol): type=state. */
    private static String lastSignal() {
        // Keeps the last matching broadcast. The result is null when none was sent, and state
        // reads -1 when the extra is missing.
        String s = null;
        for (Intent i : shadowOf(VoiceRig.app).getBroadcastIntents()) {
            if ("com.leapmotor.speech.tocarcontrol".equals(i.getAction())) s = i.getStringExtra("type") + "=" + i.getIntExtra("state", -1);
        }
        return s;
    }

    @Test
    public void climate() throws Exception {
        assertEquals("已下发：内循环", VoiceRig.say("打开内循环"));
        assertEquals("已下发：副驾温度24℃", VoiceRig.say("副驾温度调到24度"));
        // A complaint of feeling cold is turned into switching the air conditioning on.
        assertEquals("已下发：开空调", VoiceRig.say("我好冷"));
        assertTrue(lastCarCommand(), lastCarCommand().contains("空调"));
    }

    @Test
    public void windowsStayShutInDrive() throws Exception {
        assertEquals("已下发：关副驾车窗", VoiceRig.say("关闭副驾车窗"));
        assertTrue(lastCarCommand(), lastCarCommand().contains("\"operation\":\"CLOSE\""));
        // The reply shows that gear_level 3 is read as D.
        Settings.Global.putInt(VoiceRig.app.getContentResolver(), "gear_level", 3);
        int sent = VoiceRig.carCommands().size();
        assertEquals("现在挂在D挡，车窗先不执行，停稳再说", VoiceRig.say("车窗都打开"));
        // The refusal sends nothing, so the command count is unchanged.
        assertEquals(sent, VoiceRig.carCommands().size());
    }

    @Test
    public void carModesAndAmbientLamp() throws Exception {
        assertEquals("已下发：驾驶模式（运动模式）", VoiceRig.say("切换运动模式"));
        assertEquals("已下发：氛围灯红色", VoiceRig.say("氛围灯调成红色"));
        assertEquals("已恢复氛围灯律动", VoiceRig.say("氛围灯律动"));
    }

    @Test
    public void locksAndLamps() throws Exception {
        assertEquals("已发送上锁指令", VoiceRig.say("锁车"));
        assertEquals("VEHICLE_LOCK=1", lastSignal());
        assertEquals("已下发：开后雾灯", VoiceRig.say("打开后雾灯"));
        assertEquals("CARLIGHT_REARFOGCTL=1", lastSignal());
        // With no front fog lamp control, the phrase gets a spoken refusal instead of a command.
        assertEquals("本车没有前雾灯控制", VoiceRig.say("打开前雾灯"));
    }

    @Test
    public void mirrorsSeatsAndWheel() throws Exception {
        assertEquals("已下发：折叠后视镜", VoiceRig.say("折叠后视镜"));
        assertEquals("已下发：展开后视镜", VoiceRig.say("展开后视镜"));
        assertEquals("已下发：主驾座椅靠背往后一点", VoiceRig.say("座椅靠背往后一点"));
        // the cloud model's whitelisted seat commands name no 座椅
        assertEquals("已下发：主驾座椅坐垫升高", VoiceRig.say("坐垫升高"));
        assertEquals("已下发：开副驾座椅通风", VoiceRig.say("打开副驾座椅通风"));
        assertEquals("已下发：开方向盘加热", VoiceRig.say("打开方向盘加热"));
    }

    @Test
    public void closingTheMirrorsFoldsThemAndOpeningUnfoldsThem() throws Exception {
        assertEquals("已下发：折叠后视镜", VoiceRig.say("关闭后视镜"));
        // The sent command for this fold carries operation OPEN.
        assertTrue(lastCarCommand(), lastCarCommand().contains("\"operation\":\"OPEN\""));
        assertEquals("已下发：展开后视镜", VoiceRig.say("打开后视镜"));
    }
}
