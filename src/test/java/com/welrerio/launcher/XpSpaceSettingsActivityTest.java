/*
 * Taps rows on the XP space page and checks three things: the rules kept in CarCheck.prefs, the
 * Settings.Global key a confirmed safety rule writes, and each door's chosen voice. A safety
 * switch bounces back off until 继续开启 is confirmed. Door voices come from a list dialog or a typed
 * file name.
 */
package com.welrerio.launcher;

import static com.welrerio.launcher.Pages.dialog;
import static com.welrerio.launcher.Pages.switchOf;
import static com.welrerio.launcher.Pages.tap;
import static com.welrerio.launcher.Pages.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.toast.CarCheck;

/** XP space: master switch, rule switches, a safety rule only after its confirm, door-open voice per door. */
@RunWith(RobolectricTestRunner.class)
public class XpSpaceSettingsActivityTest {
    /**
     * Depth-first search for the first EditText in a view tree, returning null if there is none;
     * it finds the file name field in the dialog.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void switchesStoreTheirRulesAndSafetyRulesApplyAfterConfirm() throws Exception {
        XpSpaceSettingsActivity page = Pages.open(XpSpaceSettingsActivity.class, "space");
        View w = window(page);
        SharedPreferences prefs = CarCheck.prefs(page);
        tap(w, "关门音效");
        assertTrue(prefs.getBoolean("rule_door_close_sound", false));

        // A safety rule flips back off until "继续开启" is confirmed; then it is stored and applied at once.
        tap(w, "行车中可看视频");
        // Right after the tap the switch is unchecked and nothing is stored; only the confirm
        // turns the rule on.
        assertFalse(switchOf(w, "行车中可看视频").isChecked());
        assertFalse(prefs.getBoolean("rule_video_while_driving", false));
        tap(dialog(), "继续开启");
        assertTrue(switchOf(w, "行车中可看视频").isChecked());
        assertTrue(prefs.getBoolean("rule_video_while_driving", false));
        Pages.until(() -> ShadowToast.showedToast("行车中可看视频：已生效"));
        // Once confirmed, the rule takes effect: C11_VIDEO_ENABLE reads "1" after the 已生效 toast.
        assertEquals("1", Settings.Global.getString(page.getContentResolver(), "C11_VIDEO_ENABLE"));

        tap(w, "行车中可看视频");
        // Turning a safety rule off needs no confirm; the stored value is false even though the
        // default read is true.
        assertFalse(prefs.getBoolean("rule_video_while_driving", true));
        tap(w, "XP空间");
        assertFalse(prefs.getBoolean("xp_space_enabled", true));
    }

    @Test
    public void doorOpenVoiceIsChosenPerDoor() throws Exception {
        XpSpaceSettingsActivity page = Pages.open(XpSpaceSettingsActivity.class, "space");
        View w = window(page);
        tap(w, "主驾门开门语音");
        // The choices are not in the dialog at once, so the test waits for 该门不响 to appear.
        Pages.until(() -> Pages.inDialog("该门不响"));
        tap(dialog(), "该门不响");
        assertEquals("off", CarCheck.getDoorVoice(page, 0));
        assertTrue(ShadowToast.showedToast("主驾门开门语音：off"));

        tap(w, "后备箱开门语音");
        Pages.until(() -> Pages.inDialog("手动输入文件名…"));
        tap(dialog(), "手动输入文件名…");
        edit(dialog()).setText("trunk_beep.wav");
        tap(dialog(), "确定");
        // A typed name is stored with CarCheck.VOICE_DIR in front for index 5, the trunk; index 1
        // keeps door_passenger_open.mp3, so other doors are untouched.
        assertEquals(CarCheck.VOICE_DIR + "trunk_beep.wav", CarCheck.getDoorVoice(page, 5));
        assertEquals("door_passenger_open.mp3", CarCheck.getDoorVoice(page, 1));
    }
}
