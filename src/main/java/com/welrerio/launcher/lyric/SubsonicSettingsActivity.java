/*
 * Settings screen for a Subsonic lyric source. onCreate binds the layout's switch, text fields and
 * result view, fills them from the private "subsonic_lyric" preferences with false or empty
 * defaults, and attaches save and test click handlers that are each given this activity. The
 * views, preferences and single-thread executor are public fields, so code holding the activity,
 * such as those handlers, can reach them. The fields stay null until onCreate has run, and
 * onDestroy stops the executor.
 */
package com.welrerio.launcher.lyric;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.welrerio.launcher.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import core.BackClickListener;
import internal.PasswordPrefs;
import internal.SettingsActionListener;

public class SubsonicSettingsActivity extends Activity {

    public static final int DEFAULT_STATE = 0;

    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public SharedPreferences prefs;

    public Switch enableSwitch;
    public EditText baseUrlInput;
    public EditText baseUrlLanInput;
    public EditText userInput;
    public EditText passwordInput;
    public TextView resultText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subsonic_settings);
        findViewById(R.id.settings_btn_back).setOnClickListener(new BackClickListener(this, 7));

        // MODE_PRIVATE keeps this file readable only by this app; the keys read below are the ones
        // the form edits.
        prefs = getSharedPreferences("subsonic_lyric", MODE_PRIVATE);

        enableSwitch = (Switch) findViewById(R.id.sw_enable);
        baseUrlInput = (EditText) findViewById(R.id.et_base);
        baseUrlLanInput = (EditText) findViewById(R.id.et_base_lan);
        userInput = (EditText) findViewById(R.id.et_user);
        passwordInput = (EditText) findViewById(R.id.et_pwd);
        resultText = (TextView) findViewById(R.id.txt_result);

        enableSwitch.setChecked(prefs.getBoolean("enabled", false));
        baseUrlInput.setText(prefs.getString("base_url", ""));
        baseUrlLanInput.setText(prefs.getString("base_url_lan", ""));
        userInput.setText(prefs.getString("user", ""));
        // The password is read through a helper rather than as a plain string key, unlike the
        // three fields above.
        passwordInput.setText(PasswordPrefs.getPassword(prefs));

        // Both buttons share one listener class and differ only in the integer passed with the
        // activity.
        findViewById(R.id.btn_save).setOnClickListener(new SettingsActionListener(this, 0));
        findViewById(R.id.btn_test).setOnClickListener(new SettingsActionListener(this, 1));
    }

    @Override
    public final void onDestroy() {
        // shutdownNow interrupts a running task and drops queued ones, so no work keeps running
        // after the screen is gone.
        executor.shutdownNow();
        super.onDestroy();
    }
}
