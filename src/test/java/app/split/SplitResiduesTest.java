/*
 * Checks that the clean-up before a launch removes a leftover freeform stack for a package found
 * in the split preferences, and then runs the launch callback. For a package with no split record,
 * it checks that the callback runs and the window stays. setUp points the static ADB client at a
 * fresh AdbdStandIn and requires bootstrap to succeed. Each test then calls
 * SplitResidues.clearResidueAsync and polls until the callback has counted a launch.
 */
package app.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import adb.AdbClient;
import adb.AdbHelper;
import adb.Worker;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdbdStandIn;

/** Residue clean-up before a normal launch: an app once opened in the split loses its leftover freeform stack first. */
@RunWith(RobolectricTestRunner.class)
public class SplitResiduesTest {
    static final String NAV = "com.leapmotor.autonavi";
    static final String MEDIA = "com.leapmotor.mediaclient";
    private AdbdStandIn adbd;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Port 0 lets the daemon take any free port, so the static client port is set from it
        // before the provider is built and bootstrapped.
        adbd = AdbdStandIn.start(0);
        AdbClient.port = adbd.port();
        AdbHelper.provider = new AdbClient();
        // Setup fails here if bootstrap over the new connection does not succeed, so later
        // failures concern the split logic rather than the link.
        assertTrue(Worker.call(() -> AdbHelper.provider.isAutoBootstrap(ctx)));
    }

    @After
    public void tearDown() {
        adbd.stop();
    }

    /**
     * Polls up to 100 rounds of 50 ms (about 5 s), idling the main looper each round so posted
     * work can run. It returns without asserting, so callers check the counter themselves.
     */
    private void launchAfterCleanUp(String pkg, AtomicInteger launched) throws Exception {
        SplitResidues.clearResidueAsync(ctx, pkg, launched::incrementAndGet);
        for (int i = 0; i < 100 && launched.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void leftoverFreeformStackOfASplitAppIsRemovedBeforeItsLaunch() throws Exception {
        // The remembered pair seeds the ledger once.
        ctx.getSharedPreferences("xp_split_space", 0).edit().putString("a_pkg", NAV).putString("b_pkg", "").commit();
        // Windowing mode 5 is freeform, so each app gets its own freeform stack in the listing.
        adbd.shell("am start --windowingMode 5 -n " + NAV + "/.MainActivity; am start --windowingMode 5 -n " + MEDIA + "/.MainActivity");

        AtomicInteger launched = new AtomicInteger();
        launchAfterCleanUp(NAV, launched);
        assertEquals(1, launched.get());
        String list = adbd.shell("am stack list");
        // Passing the listing as the message makes a failure show what was left behind.
        assertFalse(list, list.contains(NAV + "/"));
        // Another app's window is left alone.
        assertTrue(list.contains(MEDIA + "/"));

        // An app with no split record launches at once and keeps its window.
        AtomicInteger media = new AtomicInteger();
        // MEDIA is neither a_pkg nor b_pkg (b_pkg is empty), so it has no split record.
        launchAfterCleanUp(MEDIA, media);
        assertEquals(1, media.get());
        assertTrue(adbd.shell("am stack list").contains(MEDIA + "/"));
    }
}
