/*
 * Drives the lyric settings page by finding rows through their visible text and clicking the
 * nearest clickable ancestor, then checks each effect in turn. The offset dialog writes the offset
 * both to preferences and to the repository's static field. The passenger switch stores its flag
 * and reports the missing overlay permission. The server row starts SubsonicSettingsActivity, and
 * clearing the cache deletes the seeded lyric files and the lyric memory file. The cache file and
 * the memory file are written before any click, so the clear step has exactly one lyric to count.
 */
package com.welrerio.launcher.lyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import albumart.MediaRepository;

import java.io.File;
import java.nio.file.Files;

import model.LyricMemory;
import model.PassengerLyricOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Lyric settings: the offset the lyric views use, the passenger-screen switch, the Subsonic page, clearing the cache. */
@RunWith(RobolectricTestRunner.class)
public class LyricSettingsActivityTest {

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose text equals the given string, or null when nothing in the tree matches.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    /**
     * A label is often plain text inside a clickable row, so the walk climbs parents until one has
     * a click listener. assertNotNull fails with the label as its message when the text is absent.
     * Idling the main looper afterwards runs whatever the click posted.
     */
    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void offsetSwitchSubsonicAndClear() throws Exception {
        LyricSettingsActivity a = Robolectric.buildActivity(LyricSettingsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        File dir = new File(a.getFilesDir(), "lyrics");
        dir.mkdirs();
        // One cached lyric file, so the toast later reports a count of 1 and the directory ends up
        // empty.
        Files.write(new File(dir, "林小舟_海边的风_200.lrc").toPath(), "#src=netease\n[00:01.00]x".getBytes());
        LyricMemory.save(a, new org.json.JSONObject().put("stats", new org.json.JSONObject()));

        click(root, "歌词偏移");
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "+0.5 秒");
        assertEquals(500, a.getSharedPreferences("xp_media_pos", 0).getLong("offset_ms", 0));
        assertEquals(500, MediaRepository.offsetMs);
        assertEquals("+0.5 秒", a.offsetValue.getText().toString());
        // The offset goes back to 0 once checked, because offsetMs is a static field and would
        // otherwise keep 500 for later code in the same process.
        MediaRepository.saveOffset(a, 0);

        click(root, "副驾屏歌词");
        assertTrue(PassengerLyricOverlay.getPrefs(a).getBoolean("lyric_on", false));
        // The test grants no overlay permission, so the switch turns on in preferences while the
        // status line reports that the permission is missing.
        assertEquals("缺少悬浮窗权限，歌词铺不上去", a.passengerStatus.getText().toString());

        click(root, "Subsonic 歌词服务器");
        // Robolectric records started activities instead of launching them, and the next recorded
        // one must be the server settings page.
        assertEquals(SubsonicSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The toast counts the deleted lyric files: the single seeded file gives 1.
        click(root, "清除歌词缓存");
        assertEquals("已清除 1 份歌词", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dir.list().length);
        assertFalse(LyricMemory.file(a).exists());
    }
}
