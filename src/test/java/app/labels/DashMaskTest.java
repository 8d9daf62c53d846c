/*
 * Checks DashMask, which attaches an overlay image to display 2 while AppManager records an app
 * projected there. It picks the drawable from the style, day or night, and the colour group, and
 * stores the chosen id in lastMaskRes. The test walks through no projection, projection, a group
 * change, a style change, a night time tick and clearing the record, in that order.
 */
package app.labels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.welrerio.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;

/** Dash mask: on display 2 while an app is projected there, image by day/night and colour group, redone on the time tick. */
@RunWith(RobolectricTestRunner.class)
public class DashMaskTest {
    @Test
    public void maskCoversTheDashWhileAnAppIsProjectedAndFollowsTheColourGroup() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowDisplayManager.addDisplay("w1280dp-h480dp");
        // The added displays become 1 and 2; the mask targets the second one.
        ShadowDisplayManager.addDisplay("w1920dp-h720dp");

        DashMask.refreshMask(ctx);
        // With nothing projected, the mask either was never made or is not attached.
        assertTrue(DashMask.maskView == null || !DashMask.maskView.attached);

        Settings.Global.putString(ctx.getContentResolver(), "display_2_resume", "com.leapmotor.autonavi/.MainActivity");
        // Both the resume setting and AppManager's projection record are set for display 2 before
        // the mask is refreshed.
        AppManager.setProjectedPackage(2, ctx, "com.leapmotor.autonavi", true);
        DashMask.refreshMask(ctx);
        assertTrue(DashMask.maskView.attached);
        // With no group chosen yet, the day lightblue image is used.
        assertEquals(R.drawable.lt_mask_day_lightblue, DashMask.lastMaskRes);

        // setMaskGroup redraws at once, without another refreshMask call.
        DashMask.setMaskGroup(ctx, 2);
        assertEquals(R.drawable.lt_mask_day_paleblue, DashMask.lastMaskRes);
        // Style 2 switches to the min_mask images; commit writes synchronously before the refresh.
        DashMask.getMaskPrefs(ctx).edit().putInt("dash_mask_style", 2).commit();
        DashMask.refreshMask(ctx);
        assertEquals(R.drawable.min_mask_day_paleblue, DashMask.lastMaskRes);

        // Night falls: the next time tick picks the night image.
        RuntimeEnvironment.setQualifiers("+night");
        // The tick goes through a registered receiver; idling the looper delivers it, and under
        // +night, group 2 maps to min_mask_night_blue.
        ctx.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.min_mask_night_blue, DashMask.lastMaskRes);

        Settings.Global.putString(ctx.getContentResolver(), "display_2_resume", null);
        // Clearing the record detaches the mask without an explicit refreshMask.
        AppManager.clearRecord(ctx, "test", 2);
        assertFalse(DashMask.maskView.attached);
    }
}
