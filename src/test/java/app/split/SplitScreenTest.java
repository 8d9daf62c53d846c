/*
 * Drives split screen end to end. CAR_CONTROL broadcasts start a named pair or trio, or the
 * remembered set. The app sends am start and am task resize commands to AdbdStandIn, and the tests
 * read back window bounds, preferences, toasts and the SplitController overlay views. setUp
 * registers launcher activities for three packages, grants overlay permission and points the ADB
 * client at a fresh daemon. tearDown exits the split, waits for the freeform stacks to go and lets
 * the start flag expire, so static SplitManager and SplitController state does not carry into the
 * next test. The 1920x720 dp mdpi qualifier fixes the pixel sizes behind every expected bound.
 */
package app.split;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import adb.AdbClient;
import adb.AdbHelper;
import adb.provider.AmStackParser;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import standin.AdbdStandIn;

/** Split screen of two and three apps, started and ended by CAR_CONTROL broadcasts, laid out over local ADB. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class SplitScreenTest {
    static final String NAV = "com.leapmotor.autonavi", MEDIA = "com.leapmotor.mediaclient", CAST = "com.leapmotor.castscreen";
    private AdbdStandIn adbd;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Each package gets a MAIN/LAUNCHER activity so the package manager can resolve a launch
        // for it.
        for (String p : new String[]{NAV, MEDIA, CAST}) {
            ComponentName cn = new ComponentName(p, p + ".MainActivity");
            shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(cn);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(cn, f);
        }
        // The round button, menu and picker are overlay windows, so overlay permission is granted
        // up front.
        ShadowSettings.setCanDrawOverlays(true);
        adbd = AdbdStandIn.start(0);
        AdbClient.port = adbd.port();
        AdbHelper.provider = new AdbClient();
    }

    @After
    public void tearDown() throws Exception {
        // Exit is sent even when the test already exited; in that case the wait below passes at
        // once.
        carControl("splitexit", null);
        await(() -> !adbd.shell("am stack list").contains("freeform"));
        // Idling advances the looper clock by 5 s without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));  // start flag clears after 4 s
        adbd.stop();
    }

    private void carControl(String what, String pkgs) {
        // Both extras are always put, and pkgs is a comma-separated list or null. Idling runs the
        // receiver before the call returns.
        ctx.sendBroadcast(new Intent("com.welrerio.CAR_CONTROL").putExtra("what", what).putExtra("pkgs", pkgs));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 300 rounds of 50 ms (about 15 s), idling the main looper each round. It then
     * asserts once more, so a timeout fails while the condition is still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search for the first TextView whose text starts with the prefix. A prefix is
     * used because menu rows add text after labels such as 左窗：. It returns null when nothing
     * matches.
     */
    private static View row(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = row(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    @Test
    public void twoAppsAreLaidOutSideBySideCorrectedSwappedFromTheMenuAndClosedOnExit() throws Exception {
        // The daemon places freeform windows 20 px lower than requested, which forces a correction
        // round.
        adbd.freeformTopShift = 20;
        carControl("splitpair", NAV + "," + MEDIA);
        // bounds gets one entry per laid-out slot, so length 2 means both windows have been
        // placed.
        await(() -> SplitManager.bounds.length == 2);

        assertTrue(adbd.commands.contains("am start --windowingMode 5 -f 0x10000000 -n " + NAV + "/.MainActivity"));
        assertTrue(adbd.commands.contains("am start --windowingMode 5 -f 0x10000000 -n " + MEDIA + "/.MainActivity"));
        // First round asks for the slots, the windows land 20 px low; the second asks 20 px higher.
        String first = adbd.commands.stream().filter(c -> c.startsWith("am task resize")).findFirst().get();
        // The numbers use 24 px margins and gaps on 1920 px: (1920 - 3*24) / 2 = 924 px per slot.
        // That gives 24..948 and 972..1896, and the height runs from 24 to 640.
        assertTrue(first, first.matches("am task resize \\d+ 24 24 948 640; am task resize \\d+ 972 24 1896 640; "));
        // The second round subtracts the measured 20 px shift from top and bottom: 24 - 20 = 4 and
        // 640 - 20 = 620.
        assertTrue(adbd.commands.stream().anyMatch(c -> c.matches("am task resize \\d+ 24 4 948 620; .*")));
        assertArrayEquals(new int[]{24, 24, 948, 640}, adbd.boundsOf(NAV + "/.MainActivity"));
        assertArrayEquals(new int[]{972, 24, 1896, 640}, adbd.boundsOf(MEDIA + "/.MainActivity"));
        // The measured shift is stored per package under inset_<package>.
        assertEquals(20, ctx.getSharedPreferences("xp_split_space", 0).getInt("inset_" + NAV, 0));
        assertEquals("分屏已打开：左下角圆钮可换应用 / 交换 / 退出", ShadowToast.getTextOfLatestToast());
        // The watcher sees the windows and puts the round button up; its menu swaps the two sides.
        await(() -> SplitController.attached);
        // One ACTION_UP on the round button opens the menu view.
        SplitController.barView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        row(SplitController.menuView, "交换两边").performClick();
        // Picking an item closes the menu and clears the static reference.
        assertNull(SplitController.menuView);
        await(() -> Arrays.equals(new int[]{972, 24, 1896, 640}, adbd.boundsOf(NAV + "/.MainActivity")));
        assertArrayEquals(new int[]{24, 24, 948, 640}, adbd.boundsOf(MEDIA + "/.MainActivity"));
        // After the swap, a_pkg holds the app that is now on the left.
        assertEquals(MEDIA, ctx.getSharedPreferences("xp_split_space", 0).getString("a_pkg", ""));

        carControl("splitexit", null);
        await(() -> !adbd.shell("am stack list").contains("freeform"));
        assertFalse(SplitManager.splitActive);
        assertTrue(adbd.commands.stream().anyMatch(c -> c.startsWith("am stack remove ")));
    }

    @Test
    public void rememberedThreeAppsOpenInEqualThirdsAndOutliveTheCamera() throws Exception {
        // Three remembered packages, including c_pkg; splitopen with no pkgs opens them.
        ctx.getSharedPreferences("xp_split_space", 0).edit()
                .putString("a_pkg", NAV).putString("b_pkg", MEDIA).putString("c_pkg", CAST).commit();
        carControl("splitopen", null);
        await(() -> SplitManager.bounds.length == 3);

        // Thirds work out as (1920 - 4*24) / 3 = 608 px, giving 24..632, 656..1264 and 1288..1896.
        assertArrayEquals(new int[]{24, 24, 632, 640}, adbd.boundsOf(NAV + "/.MainActivity"));
        assertArrayEquals(new int[]{656, 24, 1264, 640}, adbd.boundsOf(MEDIA + "/.MainActivity"));
        assertArrayEquals(new int[]{1288, 24, 1896, 640}, adbd.boundsOf(CAST + "/.MainActivity"));
        // Windows already in place: one round of resizes is enough.
        assertEquals(1, adbd.commands.stream().filter(c -> c.startsWith("am task resize")).count());

        // Back from the 360 camera to a split window: the watcher drops the camera's leftover stack.
        adbd.settings = ctx.getContentResolver();
        adbd.shell("am start -n com.leapmotor.cameraaround/.MainActivity");
        // Focusing NAV's task from the parsed stack listing acts as the return from the camera to
        // a split window.
        adbd.shell("am task focus " + AmStackParser.findStackTask(adbd.shell("am stack list"), NAV).taskId);
        await(() -> !adbd.shell("am stack list").contains("cameraaround"));
        // The split windows stay while the camera's stack is dropped.
        assertTrue(adbd.shell("am stack list").contains(CAST + "/"));
    }

    private void menu(String item) {
        // Clearing toasts first means that showedToast checks only see toasts from this menu
        // action.
        ShadowToast.reset();
        SplitController.barView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        row(SplitController.menuView, item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String pick(String pkg) throws Exception {
        // The picker's first child holds the grid at index 1. The wait covers an adapter that
        // fills later.
        GridView grid = (GridView) ((ViewGroup) ((ViewGroup) SplitController.pickerView).getChildAt(0)).getChildAt(1);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (pkg.equals(((app.launcher.WallpaperItem) grid.getAdapter().getItem(i)).path)) {
                grid.performItemClick(null, i, i);
                return ((app.launcher.WallpaperItem) grid.getAdapter().getItem(i)).label;
            }
        return null;
    }

    @Test
    public void switchToRaisesTheSlotsWindowWithoutASecondOne() throws Exception {
        carControl("splitpair", NAV + "," + MEDIA);
        await(() -> SplitManager.bounds.length == 2 && SplitController.attached);
        // The second app started is the one reported as resumed.
        assertEquals(MEDIA + "/" + MEDIA + ".MainActivity", adbd.global.get("display_0_resume"));
        menu("切到左窗：");
        await(() -> (NAV + "/" + NAV + ".MainActivity").equals(adbd.global.get("display_0_resume")));
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of NAV task entries. One entry means the existing window was raised rather than a
        // second one started.
        assertEquals(1, adbd.shell("am stack list").split("taskId=\\d+: " + NAV + "/", -1).length - 1);
        assertArrayEquals(new int[]{24, 24, 948, 640}, adbd.boundsOf(NAV + "/.MainActivity"));
    }

    @Test
    public void chromeMenuRotatesTakesBackReplacesAddsClosesRemembersAndExits() throws Exception {
        carControl("splitpair", NAV + "," + MEDIA + "," + CAST);
        await(() -> SplitManager.bounds.length == 3 && SplitController.attached);
        menu("排列轮换（左→中→右）");
        // Rotating moves each app one slot right, so NAV goes from the left slot to the right one
        // and MEDIA from the middle to the left.
        await(() -> Arrays.equals(new int[]{1288, 24, 1896, 640}, adbd.boundsOf(NAV + "/.MainActivity")));
        assertArrayEquals(new int[]{24, 24, 632, 640}, adbd.boundsOf(MEDIA + "/.MainActivity"));

        menu("收回第三屏");   // NAV went to the third slot by the rotation
        await(() -> !adbd.shell("am stack list").contains(NAV + "/"));
        // With two slots left, CAST moves from the middle of three to the right half.
        await(() -> Arrays.equals(new int[]{972, 24, 1896, 640}, adbd.boundsOf(CAST + "/.MainActivity")));
        assertEquals(2, SplitManager.appCount);

        menu("左窗：");       // replace MEDIA on the left by NAV
        String nav = pick(NAV);
        await(() -> ShadowToast.showedToast("已换成：" + nav));
        await(() -> !adbd.shell("am stack list").contains(MEDIA + "/"));
        assertArrayEquals(new int[]{24, 24, 948, 640}, adbd.boundsOf(NAV + "/.MainActivity"));

        menu("加第三屏");
        String media = pick(MEDIA);
        await(() -> ShadowToast.showedToast("已换成：" + media));
        await(() -> Arrays.equals(new int[]{1288, 24, 1896, 640}, adbd.boundsOf(MEDIA + "/.MainActivity")));
        // An app added as the third window is remembered as c_pkg.
        assertEquals(MEDIA, ctx.getSharedPreferences("xp_split_space", 0).getString("c_pkg", ""));

        menu("关掉右窗");      // closes CAST, the other two spread again
        await(() -> ShadowToast.showedToast("已关掉一扇窗"));
        assertFalse(adbd.shell("am stack list").contains(CAST + "/"));
        await(() -> Arrays.equals(new int[]{972, 24, 1896, 640}, adbd.boundsOf(MEDIA + "/.MainActivity")));

        // The label shows the current state (开). Choosing it turns remembering off and stores
        // remember_pair as false.
        menu("记住这组应用和分缝：开");
        await(() -> ShadowToast.showedToast("不记住了"));
        assertFalse(ctx.getSharedPreferences("xp_split_space", 0).getBoolean("remember_pair", true));
        menu("退出分屏");
        await(() -> !adbd.shell("am stack list").contains("freeform"));
        assertFalse(SplitManager.splitActive);
    }
}
