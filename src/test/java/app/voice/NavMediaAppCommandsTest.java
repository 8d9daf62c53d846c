/*
 * Says commands in a listening round opened through VoiceRig and checks each spoken reply together
 * with its effect: started activity intents, car commands broadcast to the car's speech service,
 * the clipboard, accessibility global actions and RadioState. Apps are added per test through
 * Robolectric's package manager, so a command can find nothing to open until install has run.
 * lastStarted peeks at the queued started-activity intents without removing one. The radio test
 * resets static radio state first, because it outlives the app of an earlier test.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import com.welrerio.launcher.xiaoxiao.DoubaoA11y;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import radio.AdbDisplayHelper;
import radio.ChannelInfo;
import radio.RadioState;
import radio.RadioStations;
import standin.StandInHttps;

/** The router's navigation, media, radio, screen, window and app families, each said in a listening round. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NavMediaAppCommandsTest {
    @Before
    public void setUp() {
        VoiceRig.setUp();
        // cont_mode always keeps a round listening after each reply, so one key press serves every
        // say in a test.
        VoiceRig.app.getSharedPreferences("xp_xiaoxiao", 0).edit().putString("cont_mode", "always").commit();
        VoiceRig.pressVoiceKey();
    }

    /** Installs an app with a launcher activity, and (scheme != null) one that takes VIEW links of that scheme. */
    private static void install(String pkg, String label, String scheme) throws Exception {
        ShadowPackageManager pm = shadowOf(VoiceRig.app.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo ai = pm.addActivityIfNotPresent(main);
        // Both the activity and application labels are set, since a command finds the app by this
        // name, e.g. 打开微信 for com.tencent.wecar.
        ai.nonLocalizedLabel = label;
        ai.applicationInfo.nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter makes the package launchable, which 打开微信 in windowsAndApps
        // relies on.
        pm.addIntentFilterForActivity(main, launcher);
        if (scheme != null) {
            IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
            view.addCategory(Intent.CATEGORY_DEFAULT);
            view.addDataScheme(scheme);
            pm.addIntentFilterForActivity(main, view);
        }
    }

    private static Intent lastStarted() {
        return shadowOf(VoiceRig.app).peekNextStartedActivity();
    }

    @Test
    public void homeAddressAndMapSearchWithCandidates() throws Exception {
        install("com.autonavi.amapauto.lpmt", "高德地图", "androidauto");
        // With no home address saved, 回家 answers with a hint instead of navigating.
        assertEquals("还没记住家的地址，说「记住我家是xx」", VoiceRig.say("回家"));
        assertEquals("记住了，家是人民路1号", VoiceRig.say("记住我家是人民路1号"));
        assertEquals("正在导航去人民路1号", VoiceRig.say("回家"));
        // Navigation goes out as a VIEW link in the installed map's androidauto scheme.
        assertTrue(lastStarted().getDataString().startsWith("androidauto://keywordNavi?"));
        assertEquals("已打开地图", VoiceRig.say("打开地图"));

        StandInHttps.start();
        // Place search needs amap_key in xp_xiaoxiao, and its answer arrives asynchronously, hence
        // the polling loop below.
        VoiceRig.app.getSharedPreferences("xp_xiaoxiao", 0).edit().putString("amap_key", "0123456789abcdef0123").commit();
        VoiceRig.say("导航去西湖");
        // Polls up to 50 times, sleeping 100 ms and idling the looper 100 ms each time, until the
        // last spoken line starts with 搜到; get(size - 1) needs a line already spoken, which the
        // commands above provide.
        for (int i = 0; i < 50 && !VoiceRig.tts.spoken.get(VoiceRig.tts.spoken.size() - 1).startsWith("搜到"); i++) {
            Thread.sleep(100);
            VoiceRig.idle(100);
        }
        assertEquals("搜到2个，第一个是西湖风景名胜区，要说第几个？", VoiceRig.tts.spoken.get(VoiceRig.tts.spoken.size() - 1));
        VoiceRig.idle(1000);
        assertEquals("正在导航去第2个：西湖文化广场", VoiceRig.say("第2个"));
        Intent nav = lastStarted();
        // The chosen second candidate's coordinates travel as the lat and lon query parameters.
        assertTrue(nav.getDataString().contains("&lat=30.274924&lon=120.166498"));
    }

    @Test
    public void mediaScreenAndSongSearch() throws Exception {
        assertEquals("已下发：音量调大", VoiceRig.say("音量调大"));
        // The latest car command must be the volume step; the message shows the command when the
        // check fails.
        String cmd = VoiceRig.carCommands().get(VoiceRig.carCommands().size() - 1);
        assertTrue(cmd, cmd.contains("VOLUME_PLUS"));
        // With no music app installed, the title only goes to the clipboard.
        assertEquals("没有可用的搜歌入口，歌名已复制到剪贴板", VoiceRig.say("播放晴天"));
        install("com.tencent.qqmusiccar", "QQ音乐", "qqmusiccar");
        // without the accessibility service the title can't be typed in the player: it waits on the clipboard
        assertEquals("已打开QQ音乐，歌名已复制，请粘贴搜索", VoiceRig.say("播放晴天"));
        assertTrue(lastStarted().getDataString().startsWith("qqmusiccar://qqmusic.com/ui/search?p="));
        ClipboardManager cm = (ClipboardManager) VoiceRig.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("晴天", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void windowsAndApps() throws Exception {
        assertEquals("系统分屏要无障碍服务，现在没连上", VoiceRig.say("打开系统分屏"));
        DoubaoA11y a11y = Robolectric.setupService(DoubaoA11y.class);
        ReflectionHelpers.callInstanceMethod(a11y, "onServiceConnected"); // the system connects it
        assertEquals("已返回上一屏", VoiceRig.say("返回上一页"));
        // Index 0: 返回上一页 is the first global action this service performs.
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, (int) shadowOf(a11y).getGlobalActionsPerformed().get(0));
        install("com.tencent.wecar", "微信", null);
        assertEquals("已在本机打开：微信", VoiceRig.say("打开微信"));
        assertEquals("com.tencent.wecar", lastStarted().getPackage());
    }

    private static void waitForStation(String name) throws Exception {
        // Up to 100 rounds until state is 2 and the channel has the given name; the two asserts
        // after it report which condition failed.
        for (int i = 0; i < 100 && !(RadioState.current().state == 2 && name.equals(RadioState.current().channel.name)); i++) {
            VoiceRig.idle(100); // the stream prepares in 100 ms
            Thread.sleep(20);
        }
        assertEquals(2, RadioState.current().state);
        assertEquals(name, RadioState.current().channel.name);
    }

    @Test
    public void radioPlaysAndStepsByVoice() throws Exception {
        // the radio controller keeps the first application it was given, which an earlier test's is
        ReflectionHelpers.setStaticField(AdbDisplayHelper.class, "instance", null);
        // Both static station lists are nulled and the radio stopped, so nothing from an earlier
        // test carries over.
        RadioStations.cache = RadioStations.stations = null;
        RadioState.current().stop();
        for (ChannelInfo c : RadioStations.BUILTIN) {
            // Gives each built-in URL a one-hour length and a 100 ms prepare delay, so
            // ShadowMediaPlayer can prepare every station.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.url), new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        }
        assertEquals("已打开网络电台", VoiceRig.say("播放收音机"));
        waitForStation("中国之声");
        assertEquals("已换到下一个台", VoiceRig.say("收音机下一个台"));
        waitForStation("经济之声");
        // The switch is saved in xp_radio under last as BUILTIN[1]'s URL, the entry after the
        // first station played.
        assertEquals(RadioStations.BUILTIN[1].url, VoiceRig.app.getSharedPreferences("xp_radio", 0).getString("last", ""));
        assertEquals("已关闭电台", VoiceRig.say("关闭电台"));
        // A second 关闭电台 finds nothing playing and says so.
        assertEquals("电台没在播放", VoiceRig.say("关闭电台"));
    }
}
