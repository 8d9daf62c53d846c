/*
 * Robolectric tests of the launcher desktop, reached through ActivationActivity's trial button,
 * and of AllAppsActivity, on a 1920×720 landscape configuration. Each activity is built through
 * open, which stores its controller in the static opened list so closeAll can pause, stop and
 * destroy it after the test. Other test classes reuse desktop, closeAll and the weather helpers.
 * setUp registers MUSIC as a launchable activity so the all-apps list has something to tap.
 * Asynchronous results are awaited by sleeping and idling the main looper in bounded loops.
 */
package com.welrerio.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.diag.CarBroadcastReceiver;
import com.welrerio.launcher.ui.GlassCardView;
import com.welrerio.launcher.ui.WallpaperPager;
import com.welrerio.launcher.ui.WeatherCardView;
import core.CardTheme;
import perf.AdbChannelStatus;
import perf.CardSpec;
import standin.StandInHttps;
import standin.WeatherStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The desktop behind the gate (reached through the trial button): clock, dock, cards, all apps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land")
public class LauncherDesktopTest {
    /**
     * Given a MAIN/LAUNCHER filter in setUp; the dock and all-apps tests pick and launch it.
     */
    static final ComponentName MUSIC = new ComponentName("com.example.music", "com.example.music.Main");

    @Before
    public void setUp() {
        // The filter added next is what makes MUSIC appear as a launchable app in queries for
        // launcher activities.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(MUSIC);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(MUSIC, f);
    }

    /**
     * Static and shared across test classes, and emptied only by closeAll, so any class that opens
     * screens through open or desktop must call closeAll after each test.
     */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() drives the activity to resumed. The controller is kept so closeAll can later
        // take it down in lifecycle order.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Screens of a test are closed after it, so their views don't follow the cars and players of later tests. */
    static void closeAll() {
        // Each controller goes through pause, stop and destroy. The list is then cleared, so a
        // second call does nothing.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        opened.clear();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    static LauncherActivity desktop() {
        // The gate is opened without an intent. Its trial button starts the desktop, and that
        // started intent is handed to open so the desktop gets exactly what the gate sent; the
        // idle lets setup's posted work run before callers read views.
        ActivationActivity gate = open(ActivationActivity.class, null);
        gate.findViewById(R.id.btn_trial_later).performClick();
        LauncherActivity l = open(LauncherActivity.class, shadowOf(gate).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        return l;
    }

    static Intent next(Activity a) {
        // Idles first so starts posted by a click have happened. getNextStartedActivity then pops
        // one intent, or returns null if nothing started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /** The all-apps list loads on a worker thread and lands on the main looper. */
    static GridView grid(AllAppsActivity apps) throws InterruptedException {
        // Waits at most 200 × 20 ms for apps to fill. If it stays empty the grid is still
        // returned, and tap then finds nothing to click.
        for (int i = 0; i < 200 && apps.apps.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ViewGroup root = (ViewGroup) ((ViewGroup) apps.findViewById(android.R.id.content)).getChildAt(0);
        // The grid is taken as the second child of the content root's first view, so this lookup
        // depends on that layout order.
        return (GridView) root.getChildAt(1);
    }

    static void tap(AllAppsActivity apps, String pkg) throws InterruptedException {
        GridView g = grid(apps);
        for (int pos = 0; pos < apps.apps.size(); pos++) {
            // Clicks every position whose path equals pkg, passing pos as both position and id; no
            // match means no click.
            if (pkg.equals(apps.apps.get(pos).path)) g.performItemClick(null, pos, pos);
        }
    }

    @Test
    public void desktopShowsClockDockAndCardsAndItsButtonsOpenTheirScreens() {
        // a car just started: no player has told the launcher of a track (earlier tests' players left one in this JVM)
        albumart.MediaRepository.instance = new albumart.MediaRepository(RuntimeEnvironment.getApplication());
        LauncherActivity l = desktop();
        assertTrue(((TextView) l.findViewById(R.id.txt_date)).getText().toString().contains("月"));
        assertTrue(((TextView) l.findViewById(R.id.txt_lunar)).getText().length() > 0);
        // Five dock slots are expected, whether filled or empty.
        assertEquals(5, ((ViewGroup) l.findViewById(R.id.dock_favorites)).getChildCount());
        // nothing plays: the hint says so
        assertTrue(l.findViewById(R.id.txt_center_hint).isShown());
        assertEquals("暂无播放的音乐", ((TextView) l.findViewById(R.id.txt_center_hint)).getText().toString());
        ViewGroup strip = l.findViewById(R.id.card_scroll);
        // One strip child per CardSpec returned by AdbChannelStatus.load.
        assertEquals(AdbChannelStatus.load(l).size(), strip.getChildCount());
        // a built-in card fills the strip's full 223dp height
        assertEquals(Math.round(223 * l.getResources().getDisplayMetrics().density), strip.getChildAt(0).getHeight());
        l.findViewById(R.id.dock_apps).performClick();
        // Each dock button is checked by the class name of the activity it started.
        assertEquals(AllAppsActivity.class.getName(), next(l).getComponent().getClassName());
        l.findViewById(R.id.dock_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), next(l).getComponent().getClassName());
    }

    @Test
    public void followingTheSystemTheFirstDayNightChangeAfterBootAndTheThemeButtonRethemeTheDesktopAndItsClockCard() {
        LauncherActivity l = desktop();
        View theme = l.findViewById(R.id.dock_theme);
        // The description names the theme the button would switch to, so by day it offers dark.
        assertEquals("切换深色", theme.getContentDescription());
        // the clock card, first drawn by day, and its digits follow each switch
        GlassCardView clock = (GlassCardView) ((ViewGroup) l.findViewById(R.id.card_scroll).findViewWithTag("clock")).getChildAt(0);
        // The card is drawn once into an off-screen 400×300 bitmap before its theme is read.
        clock.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
        assertEquals(CardTheme.LIGHT, clock.theme);
        // Adding the night qualifier and broadcasting ACTION_CONFIGURATION_CHANGED plays the
        // system's day-night change. After idling, both the card and its DigitalClockView must be
        // DARK.
        RuntimeEnvironment.setQualifiers("+night");
        l.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("切换浅色", theme.getContentDescription());
        assertEquals(CardTheme.DARK, clock.theme);
        assertEquals(CardTheme.DARK, ((DigitalClockView) clock.getChildAt(0)).theme);
        // The button then turns both back to LIGHT even though the system configuration is still
        // night.
        theme.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CardTheme.LIGHT, clock.theme);
        assertEquals(CardTheme.LIGHT, ((DigitalClockView) clock.getChildAt(0)).theme);
    }

    /** Where the desktop's wallpaper view puts its picture when it draws now. */
    static RectF drawn(WallpaperPager pager) {
        // A one-element array lets the anonymous Canvas store the destination; null comes back if
        // draw never calls this drawBitmap overload.
        RectF[] at = new RectF[1];
        pager.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) {
                // The rect is copied, so the value kept is the one passed at draw time.
                at[0] = new RectF(dst);
            }
        });
        return at[0];
    }

    @Test
    public void aStillWallpaperDriftsSlightlyWhileTheBreathingEffectIsOnAndStaysStillWhenOff() throws Exception {
        WallpaperPager pager = desktop().findViewById(R.id.wallpaper_pager);
        // Waits until the wallpaper picture is loaded, since drawn needs a bitmap to record.
        Pages.until(() -> pager.mainBitmap != null);
        RectF before = drawn(pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        RectF after = drawn(pager);
        // The offsets summed over x and y must move but stay under a fiftieth of the width; for a
        // 1920 px wide view that limit is 38.4 px.
        assertNotEquals(before, after);
        assertTrue(Math.abs(after.left - before.left) + Math.abs(after.top - before.top) < pager.getWidth() / 50f);

        // Tapping the breathing-effect entry in the settings screen turns the effect off, after
        // which five seconds must leave the rect unchanged.
        Pages.tap(Pages.window(Pages.open(DesktopSettingsActivity.class, "hub")), "静态壁纸视差呼吸效果");
        before = drawn(pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(before, drawn(pager));
    }

    @Test
    public void emptyDockSlotPicksAnAppFromAllAppsLaunchesItAndIsRemovedFromItsMenu() throws Exception {
        LauncherActivity l = desktop();
        ViewGroup dock = l.findViewById(R.id.dock_favorites);
        // Slot 2 starts empty, so clicking it starts all apps with the pick extra set.
        dock.getChildAt(2).performClick();
        Intent pick = next(l);
        assertTrue(pick.getBooleanExtra("pick", false));
        // Opened with the same intent, the all-apps screen in pick mode finishes with a result
        // instead of launching the app.
        AllAppsActivity apps = open(AllAppsActivity.class, pick);
        tap(apps, MUSIC.getPackageName());
        assertTrue(apps.isFinishing());
        // The picker's result code and intent reach the desktop through receiveResult with the
        // request intent it started.
        shadowOf(l).receiveResult(pick, shadowOf(apps).getResultCode(), shadowOf(apps).getResultIntent());

        // The pick is saved at index 2 of the dock items, and the dock still shows five slots.
        assertEquals(MUSIC.getPackageName(), adb.provider.AmStackParser.loadDockItems(l).get(2).packageName);
        assertEquals(5, dock.getChildCount());
        dock.getChildAt(2).performClick();
        assertEquals(MUSIC, next(l).getComponent());

        // Removing the app from the long-press menu stores an empty package name and the slot
        // reverts to its add description.
        dock.getChildAt(2).performLongClick();
        Pages.tap(Pages.dialog(), "移出 DOCK");
        assertEquals("", adb.provider.AmStackParser.loadDockItems(l).get(2).packageName);
        assertEquals("添加应用", dock.getChildAt(2).getContentDescription());
    }

    @Test
    public void allAppsGridLaunchesTheTappedApp() throws Exception {
        AllAppsActivity apps = open(AllAppsActivity.class, null);
        tap(apps, MUSIC.getPackageName());
        // A launch from the all-apps screen must carry FLAG_ACTIVITY_NEW_TASK.
        Intent launched = next(apps);
        assertEquals(MUSIC.getPackageName(), launched.getComponent().getPackageName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void longPressEntersCardEditingAndDoneSavesTheShownOrder() {
        LauncherActivity l = desktop();
        ViewGroup strip = l.findViewById(R.id.card_scroll);
        // A long press on the first card shows the edit toolbar.
        strip.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, l.findViewById(R.id.edit_toolbar).getVisibility());
        l.findViewById(R.id.btn_edit_add).performClick();
        assertEquals(CardPickerActivity.class.getName(), next(l).getComponent().getClassName());
        // generation is read before saving. Done must raise it by exactly one, and the saved ids
        // must match the strip's child tags position by position.
        int gen = AdbChannelStatus.generation;
        l.findViewById(R.id.btn_edit_done).performClick();
        assertEquals("卡片顺序已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, l.findViewById(R.id.edit_toolbar).getVisibility());
        assertEquals(gen + 1, AdbChannelStatus.generation);
        List<CardSpec> saved = AdbChannelStatus.load(l);
        for (int i = 0; i < strip.getChildCount(); i++) assertEquals(strip.getChildAt(i).getTag(), saved.get(i).id);
    }

    /** The desktop (through the trial) with the weather service at url. */
    static LauncherActivity weatherDesktop(String url) throws Exception {
        // commit writes the url synchronously, so the desktop reads the new address when it
        // starts.
        StandInHttps.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("xp_weather", 0).edit().putString("url", url).commit();
        // the desktop registers the car probe once per process; this test's app needs its own
        CarBroadcastReceiver.ARMED = false;
        return desktop();
    }

    static WeatherCardView weatherCard(LauncherActivity l) {
        // The weather card is the first child of the strip view tagged weather.
        return (WeatherCardView) ((ViewGroup) l.findViewById(R.id.card_scroll).findViewWithTag("weather")).getChildAt(0);
    }

    static void carIsIn(String city) {
        // The city goes in the cityName extra of the location broadcast, sent through the
        // application.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.leapmotor.location.BROADCAST").putExtra("cityName", city));
    }

    @Test
    public void weatherCardShowsTheWeatherOfTheCarsCityAndFollowsTheCar() throws Exception {
        // After the first city arrives, the card shows its temperature, a condition, a subtitle
        // with the city name without its 市 suffix plus the wind, and a first forecast row.
        WeatherCardView card = weatherCard(weatherDesktop("http://" + WeatherStandIn.HOST + "/weather"));
        carIsIn("杭州市");
        Pages.until(() -> "12°".equals(card.temperature));
        assertEquals("多云", card.condition);
        assertEquals("杭州 东风2级", card.subtitle);
        assertEquals("明天 阴 13℃ 6℃", String.join(" ", card.forecast[0]));
        // A second city triggers a new fetch, and the card switches to that city's values.
        carIsIn("上海市");
        Pages.until(() -> "10°".equals(card.temperature));
        assertEquals("小雨", card.condition);
        // a desktop opened again shows the cached weather at once (the weather was fetched minutes ago)
        WeatherCardView again = weatherCard(open(LauncherActivity.class, null));
        Pages.idle();
        assertEquals("10°", again.temperature);
    }

    @Test
    public void weatherCardKeepsDashesAndShowsWhyWhenTheServiceIsUnreachable() throws Exception {
        // The same host on port 9 leaves the card's temperature at its dashes, while the subtitle
        // gains the error prefix.
        WeatherCardView card = weatherCard(weatherDesktop("http://" + WeatherStandIn.HOST + ":9/weather"));
        carIsIn("杭州市");
        Pages.until(() -> card.subtitle.startsWith("天气取不到："));
        assertEquals("--", card.temperature);
    }
}
