/*
 * Tests projection of apps to the dash (launch display 2) and the passenger screen (launch display
 * 1). Casts start from the settings page, the projection page, the dock menu and broadcasts. setUp
 * registers three launchable packages and adds two displays. Each cast is checked through the
 * started activity's options bundle, whose android.activity.launchDisplayId names the target.
 * Several casts start from the app's own threads, so the tests poll the started-activity list, the
 * latest toast or a flag, with short sleeps. Choices persist in proj_dual, the projection
 * preferences and AppManager's slots, and the tests read them back.
 */
package com.welrerio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.labels.AppManager;

import com.welrerio.launcher.instrument.ProjectionSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

/** Projection of apps to the dash (display 2) and passenger (display 1) screens. */
@RunWith(RobolectricTestRunner.class)
public class ProjectionTest {
    static final String NAV = "com.leapmotor.autonavi", TV = "com.huawei.himovceie", AMAP = "com.autonavi.amapauto.lpmt";
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        for (String p : new String[]{NAV, TV, AMAP}) {
            ComponentName cn = new ComponentName(p, p + ".MainActivity");
            shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(cn);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(cn, f);
        }
        // Two more displays are added beside the default one, so the display ids 1 and 2 used by
        // the casts exist.
        ShadowDisplayManager.addDisplay("w1280dp-h480dp");
        ShadowDisplayManager.addDisplay("w1920dp-h720dp");
    }

    /**
     * Opens the app list for one slot and clicks every item whose label ends in "(" + pkg + ")".
     * Matching is therefore by package, whatever name the label starts with.
     */
    private static void pick(ProjectionSettingsActivity a, int button, String pkg) {
        a.findViewById(button).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().endsWith("(" + pkg + ")")) shadowOf(d).clickOnItem(i);
        }
    }

    @Test
    public void pickedAppsAreSavedAndProjectedToDashAndPassengerScreens() {
        ProjectionSettingsActivity a = Robolectric.buildActivity(ProjectionSettingsActivity.class).setup().get();
        pick(a, R.id.proj_btn_pick_dash, NAV);
        pick(a, R.id.proj_btn_pick_copilot, TV);
        // The dash pick is stored under the key "dash" in proj_dual.
        assertEquals(NAV, ctx.getSharedPreferences("proj_dual", 0).getString("dash", null));
        assertTrue(((TextView) a.findViewById(R.id.proj_txt_copilot_app)).getText().toString().endsWith(TV));

        a.findViewById(R.id.proj_btn_project_dual).performClick();
        ShadowActivity sa = shadowOf(a);
        // Most recent first: the dash is launched before the passenger screen.
        ShadowActivity.IntentForResult copilot = sa.getNextStartedActivityForResult();
        ShadowActivity.IntentForResult dash = sa.getNextStartedActivityForResult();
        assertEquals(NAV, dash.intent.getComponent().getPackageName());
        assertEquals(2, dash.options.getInt("android.activity.launchDisplayId"));
        assertEquals(TV, copilot.intent.getComponent().getPackageName());
        assertEquals(1, copilot.options.getInt("android.activity.launchDisplayId"));
        // The result line marks both the dash and the passenger screen as done.
        assertEquals("仪表屏:✅  副屏:✅", ((TextView) a.findViewById(R.id.proj_txt_result)).getText().toString());
        assertEquals("投屏完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tvBoxBroadcastCastsToThePassengerScreenAndIsRemembered() throws Exception {
        // The TV box broadcast records TV on display 1 at once, both in memory and in the
        // projected_1 preference. The launch itself comes from another thread and is polled up to
        // 100 times at 50 ms.
        ctx.sendBroadcast(new Intent("com.welrerio.PROJECT_TVBOX_COPILOT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TV, AppManager.getProjectedPackage(1));
        assertEquals(TV, AppManager.getProjectionPrefs(ctx).getString("projected_1", null));
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
        }
        assertEquals(TV, started.intent.getComponent().getPackageName());
        assertEquals(1, started.options.getInt("android.activity.launchDisplayId"));
    }

    /**
     * Searches depth first for the first ListView under v, used to reach the dialog's app list;
     * returns null when there is none.
     */
    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void projectionPageCastsThePickedAppToTheDash() throws Exception {
        // The receiver answers the broadcast by starting the projection page. Its intent is taken
        // and the list cleared, so later reads see only the cast.
        ctx.sendBroadcast(new Intent("com.welrerio.OPEN_SETTINGS").putExtra("page", "projection"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<ProjectionActivity> c = Robolectric.buildActivity(ProjectionActivity.class, page).setup();
        ProjectionActivity a = c.get();
        a.findViewById(R.id.proj_card_dash).performClick();
        ListView list = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The dialog's list fills from a background load, so it is polled until it has rows.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Rows are matched by the item's path, which holds the package name here. getView builds
        // each row so that its click listener can be fired.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (NAV.equals(((app.launcher.WallpaperItem) list.getAdapter().getItem(i)).path)) row.performClick();
        }
        // Picking an app closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (int i = 0; i < 100 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已投送："); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity.IntentForResult cast = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
        assertEquals(NAV, cast.intent.getComponent().getPackageName());
        assertEquals(2, cast.options.getInt("android.activity.launchDisplayId"));
        // The dash slot now holds NAV, and both the toast and the dash card show that slot's
        // description.
        assertEquals(NAV, AppManager.getSlotPackage(ctx, 2));
        assertEquals("已投送：" + AppManager.describeSlot(ctx, 2), ShadowToast.getTextOfLatestToast());
        assertEquals("仪表屏：" + AppManager.describeSlot(ctx, 2), a.dashText.getText().toString());
        // The page is destroyed so it does not outlive this test.
        c.pause().stop().destroy();
    }

    @Test
    public void dockMenuCastsTheAppToThePassengerScreenAndSaysSo() throws Exception {
        dock.DockItem tv = new dock.DockItem();
        tv.packageName = TV;
        tv.label = "电视";
        // One dock item is saved before the desktop is built, so the first favourite is TV.
        adb.provider.AmStackParser.saveDockItems(ctx, java.util.List.of(tv));
        LauncherActivity l = LauncherDesktopTest.desktop();
        ((ViewGroup) l.findViewById(R.id.dock_favorites)).getChildAt(0).performLongClick();
        // The long press opens the item's menu dialog, and the entry for casting to the passenger
        // screen is tapped.
        Pages.tap(Pages.dialog(), "投到副驾屏");
        assertEquals(1, castOf(TV));
        // This toast confirms that the cast was sent and that it is remembered for the slot.
        Pages.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已投送并记住："));
        assertEquals("已投送并记住：" + AppManager.describeSlot(ctx, 1), ShadowToast.getTextOfLatestToast());
        // the cast is no update: the launcher's own app page is not opened
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertFalse(i.toString(), android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction()));
        LauncherDesktopTest.closeAll();
    }

    /** Waits for the app's own threads to start pkg; returns the launch display. */
    private static int castOf(String pkg) throws Exception {
        // Allows up to 200 rounds. A round with no start sleeps 50 ms. A start for another package
        // is dropped as it is read, and the next round follows without a sleep. Returns -1 if pkg
        // is never started.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
            if (s == null) Thread.sleep(50);
            else if (s.intent.getComponent() != null && pkg.equals(s.intent.getComponent().getPackageName()))
                return s.options.getInt("android.activity.launchDisplayId");
        }
        return -1;
    }

    @Test
    public void naviBroadcastCastsToTheDashAndStopTakesTheMaskOff() throws Exception {
        // Overlays are allowed before the cast, because the test then waits for the dash mask view
        // to be attached.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        // The car reports the cast app in front on display 2.
        android.provider.Settings.Global.putString(ctx.getContentResolver(), "display_2_resume", AMAP + "/.MainActivity");
        ctx.sendBroadcast(new Intent("com.welrerio.PROJECT_NAVI"));
        assertEquals(2, castOf(AMAP));
        assertEquals(AMAP, AppManager.getProjectedPackage(2));
        Pages.until(() -> app.labels.DashMask.maskView != null && app.labels.DashMask.maskView.attached);
        ctx.sendBroadcast(new Intent("com.welrerio.PROJECT_STOP"));
        shadowOf(Looper.getMainLooper()).idle();
        // The stop broadcast detaches the mask at once.
        assertFalse(app.labels.DashMask.maskView.attached);
        // The app stays on the dash; the next mask refresh leaves the mask off.
        ctx.sendBroadcast(new Intent("com.welrerio.MASK_GROUP_NEXT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.labels.DashMask.maskView.attached);
        assertEquals(AMAP, AppManager.getSlotPackage(ctx, 2));   // still cast again at the next boot
        // The setting is cleared so that later tests do not see AMAP as the app in front on
        // display 2.
        android.provider.Settings.Global.putString(ctx.getContentResolver(), "display_2_resume", null);
    }

    @Test
    public void clearingASlotForgetsAndStopsItsApp() throws Exception {
        // This test starts its own AdbdStandIn so it can see the force-stop command sent when a
        // slot is cleared.
        standin.AdbdStandIn adbd = standin.AdbdStandIn.start(0);
        adb.AdbClient.port = adbd.port();
        adb.AdbHelper.provider = new adb.AdbClient();
        // Slot 1, the passenger screen, is filled before the page opens.
        AppManager.saveSlot(1, ctx, TV, "电视");
        ActivityController<ProjectionActivity> c = Robolectric.buildActivity(ProjectionActivity.class).setup();
        c.get().findViewById(R.id.proj_clear_copilot).performClick();
        assertEquals("已清除副驾屏应用", ShadowToast.getTextOfLatestToast());
        // A cleared slot reads back as an empty string, not null.
        assertEquals("", AppManager.getSlotPackage(ctx, 1));
        // The force-stop is sent from another thread, so it is polled for up to 100 × 50 ms.
        for (int i = 0; i < 100 && !adbd.commands.contains("am force-stop " + TV); i++) Thread.sleep(50);
        assertTrue(adbd.commands.contains("am force-stop " + TV));
        c.pause().stop().destroy();
        adbd.stop();
    }

    @Test
    public void rememberedProjectionIsCastAgainWhenTheDesktopComesUpAfterBoot() throws Exception {
        AppManager.getProjectionPrefs(ctx).edit().putString("projected_1", TV).commit();
        // Step 6 is run directly on the test thread. The cast only happens once the desktop comes
        // up afterwards.
        new app.launcher.StartupTask((XpApp) ctx, 6).run();   // boot step "投屏恢复"
        LauncherDesktopTest.desktop();
        assertEquals(1, castOf(TV));
        // The car reports the app in front on display 1: the restore round settles and ends.
        android.provider.Settings.Global.putString(ctx.getContentResolver(), "display_1_resume", TV + "/.MainActivity");
        // AppManager.restoring stays set until the car reports TV in front on display 1. The loop
        // gives it up to 300 rounds of idle and a 50 ms sleep.
        for (int i = 0; i < 300 && AppManager.restoring; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(AppManager.restoring);
        LauncherDesktopTest.closeAll();
    }
}
