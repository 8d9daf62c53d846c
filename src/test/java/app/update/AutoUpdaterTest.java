/*
 * Runs the updater from the About page against StandInHttps. An OPEN_SETTINGS broadcast opens the
 * page, a tap on 检查更新 starts the check, and the tests follow the status text, toasts, installer
 * sessions, started intents and files. In one path the APK passes the hash check, a
 * PackageInstaller session is created and the system installer screen is opened through the update
 * content provider. In the other path the url preference points at a feed whose hash does not
 * match; the APK is refused and no session, file or download flag remains. Conscrypt is off, so
 * the JDK TLS stack talks to the server.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrerio.launcher.settings.AboutActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import com.welrerio.launcher.Pages;

import standin.StandInHttps;

/** Updates: the About page's check finds a newer version on the update stand-in, downloads and verifies it, hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AutoUpdaterTest {

    /**
     * The server is started once for the whole class.
     */
    @BeforeClass public static void server() throws Exception {
        StandInHttps.start();
    }

    /** Opens About through the control broadcast and taps its 检查更新 row. */
    private static AboutActivity check(Application app) {
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent("com.welrerio.OPEN_SETTINGS").setPackage(app.getPackageName()).putExtra("page", "about"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The intent the receiver started is replayed into the built activity, so its extras reach
        // AboutActivity.
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        View row = row(a.getWindow().getDecorView(), "检查更新");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        return a;
    }

    /**
     * Exact text match here; contentEquals compares a String with any CharSequence.
     */
    private static View row(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = row(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test public void newerVersionIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        AboutActivity a = check(app);
        Pages.until(() -> "发现新版本 v1.2，开始下载".contentEquals(a.urlView.getText()));
        // the verified APK goes to a PackageInstaller session; Robolectric's installer answers without a
        // status (a failure), so the code falls back to the system installer screen, fed by UpdateApkProvider
        Pages.until(() -> ShadowToast.showedToast("已打开系统安装界面，请点「安装」"));
        // The session exists even though the install fell back to the system screen.
        assertEquals(1, installer.getAllSessions().size());
        Intent view;
        // Skips other started activities until the ACTION_VIEW one.
        do {
            view = shadowOf(app).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(view.getAction()));
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals(Uri.parse("content://com.welrerio.launcher.update/update.apk"), view.getData());

        // The downloaded APK sits under the external files directory; the provider must serve the
        // same bytes.
        byte[] apk = Files.readAllBytes(new File(app.getExternalFilesDir(null), "update/update.apk").toPath());
        // (left open: closing a ParcelFileDescriptor needs java.io opened to Robolectric on this JVM)
        InputStream in = app.getContentResolver().openInputStream(view.getData());
        assertArrayEquals(apk, in.readAllBytes());
        // installed_version stays 0 because no install has completed.
        assertEquals(0, app.getSharedPreferences("xp_update", 0).getInt("installed_version", 0));
    }

    @Test public void apkWhoseHashDiffersIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Points the check at a feed whose APK hash does not match.
        app.getSharedPreferences("xp_update", 0).edit()
                .putString("url", "https://download.launcher.example/d/misc/ota/bad/xp_version.json").commit();
        AboutActivity a = check(app);
        Pages.until(() -> ShadowToast.showedToast("更新失败：sha256 不匹配，已丢弃"));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertFalse(new File(app.getFilesDir(), "update/update.apk").exists());
        // The download flag is back to false after the refusal.
        assertFalse(AutoUpdater.downloading.get());
    }
}
