package com.welrerio.launcher.lyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.welrerio.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInHttps;

/** Subsonic settings: save the fields, then test them against the stand-in server (right and wrong password). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SubsonicSettingsActivityTest {

    /**
     * Clicks test, then polls up to 100 rounds of 50 ms (about 5 s) while the result still shows
     * the connecting text. Each round idles the main looper so that a result posted from the
     * background can land. Returns whatever text is shown at the end, even if it still reads as
     * connecting.
     */
    private static String test(SubsonicSettingsActivity a) throws Exception {
        a.findViewById(R.id.btn_test).performClick();
        TextView r = a.findViewById(R.id.txt_result);
        for (int i = 0; i < 100 && "连接中…".contentEquals(r.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return r.getText().toString();
    }

    @Test public void saveThenTestAgainstTheServer() throws Exception {
        StandInHttps.start();
        SubsonicSettingsActivity a = Robolectric.buildActivity(SubsonicSettingsActivity.class).setup().get();
        a.enableSwitch.setChecked(true);
        a.baseUrlLanInput.setText("subsonic.home.arpa");
        a.userInput.setText("car");
        a.passwordInput.setText("wrong");
        a.findViewById(R.id.btn_save).performClick();
        SharedPreferences p = a.getSharedPreferences("subsonic_lyric", 0);
        assertTrue(p.getBoolean("enabled", false));
        assertEquals("subsonic.home.arpa", p.getString("base_url_lan", ""));
        // test(a) runs twice here, once for the assertion message and once for the check, and each
        // call is a separate connection attempt.
        assertTrue(test(a), test(a).startsWith("内网 被拒绝"));

        a.passwordInput.setText("s3cret");
        assertTrue(test(a).startsWith("内网 连接成功"));
        assertEquals("s3cret", p.getString("password", ""));
    }
}
