/*
 * Robolectric tests of FloatAmbientActivity's tiles. Each test opens the page with Pages.open,
 * taps a tile through the tap helper, and reads back three things: the state label, the shared
 * preferences, and IxriViaManager's overlay map. The page field holds the open activity so tap can
 * reach its views, and it must be assigned before tap is called. The last test also checks
 * Settings.Global, the lamp broadcast and AmbientLamp's mode preference.
 */
package com.welrerio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import ambient.AmbientLamp;
import app.ixrivia.IxriViaManager;
import app.launcher.ThemeColors;

/** Float back key and ambient lamp tiles: each tile stores its switch and shows the new state. */
@RunWith(RobolectricTestRunner.class)
public class FloatAmbientActivityTest {
    private FloatAmbientActivity page;

    @After
    public void tearDown() {
        // overlayViews is reached through the class, so it outlives each test. Without clearing
        // it, overlay 0 added while the float switch is on would still be present when the next
        // test checks containsKey(0).
        IxriViaManager.removeAllOverlays();
    }

    /**
     * The label is read only after Pages.idle, so updates the click posted to the main looper are
     * already applied to the text.
     */
    private String tap(int tile, int state) {
        page.findViewById(tile).performClick();
        Pages.idle();
        return ((TextView) page.findViewById(state)).getText().toString();
    }

    @Test
    public void floatBackKeyNeedsTheOverlayPermissionToTurnOn() {
        page = Pages.open(FloatAmbientActivity.class, "float");
        SharedPreferences ixr = IxriViaManager.getPrefs(page);
        // The first tap, before the test sets any overlay permission, still reads the off label.
        assertEquals("未开启", tap(R.id.tile_float, R.id.txt_float_state));
        assertEquals("总开关已关", ((TextView) page.findViewById(R.id.txt_float_main_state)).getText().toString());
        // The default passed is true, so reading false proves the enabled key was written as
        // false.
        assertFalse(ixr.getBoolean("enabled", true));

        // Without the permission the page sends the user to grant it and keeps the switch off.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("未开启", tap(R.id.tile_float, R.id.txt_float_state));
        assertTrue(ShadowToast.showedToast("请先允许悬浮窗，再回来打开"));
        // getNextStartedActivity pops the intent, so the permission-screen start can be checked
        // only once.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(page).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("已开启", tap(R.id.tile_float, R.id.txt_float_state));
        assertTrue(IxriViaManager.overlayViews.containsKey(0));
        // One tap on the alpha tile gives an 80% label and a 0.8 view alpha on overlay 0, so the
        // label's percentage and the live overlay must agree.
        assertEquals("当前 80% · 80dp", tap(R.id.tile_float_alpha, R.id.txt_alpha_value));
        assertEquals(0.8f, IxriViaManager.overlayViews.get(0).getAlpha(), 0.001f);

        // Turning the main button off writes show_0 false and removes overlay 0; turning it on
        // again adds it back, so the overlay follows show_0 while the float switch stays on.
        assertEquals("未开启", tap(R.id.tile_float_main, R.id.txt_float_main_state));
        assertFalse(ixr.getBoolean("show_0", true));
        assertFalse(IxriViaManager.overlayViews.containsKey(0));
        assertEquals("已开启", tap(R.id.tile_float_main, R.id.txt_float_main_state));
        assertTrue(IxriViaManager.overlayViews.containsKey(0));
        // Only the show_1 preference is checked for the sub tile; its overlay is not looked at.
        assertEquals("未开启", tap(R.id.tile_float_sub, R.id.txt_float_sub_state));
        assertFalse(ixr.getBoolean("show_1", true));
    }

    @Test
    public void tilesReadInTheLightAndTheDarkTheme() {
        // The page is reopened for each of the two modes, so its tiles are built with that mode's
        // colours.
        for (int mode : new int[] {1, 2}) {
            ThemeColors.setMode(RuntimeEnvironment.getApplication(), mode);
            page = Pages.open(FloatAmbientActivity.class, "float");
            // the tiles
            assertEquals("mode " + mode, Collections.emptyList(), Pages.unreadable((View) page.findViewById(R.id.tile_float).getParent().getParent()));
        }
    }

    @Test
    public void ambientLampMusicSyncAndFollowDark() {
        // The car's lamp is off (strCar1800: 1 on, 2 off).
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "strCar1800", 2);
        // strCar1800 is set to 2 before opening, so the ambient tile's first tap must switch it
        // on.
        page = Pages.open(FloatAmbientActivity.class, "float");
        assertEquals("已开启", tap(R.id.tile_ambient, R.id.txt_ambient_state));
        // The tap writes 1 back to strCar1800, and the newest broadcast carries value 1. The -1
        // default means a missing extra would fail.
        assertEquals("1", Settings.Global.getString(page.getContentResolver(), "strCar1800"));
        List<Intent> sent = shadowOf(page.getApplication()).getBroadcastIntents();
        Intent lamp = sent.get(sent.size() - 1);
        assertEquals("com.leapmotor.carcontrol.setlamp", lamp.getAction());
        assertEquals(1, lamp.getIntExtra("value", -1));

        // Turning music sync off also changes the ambient label, so the two tiles are linked.
        assertEquals("未开启", tap(R.id.tile_music, R.id.txt_music_state));
        assertEquals("已关闭", ((TextView) page.findViewById(R.id.txt_ambient_state)).getText().toString());

        // Following dark mode turns music sync back on.
        assertEquals("已开启 · 暗色开 / 浅色关", tap(R.id.tile_follow_dark, R.id.txt_follow_dark_state));
        // Reading 0 would fail whether the mode key is absent or stored as 0, so this proves
        // follow-dark stored 1.
        assertEquals(1, AmbientLamp.getPrefs(page).getInt("mode", 0));
        assertEquals("已开启", ((TextView) page.findViewById(R.id.txt_music_state)).getText().toString());

        // The back button finishes the page rather than starting another screen.
        page.findViewById(R.id.btn_back).performClick();
        assertTrue(page.isFinishing());
    }
}
