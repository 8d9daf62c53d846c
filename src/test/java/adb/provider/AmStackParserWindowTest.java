package adb.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;

import adb.AdbClient;
import adb.AdbHelper;
import adb.Worker;
import app.freeform.StackTask;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdbdStandIn;

/** The window layer the split screen and the multi-window page run on, against the car's adbd stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AmStackParserWindowTest {
    static final String NAV = "com.leapmotor.autonavi";
    private AdbdStandIn adbd;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(NAV, NAV + ".MainActivity");
        // A MAIN/LAUNCHER entry gives launchFreeform a launch intent for the navigation package,
        // unlike the media package used later.
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(cn, f);
        adbd = AdbdStandIn.start(0);
        AdbClient.port = adbd.port();
        AdbHelper.provider = new AdbClient();
    }

    @After
    public void tearDown() {
        // Stopping adbd after each test keeps its port and recorded state out of the next test.
        adbd.stop();
    }

    private String stackList() throws Exception {
        // Each call is a new ADB round trip, so it reflects every launch, resize or move made
        // before it.
        return Worker.call(() -> AdbHelper.provider.getStoredValue(ctx, "am stack list"));
    }

    @Test
    public void freeformWindowOpensIsFoundAndResized() throws Exception {
        assertTrue(Worker.call(() -> AmStackParser.launchFreeform(ctx, NAV)));
        StackTask t = AmStackParser.findStackTask(stackList(), NAV);
        assertTrue(t.valid && t.freeform && t.windowFreeform);
        assertEquals(1, t.taskCount);

        // Worked example: two halves with a 24-pixel gap in 1920 give (1920 - 24) / 2 = 948 each.
        // The second half starts at 948 + 24 = 972 and ends at 1920.
        Rect[] halves = AmStackParser.splitBounds(new Rect(0, 0, 1920, 624), 2, 24);
        assertEquals(new Rect(0, 0, 948, 624), halves[0]);
        assertEquals(new Rect(972, 0, 1920, 624), halves[1]);
        assertTrue(Worker.call(() -> AmStackParser.resizeTask(ctx, t.taskId, halves[1])));
        assertEquals(halves[1], AmStackParser.findStackTask(stackList(), NAV).bounds);

        // The desktop's own task is a full-screen one; an app that never started has none.
        assertFalse(AmStackParser.findStackTask(stackList(), ctx.getPackageName()).freeform);
        // findStackTask returns null, not an invalid task, when no task belongs to the package.
        assertNull(AmStackParser.findStackTask(stackList(), "com.leapmotor.mediaclient"));
        // Without a launch entry nothing is sent.
        assertFalse(Worker.call(() -> AmStackParser.launchFreeform(ctx, "com.leapmotor.mediaclient")));
    }

    @Test
    public void splitHidesTheCarBarDropsFullScreenCopiesAndGivesTheBarBack() throws Exception {
        // A non-empty starting value gives the backup something real to restore.
        adbd.global.put("policy_control", "immersive.status=*");
        adbd.shell("am start -n " + NAV + "/.MainActivity");
        assertFalse(AmStackParser.findStackTask(stackList(), NAV).freeform);

        Worker.call(() -> { AmStackParser.moveToFreeform(ctx, new ArrayList<>(Arrays.asList(NAV))); return null; });
        // The split replaces the value with a navigation-hiding rule that lists the moved app
        // first and the launcher's own package second.
        assertEquals("immersive.navigation=" + NAV + "," + ctx.getPackageName(), adbd.global.get("policy_control"));
        assertNull(AmStackParser.findStackTask(stackList(), NAV));
        // A second window added later keeps the first backup.
        Worker.call(() -> { AmStackParser.prepare(ctx, Arrays.asList(NAV)); return null; });

        Worker.call(() -> { AmStackParser.restoreTaskbar(ctx); return null; });
        assertEquals("immersive.status=*", adbd.global.get("policy_control"));
        assertFalse(ctx.getSharedPreferences("xp_split_space", 0).contains("policy_control_backup"));
    }

    @Test
    public void voiceNavigationGoesToTheCarMapByPlaceOrByName() {
        // No app takes androidauto:// yet: nothing starts.
        assertFalse(AmStackParser.navigateTo(ctx, "西湖", 0.0, 0.0));
        ComponentName map = new ComponentName(AmStackParser.MAP_PKG, AmStackParser.MAP_PKG + ".MapActivity");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(map);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("androidauto");
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(map, f);

        // With both coordinates at 0.0, the name is used: a keywordNavi URI with the keyword
        // percent-encoded as UTF-8 and style=2.
        assertTrue(AmStackParser.navigateTo(ctx, "西湖", 0.0, 0.0));
        Intent byName = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AmStackParser.MAP_PKG, byName.getPackage());
        assertEquals("androidauto://keywordNavi?sourceApplication=softname&keyword=%E8%A5%BF%E6%B9%96&style=2",
                byName.getDataString());
        // Non-zero coordinates switch to the navi host, which carries lat and lon.
        assertTrue(AmStackParser.navigateTo(ctx, "西湖", 30.25, 120.15));
        String byPlace = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
        assertTrue(byPlace, byPlace.startsWith("androidauto://navi?") && byPlace.contains("&lat=30.25&lon=120.15"));
    }
}
