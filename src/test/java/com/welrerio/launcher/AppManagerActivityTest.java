/*
 * Robolectric test of the app-manager page. `install` registers packages in the shadow
 * `PackageManager`, and then the activity is built. The test checks that the list shows each
 * label, that search ignores case and also matches package names, that a tap launches the app,
 * that a long press opens the system details screen, and that a query with no match shows the
 * empty message.
 */
package com.welrerio.launcher;

import static com.welrerio.launcher.Pages.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 应用管理：列出已装应用，按名字或包名搜索，点一下打开，长按进系统详情。 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityTest {

    /**
     * Registers `pkg` under `label` in the shadow `PackageManager`. When `launcher` is true it
     * also adds a `pkg + ".Main"` activity with a MAIN/LAUNCHER filter, and that component is the
     * one a tap on the row is expected to start.
     */
    private static void install(String pkg, String label, boolean launcher) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.enabled = true;
        shadowOf(pm).installPackage(p);
        if (launcher) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, f);
        }
    }

    @Test
    public void searchesOpensAndShowsDetails() throws Exception {
        install("com.example.navi", "车载导航", true);
        install("com.example.radio", "收音机", true);
        AppManagerActivity a = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
        View page = Pages.window(a);
        // Waits until the second installed label appears before asserting on the list, rather than
        // reading the page straight after setup.
        Pages.until(() -> Pages.shown(page).contains("收音机"));
        assertTrue(Pages.shown(page).contains("车载导航"));

        // "RADIO" is in neither label and matches "com.example.radio" only when case is ignored.
        // So the navigation entry must drop out while the radio entry stays.
        a.searchBox.setText("RADIO");
        assertFalse("search ignores case and also matches the package", Pages.shown(page).contains("车载导航"));
        tap(page, "收音机");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.radio", "com.example.radio.Main"), open.getComponent());

        // `press` is the long press. The intent it starts must carry the settings details action
        // and a `package:` URI naming the pressed app.
        Pages.press(page, "收音机");
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.example.radio", details.getDataString());

        // A query that matches nothing must show the "no matching app" text rather than an empty
        // list.
        a.searchBox.setText("没有这个");
        assertTrue(Pages.shown(page).contains("没有匹配的应用"));
    }
}
