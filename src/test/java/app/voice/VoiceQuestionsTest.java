package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.diag.CarBroadcastReceiver;
import app.launcher.StartupTask;
import com.welrerio.launcher.ActivationActivity;
import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.Pages;
import com.welrerio.launcher.R;
import com.welrerio.launcher.XpApp;
import standin.StandInHttps;
import standin.WeatherStandIn;
import weather.WallpaperStore;

/** XpControlReceiver what=ask speaks the model's answer; a car-data question is handed to the car's own assistant; a weather question is answered from the desktop weather; the boot step silences the greeting and feeds the news to the chat. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VoiceQuestionsTest {
    @Before
    public void setUp() throws Exception {
        VoiceRig.setUp();
        StandInHttps.start();
        VoiceRig.app.getSharedPreferences("doubao_ai", 0).edit().putString("ark_key", "ark-0123456789abcdef").commit();
    }

    @Test
    public void askBroadcastSpeaksTheAnswer() throws Exception {
        VoiceRig.app.sendBroadcast(new Intent("com.welrerio.CAR_CONTROL").setPackage(VoiceRig.app.getPackageName())
                .putExtra("what", "ask").putExtra("q", "怎么一次说两件事"));
        for (int i = 0; i < 80 && VoiceRig.tts.spoken.isEmpty(); i++) {
            VoiceRig.idle(100);
            Thread.sleep(20);
        }
        assertEquals("一句话里可以用「然后」连着说两件事，比如「打开空调然后开窗」。", VoiceRig.tts.spoken.get(0));
    }

    @Test
    public void carDataQuestionGoesToTheCar() throws Exception {
        VoiceRig.pressVoiceKey();
        assertTrue(VoiceRig.stt.say("还能跑多远"));
        VoiceRig.idle(300);
        assertEquals("听到：还能跑多远\n这项由车机实时计算，交给原车播报", VoiceRig.hud());
        assertEquals("续航", ApiClient.pendingCarDataKey);
        String sent = VoiceRig.carCommands().get(VoiceRig.carCommands().size() - 1);
        assertTrue(sent, sent.contains("vehicleInfo") && sent.contains("续航"));
        // the car's own assistant speaks the value; after 1200 ms the query is settled
        VoiceRig.idle(1300);
        assertNull(ApiClient.pendingCarDataKey);
        assertTrue(VoiceRig.tts.spoken.isEmpty());
    }

    @Test
    public void weatherQuestionIsAnsweredFromTheDesktopWeather() throws Exception {
        // the desktop (through the trial) fetches the weather of the car's city from the weather service into its cache
        VoiceRig.app.getSharedPreferences("xp_weather", 0).edit().putString("url", "http://" + WeatherStandIn.HOST + "/weather").commit();
        CarBroadcastReceiver.ARMED = false;
        ActivationActivity gate = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        gate.findViewById(R.id.btn_trial_later).performClick();
        Robolectric.buildActivity(LauncherActivity.class, shadowOf(gate).getNextStartedActivity()).setup();
        VoiceRig.app.sendBroadcast(new Intent("com.leapmotor.location.BROADCAST").putExtra("cityName", "北京市"));
        Pages.until(() -> WallpaperStore.getCachedWeather(VoiceRig.app) != null);
        VoiceRig.pressVoiceKey();
        assertEquals("今天 晴 3℃ 北京 北风3级", VoiceRig.say("今天天气怎么样"));
        assertEquals("明天 多云 4℃ -3℃", VoiceRig.say("明天天气怎么样"));
    }

    @Test
    public void bootSilencesTheGreetingAndFeedsTheNewsToTheChat() throws Exception {
        // the car is online (the feed is fetched only then)
        ConnectivityManager cm = VoiceRig.app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // the voice boot step runs once per process, and an earlier test's app may have run it: wait for it, then run it in this app
        for (int i = 0; i < 100 && !XiaoxiaoStartup.started; i++) Thread.sleep(50);
        XiaoxiaoStartup.started = false;
        ApiClient.newsFeedStarted = false;
        ApiClient.newsCache = null;
        new StartupTask((XpApp) VoiceRig.app, 9).run();
        VoiceRig.idle(4100);
        assertTrue(VoiceRig.carCommands().toString(), VoiceRig.carCommands().stream().anyMatch(c -> c.contains("唤醒应答语") && c.contains("CLOSE")));
        assertTrue(VoiceRig.app.getSharedPreferences("xp_xiaoxiao", 0).getLong("greeting_sent_uptime", -1L) >= 0);
        for (int i = 0; i < 100 && ApiClient.newsCache == null; i++) Thread.sleep(50);
        assertTrue(String.valueOf(ApiClient.newsCache), ApiClient.newsCache.contains("新能源汽车销量再创新高"));
        VoiceRig.pressVoiceKey();
        String said = VoiceRig.say("新能源汽车销量有什么新闻");
        assertTrue(said, said.contains("新能源汽车销量再创新高"));
    }
}
