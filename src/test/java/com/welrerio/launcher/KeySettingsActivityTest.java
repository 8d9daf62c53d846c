package com.welrerio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.welrerio.launcher.system.KeyControlService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Key mapping screen: learn a steering key, bind it to an action, and the key service performs it. */
@RunWith(RobolectricTestRunner.class)
public class KeySettingsActivityTest {

    @Test public void learnedKeyIsBoundAndPerformed() throws Exception {
        java.lang.reflect.Field kb = o.KeyBindings.class.getDeclaredField("instance");
        kb.setAccessible(true);
        kb.set(null, null); // the process-wide bindings of an earlier test's application
        KeyControlService svc = Robolectric.setupService(KeyControlService.class);
        svc.onServiceConnected();
        KeySettingsActivity a = Robolectric.buildActivity(KeySettingsActivity.class).setup().get();

        Pages.tap(a.getWindow().getDecorView(), "学习按键");
        assertTrue(KeyControlService.probeMode);
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // while learning, the key is recorded and still reaches the car
        assertFalse(svc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(KeyControlService.probeMode);

        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(Pages.text(choice.getWindow().getDecorView(), "按键(131)"));
        Pages.tap(choice.getWindow().getDecorView(), "下一首");
        assertEquals("{\"131\":\"next\"}", a.getSharedPreferences("key_binding", Context.MODE_PRIVATE).getString("map", ""));
        assertNotNull(Pages.text(a.getWindow().getDecorView(), "按键(131)"));

        // the bound key is consumed and sent as a media key; an unbound one passes through
        assertTrue(svc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
        assertFalse(svc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2)));
        List<KeyEvent> sent = shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents();
        assertEquals(2, sent.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, sent.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, sent.get(1).getAction());
    }
}
