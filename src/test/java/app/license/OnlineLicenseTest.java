package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.welrerio.launcher.license.LicenseManager;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInHttps;

/** The online licence decision against the licence server stand-in (always refuses), and the cached verdict's guards. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OnlineLicenseTest {

    @BeforeClass public static void server() throws Exception {
        StandInHttps.start();
    }

    private static <T> T onWorker(Callable<T> c) throws Exception {
        return Executors.newSingleThreadExecutor().submit(c).get();
    }

    @Test public void refusedAndFailedAnswersLeaveTheCarUnlicensed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences p = OnlineLicense.getLicensePrefs(app);
        // the network is never touched from the main thread
        assertEquals(2, OnlineLicense.checkLicense(app, true));
        assertEquals(0L, p.getLong("checked_at", 0L));

        // the server's list carries no valid signature: nothing is decided, the car stays unlicensed
        assertEquals(Integer.valueOf(2), onWorker(() -> OnlineLicense.checkLicense(app, true)));
        assertTrue(p.getLong("checked_at", 0L) > 0L);
        assertFalse(p.getBoolean("ok", true));
        assertEquals("", p.getString("stamp", ""));
        assertFalse(LicenseManager.isActivated(app));
        assertEquals("none", LicenseManager.status(app));

        // a server that cannot be reached marks the attempt pending
        p.edit().putString("url", "http://localhost:9/xp").commit();
        assertEquals(Integer.valueOf(2), onWorker(() -> OnlineLicense.checkLicense(app, true)));
        assertTrue(p.getLong("pending_at", 0L) > 0L);
        assertFalse(LicenseManager.isActivated(app));
    }

    @Test public void cachedVerdictRefusesAChangedClockAndAnotherBuild() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the installed build's signing certificate, as every installed APK has one
        PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        pi.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        OnlineLicense.certHash = null;
        String cert = OnlineLicense.getCertHash(app);
        assertEquals(64, cert.length());
        SharedPreferences p = OnlineLicense.getLicensePrefs(app);
        long now = System.currentTimeMillis();

        // the clock was wound back ten minutes below the recorded floor
        p.edit().putString("cert", cert).putLong("ok_at", now).putLong("wall_floor", now + 600_000L).commit();
        assertEquals(0, OnlineLicense.checkCachedLicense(app));
        // the clock jumped two days past the floor
        p.edit().putLong("ok_at", now - 172_800_000L).putLong("wall_floor", now - 172_800_000L).commit();
        assertEquals(0, OnlineLicense.checkCachedLicense(app));
        // a success stamped after the floor
        p.edit().putLong("ok_at", now + 3_600_000L).putLong("wall_floor", now).commit();
        assertEquals(0, OnlineLicense.checkCachedLicense(app));
        assertFalse(LicenseManager.isActivated(app));

        // a record of another build's certificate is reported, then dropped by the next online decision
        p.edit().putString("cert", "00ff").commit();
        assertEquals(3, OnlineLicense.checkCachedLicense(app));
        assertEquals("未激活：授权记录与本安装包签名不符，需联网重新核验", LicenseManager.getStatusText(app));
        assertEquals(Integer.valueOf(2), onWorker(() -> OnlineLicense.checkLicense(app, true)));
        assertEquals("", p.getString("cert", ""));
        assertEquals(0L, p.getLong("ok_at", 0L));
    }
}
