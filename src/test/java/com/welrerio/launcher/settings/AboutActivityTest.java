package com.welrerio.launcher.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInHttps;

/** 关于：应用名、版本、包名；“检查更新”在后台问更新服务器，结果写回这一行。 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AboutActivityTest {
    @After
    public void tearDown() {
        System.clearProperty("standin.update.version");
    }

    /**
     * The row's parent holds the click listener. Polls up to 300 rounds of 50 ms, about 15 s,
     * while the text still reads the checking message.
     */
    private static String check(AboutActivity a) throws Exception {
        ((android.view.View) a.urlView.getParent()).performClick();
        for (int i = 0; i < 300 && a.urlView.getText().toString().equals("正在检查…"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a.urlView.getText().toString();
    }

    @Test
    public void showsTheAppAndChecksForUpdates() throws Exception {
        StandInHttps.start();
        // the server has the version installed (versionCode 1): nothing newer
        System.setProperty("standin.update.version", "1");
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        StringBuilder shown = new StringBuilder();
        android.widget.LinearLayout rows = a.findViewById(com.welrerio.launcher.R.id.page_container);
        // Joins each row's value with a trailing '|', for example "1.0
        // (1)|...|com.welrerio.launcher|", so a value can be matched whole between separators.
        for (int i = 0; i < rows.getChildCount(); i++) shown.append(((android.widget.TextView) rows.getChildAt(i).findViewById(com.welrerio.launcher.R.id.row_value)).getText()).append('|');
        assertTrue(shown.toString(), shown.toString().startsWith("1.0 (1)|"));
        assertTrue(shown.toString(), shown.toString().contains("|com.welrerio.launcher|"));
        String up = check(a);
        assertTrue(up, up.startsWith("已是最新版本"));

        // apply() updates the in-memory preferences at once, so the next check already reads the
        // new address.
        a.getSharedPreferences("xp_update", 0).edit().putString("url", "https://download.launcher.example/nothing").apply();
        String failed = check(a);
        assertTrue(failed, failed.startsWith("检查失败"));
    }
}
