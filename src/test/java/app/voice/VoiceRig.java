package app.voice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.core.VikaGoogleRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.CarSpeechToTextService;
import standin.CarTtsService;

/**
 * The car as the voice tests need it: its speech-to-text and TTS services bound to the stand-ins,
 * its speech service installed, the voice switch on, replies through the car TTS
 * (xp_doubao.edge_tts_on=false), the boot quiet minute over, and the voice-key receiver registered
 * as StartupTask 9 registers it. The voice classes keep their state in statics, which outlive one
 * test's app, so the connections are reset here.
 */
public final class VoiceRig {
    public static final String VOICE_KEY = "com.leapmotor.action.VOICE.CTRL";
    public static Application app;
    public static CarSpeechToTextService stt;
    public static CarTtsService tts;

    private VoiceRig() {}

    public static Application setUp() {
        app = RuntimeEnvironment.getApplication();
        SpeechToTextController.speechService = null;
        SpeechToTextController.serviceBound = false;
        SpeechToTextController.startOnBind = false;
        SpeechToTextController.listening = false;
        TtsBridge.service = null;
        TtsBridge.serviceBound = false;
        TtsBridge.audioManager = null;
        TtsBridge.audioFocusHeld = false;
        ToastHelper.windowManager = null;
        ToastHelper.toastView = null;
        VoiceHelper.lastKeyAt = 0L;
        VoiceController.armTimeMillis = 0L;
        VoiceController.voiceArmed = false;
        VoiceController.applyContinuousMode("off");
        stt = new CarSpeechToTextService();
        tts = new CarTtsService();
        // the intents SpeechToTextController.bindSpeechService and TtsBridge.bindRemoteService bind
        Intent asr = new Intent("com.leapmotor.speechtotext.service.action").setComponent(CarSpeechToTextService.COMPONENT);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(asr, CarSpeechToTextService.COMPONENT, stt);
        Intent ttsIntent = new Intent().setComponent(CarTtsService.COMPONENT);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ttsIntent, CarTtsService.COMPONENT, tts);
        PackageInfo speech = new PackageInfo();
        speech.packageName = "com.leapmotor.leapmotoriflyspeechservice";
        shadowOf(app.getPackageManager()).installPackage(speech);
        app.getSharedPreferences("xp_xiaoxiao", 0).edit().putBoolean("voice_on", true).commit();
        app.getSharedPreferences("xp_doubao", 0).edit().putBoolean("edge_tts_on", false).commit();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        IntentFilter f = new IntentFilter(VOICE_KEY);
        f.setPriority(Integer.MAX_VALUE);
        app.registerReceiver(new VikaGoogleRecognizer(4), f);
        return app;
    }

    public static void pressVoiceKey() {
        app.sendBroadcast(new Intent(VOICE_KEY));
        idle(300);
    }

    /** The user says text in the open round; returns what the car then speaks (waiting up to 8 s for a cloud answer). */
    public static String say(String text) throws Exception {
        int before = tts.spoken.size();
        assertTrue("no round is listening", stt.say(text));
        for (int i = 0; i < 80 && tts.spoken.size() == before; i++) {
            idle(100);
            if (tts.spoken.size() == before) Thread.sleep(20);
        }
        idle(500);
        return tts.spoken.size() > before ? tts.spoken.get(tts.spoken.size() - 1) : null;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The text the voice HUD shows now. */
    public static String hud() {
        idle(0);
        return ToastHelper.toastView == null ? null : ToastHelper.toastView.getText().toString();
    }

    /** The car-control commands (extra "value") broadcast to the car's speech service so far. */
    public static List<String> carCommands() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.iflytek.autofly.handMessage".equals(i.getAction())) out.add(i.getStringExtra("value"));
        }
        return out;
    }
}
