/*
 * Calls CarBroadcastReceiver.onReceive directly with hand-built intents, without registering the
 * receiver. The results are read back from DashMask's stored mask group and from the static
 * location and city caches in FloatWindowUtils.
 */
package app.diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import app.floatwindow.FloatWindowUtils;
import app.labels.DashMask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The car broadcast probe: mask group commands reach DashMask, the car's location reaches the location cache. */
@RunWith(RobolectricTestRunner.class)
public class CarBroadcastReceiverTest {

    @Test
    public void maskGroupAndLocationBroadcastsReachTheirStores() {
        Application app = RuntimeEnvironment.getApplication();
        CarBroadcastReceiver r = new CarBroadcastReceiver();
        // SET stores the "group" extra as given. NEXT carries no extra and steps the stored value
        // by one, 2 to 3, so the second check depends on the first.
        r.onReceive(app, new Intent("com.welrerio.MASK_GROUP_SET").putExtra("group", 2));
        assertEquals(2, DashMask.getMaskGroup(app));
        r.onReceive(app, new Intent("com.welrerio.MASK_GROUP_NEXT"));
        assertEquals(3, DashMask.getMaskGroup(app));

        Location loc = new Location("car");
        loc.setLatitude(30.27);
        loc.setLongitude(120.15);
        // The Location goes in as a Parcelable extra. cityName fills cachedCity, while townName is
        // sent but not asserted.
        r.onReceive(app, new Intent("com.leapmotor.location.BROADCAST").putExtra("location", loc)
                .putExtra("cityName", "杭州市").putExtra("townName", "西湖区"));
        assertEquals(30.27, FloatWindowUtils.cachedLocation.getLatitude(), 0.0001);
        assertEquals("杭州市", FloatWindowUtils.cachedCity);
        // previewValue is checked against a fixed byte array with a limit of 10. The expected text
        // is written as Unicode escapes.
        assertEquals("\u4f60\u597d", CarBroadcastReceiver.previewValue(new byte[]{0, 6, (byte) 0xe4, (byte) 0xbd, (byte) 0xa0, (byte) 0xe5, (byte) 0xa5, (byte) 0xbd}, 10));
    }
}
