/*
 * Runs VoiceActionTask kind 0 with colon-separated action strings and reads the broadcasts it
 * sends from the application's shadow. Lamp and pedestrian-alert actions go out with "type" and
 * "state" extras. Reading lights and windows go out as a JSON carControl command in the "value"
 * extra. The reading-light path sends nothing until the speech service package is installed.
 * TaskRepository.appContext is set before any task runs.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Lamps, reading lights, the pedestrian alert and windows from task actions (VoiceActionTask kind 0). */
@RunWith(RobolectricTestRunner.class)
public class CarActionTaskTest {

    /**
     * Returns the most recent broadcast. If nothing has been sent yet, the get(-1) throws.
     */
    private static Intent last(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void lampActionsSendTheCarSignals() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TaskRepository.appContext = app;
        // OPEN becomes state 1, and "后雾灯" becomes the CARLIGHT_REARFOGCTL type.
        new VoiceActionTask(0, "CARLIGHT:OPEN:后雾灯").run();
        assertEquals("com.leapmotor.speech.tocarcontrol", last(app).getAction());
        assertEquals("CARLIGHT_REARFOGCTL", last(app).getStringExtra("type"));
        assertEquals(1, last(app).getIntExtra("state", -1));
        // The trailing 0 is passed through as state 0.
        new VoiceActionTask(0, "PEDESTRIANS:0").run();
        assertEquals("PEDESTRIANS_ALERT", last(app).getStringExtra("type"));
        assertEquals(0, last(app).getIntExtra("state", -1));

        // The count is kept so the next two actions can be shown to send nothing: "雾灯" does not
        // name front or rear, and the reading light has no speech package yet.
        int before = shadowOf(app).getBroadcastIntents().size();
        new VoiceActionTask(0, "CARLIGHT:OPEN:雾灯").run();
        new VoiceActionTask(0, "READINGLIGHT:OPEN:前左阅读灯").run();
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());

        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.leapmotor.leapmotoriflyspeechservice";
        // With this package installed, the reading-light action is sent as a JSON command.
        shadowOf(app.getPackageManager()).installPackage(pi);
        new VoiceActionTask(0, "READINGLIGHT:CLOSE:前左阅读灯").run();
        // The JSON holds focus "carControl", and semantic.name and semantic.operation carry the
        // part and the operation word from the action string.
        JSONObject body = new JSONObject(last(app).getStringExtra("value"));
        assertEquals("carControl", body.getString("focus"));
        assertEquals("前左阅读灯", body.getJSONObject("semantic").getString("name"));
        assertEquals("CLOSE", body.getJSONObject("semantic").getString("operation"));

        // Windows (and the other body parts) go out as a carControl command naming the part.
        new VoiceActionTask(0, "VOICE:carControl:OPEN:所有窗户").run();
        body = new JSONObject(last(app).getStringExtra("value"));
        assertEquals("所有窗户", body.getJSONObject("semantic").getString("name"));
        assertEquals("OPEN", body.getJSONObject("semantic").getString("operation"));
    }
}
