/*
 * Checks the floating island overlay through the single view held by IslandManager. Taps on the
 * settings and content pages, found by their visible text, write the island preferences and
 * resize, remove or re-text that view. An ISLAND_CONFIG broadcast to the app does the same from
 * outside, with its values limited. Navigation broadcasts fed through NaviSync decide whether the
 * island shows a guidance line or the current desktop lyric line. The island width is read from
 * its window layout params and compared with a share of the screen width.
 */
package island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrerio.launcher.ActivationActivity;
import com.welrerio.launcher.IslandContentActivity;
import com.welrerio.launcher.IslandSettingsActivity;
import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.R;
import com.welrerio.launcher.navigation.NavigationCardView;
import com.welrerio.launcher.lyrics.DesktopLyricView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.navi.NaviSync;
import java.util.List;

/** 灵动岛：设置页与显示内容页的改动存下并让岛重画；ISLAND_CONFIG 广播同样改到岛上。 */
@RunWith(RobolectricTestRunner.class)
public class IslandTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences sp;

    @Before
    public void setUp() {
        // IslandManager.instance is static and outlives a test, so it is dropped before each one.
        IslandManager.instance = null;
        sp = IslandPrefs.getPrefs(app);
    }

    /** 页面上写着这段文字的所有视图，按出现顺序。 */
    private static List<View> all(View v, String text, List<View> out) {
        // Depth-first, with a view checked before its children, so out lists matches in tree
        // order; the same list is filled and returned.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), text, out);
        return out;
    }

    /**
     * nth chooses among views with the same label, for example 0 for the first 低 (centre ratio)
     * and 1 for the second (passenger ratio). The walk then climbs to the nearest ancestor with a
     * click listener.
     */
    private static void click(Activity a, String text, int nth) {
        View v = all(a.getWindow().getDecorView(), text, new ArrayList<>()).get(nth);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Width in pixels from the island's window layout params.
     */
    private int islandWidth() {
        return ((WindowManager.LayoutParams) IslandManager.instance.view.getLayoutParams()).width;
    }

    @Test
    public void settingsAndContentPagesPersistAndRedrawTheIsland() {
        // Screen width in pixels, the base for every expected width: on a 1000 px screen, 高 gives
        // 750 and 低 gives 250.
        int screen = app.getResources().getDisplayMetrics().widthPixels;
        IslandSettingsActivity settings = Robolectric.buildActivity(IslandSettingsActivity.class).setup().get();
        click(settings, "高", 0);
        assertEquals(0.75f, IslandPrefs.getRatio(app, "center"), 0f);
        assertEquals("the island starts with the new width", Math.round(screen * 0.75f), islandWidth());
        click(settings, "低", 0);
        assertEquals(Math.round(screen * 0.25f), islandWidth());
        // The second 低 belongs to the passenger row, so it changes only the passenger ratio.
        click(settings, "低", 1);
        assertEquals(0.25f, IslandPrefs.getRatio(app, "passenger"), 0f);

        click(settings, "灵动岛", 1); // 0 是页标题
        // Switched off, the preference stores enabled=false; the manager instance stays, but its
        // view becomes null.
        assertFalse(sp.getBoolean("enabled", true));
        assertNull("switched off, the island is taken down", IslandManager.instance.view);

        IslandContentActivity content = Robolectric.buildActivity(IslandContentActivity.class).setup().get();
        // Each tap on 歌词 toggles show_lyric: the first tap turns it off and the second turns it
        // back on.
        click(content, "歌词", 0);
        assertFalse(sp.getBoolean("show_lyric", true));
        click(content, "歌词", 0);
        assertTrue("a second tap turns it back on", sp.getBoolean("show_lyric", false));
        // Index 1 picks the second 显示歌词 on the content page, which controls lyric_passenger.
        click(content, "显示歌词", 1);
        assertFalse(sp.getBoolean("lyric_passenger", true));
    }

    @Test
    public void islandConfigBroadcastWritesClampsAndRedraws() {
        // The ratio 0.5 makes the island half the screen wide, font 22 is in scaled pixels, alpha
        // 3 is below the floor and ends as 0.10, and lanes false is stored as show_lanes false.
        Intent config = new Intent("com.welrerio.ISLAND_CONFIG").setPackage(app.getPackageName())
                .putExtra("ratio_center", 0.5f).putExtra("font", 22).putExtra("alpha", 3).putExtra("lanes", false);
        app.sendBroadcast(config);
        shadowOf(Looper.getMainLooper()).idle();
        TextView island = IslandManager.instance.view;
        assertEquals(Math.round(app.getResources().getDisplayMetrics().widthPixels * 0.5f), islandWidth());
        // getTextSize returns pixels, and dividing by scaledDensity gives back 22 sp.
        assertEquals(22, island.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        assertEquals("alpha is at least 10 %", 0.10f, island.getAlpha(), 0.001f);
        assertFalse(sp.getBoolean("show_lanes", true));

        // center false takes the island view down.
        app.sendBroadcast(new Intent("com.welrerio.ISLAND_CONFIG").setPackage(app.getPackageName()).putExtra("center", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(IslandManager.instance.view);
    }

    @Test
    public void resetShowsTheIslandAgainAndItsContentFollowsTheSwitches() {
        IslandSettingsActivity settings = Robolectric.buildActivity(IslandSettingsActivity.class).setup().get();
        // The island is widened and switched off before the reset, so both changes must be undone:
        // the reset turns it on again and restores the 0.5 width.
        click(settings, "高", 0);
        click(settings, "灵动岛", 1);
        assertNull(IslandManager.instance.view);
        click(settings, "恢复默认", 0);
        assertTrue("the recreated page does not switch it off again", sp.getBoolean("enabled", false));
        assertEquals(Math.round(app.getResources().getDisplayMetrics().widthPixels * 0.5f), islandWidth());

        // The lyric line the island falls back to once guidance is hidden.
        DesktopLyricView.centerLabel = "我和我的祖国";
        // This guidance broadcast, with 300 remaining, makes the island read "300 米 左转 滨江大道".
        NaviSync.handleBroadcast(NaviSync.instance, app, new Intent("AUTONAVI_STANDARD_BROADCAST_SEND")
                .putExtra("KEY_TYPE", 10001).putExtra("ICON", 1).putExtra("NEXT_ROAD_NAME", "滨江大道").putExtra("SEG_REMAIN_DIS", 300));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("300 米 左转 滨江大道", IslandManager.instance.view.getText().toString());
        IslandContentActivity content = Robolectric.buildActivity(IslandContentActivity.class).setup().get();
        // Turning navigation off shows the lyric line; turning lyrics off as well leaves the
        // island text empty.
        click(content, "导航", 0);
        assertEquals("我和我的祖国", IslandManager.instance.view.getText().toString());
        click(content, "歌词", 0);
        assertEquals("", IslandManager.instance.view.getText().toString());
        // NaviSync.instance is static, so its last guidance is cleared for later tests.
        NaviSync.instance.latest = null;
    }

    @Test
    public void guidanceEndedTakesTheIslandBackToTheLyricAndTheCardToNoGuidance() {
        ActivationActivity gate = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        gate.findViewById(R.id.btn_trial_later).performClick();
        // Tapping "trial later" on the activation page records a launcher start, and that intent
        // builds the desktop so its navigation card exists.
        LauncherActivity desk = Robolectric.buildActivity(LauncherActivity.class, shadowOf(gate).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The card is the first child of the view tagged navigation inside the card scroll.
        NavigationCardView card = (NavigationCardView) ((ViewGroup) desk.findViewById(R.id.card_scroll).findViewWithTag("navigation")).getChildAt(0);
        DesktopLyricView.centerLabel = "我和我的祖国";
        Intent map = new Intent("AUTONAVI_STANDARD_BROADCAST_SEND");
        // Without SEG_REMAIN_DIS, the distance shows as 0.
        NaviSync.handleBroadcast(NaviSync.instance, app, new Intent(map).putExtra("KEY_TYPE", 10001).putExtra("ICON", 1).putExtra("NEXT_ROAD_NAME", "滨江大道"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 米 左转 滨江大道", IslandManager.instance.view.getText().toString());
        assertEquals("滨江大道", card.navInfo.roadName);
        // This is the guidance-ended broadcast the test is named for: the island returns to the
        // lyric line and the card's navInfo becomes null.
        NaviSync.handleBroadcast(NaviSync.instance, app, new Intent(map).putExtra("KEY_TYPE", 10019).putExtra("EXTRA_STATE", 9));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("我和我的祖国", IslandManager.instance.view.getText().toString());
        assertNull("the card is back to its waiting message", card.navInfo);
    }
}
