/*
 * The start: boots the launcher under Robolectric as the car does. Robolectric creates the
 * Application named in the manifest; this host then starts the HOME activity (or the activity that
 * -Dstart.activity names, or sends the broadcast that -Dstart.broadcast names with the extras of
 * -Dstart.extras=key=value,...; sticky, so a receiver the app registers later still gets it), runs the main looper a few seconds (-Dstart.seconds, default 5),
 * taps the view -Dstart.click names (its id) and shows the screen (or dialog) that opens,
 * gives each screen it shows window focus, as the system does the window in front,
 * prints the text the window shows and writes the window to target/start.png.
 * -Dstart.qualifiers (e.g. +night) sets the system's configuration qualifiers first.
 * It lives outside src/main and src/test and does the host's part only: it starts the stand-ins,
 * and, as the system does, creates each service of the app that the app starts and delivers its
 * start command (Robolectric only records a startService).
 */
package start;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h720dp-land")
public class Start {

    @Test
    public void start() throws Exception {
        StandIns.start();
        // -Dstart.qualifiers=+night: the car's system in night mode (the pages follow it by default)
        if (System.getProperty("start.qualifiers") != null) RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers"));
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + app.getClass().getName());
        long seconds = Long.getLong("start.seconds", 5);
        String broadcast = System.getProperty("start.broadcast");
        if (broadcast != null && !broadcast.isEmpty()) {
            Intent i = new Intent(broadcast).setPackage(app.getPackageName());
            String extras = System.getProperty("start.extras", "");
            for (String kv : extras.split(",")) {
                int eq = kv.indexOf('=');
                if (eq > 0) i.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
            }
            app.sendStickyBroadcast(i);
            System.out.println("[start] broadcast sent: " + i + " " + extras);
        }
        Activity a = launch(activityClass(app), intentFor(app));
        run(app, seconds);
        // the activity may have handed over to another screen (e.g. a gate): show the newest one
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("[start] " + a.getClass().getSimpleName() + " started " + next.getComponent().getShortClassName());
            a = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            run(app, seconds);
        }
        // -Dstart.click=<view id>: a user's tap on that view (e.g. btn_trial_later, the trial), then the screen it opens
        String click = System.getProperty("start.click");
        if (click != null && !click.isEmpty()) {
            a.findViewById(a.getResources().getIdentifier(click, "id", app.getPackageName())).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent after = shadowOf(a).getNextStartedActivity();
            System.out.println("[start] clicked " + click + (after == null ? "" : ", started " + after.getComponent().getShortClassName()));
            if (after != null) {
                a = launch(Class.forName(after.getComponent().getClassName()).asSubclass(Activity.class), after);
                run(app, seconds);
            }
        }
        View root = a.getWindow().getDecorView();
        System.out.println("[start] screen: " + a.getClass().getName());
        printText(root);
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // a dialog the tap opened is drawn over the window, centred
        android.app.Dialog dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dlg != null && dlg.isShowing()) {
            View d = dlg.getWindow().getDecorView();
            printText(d);
            Canvas c = new Canvas(bmp);
            c.translate((w - d.getWidth()) / 2f, (h - d.getHeight()) / 2f);
            d.draw(c);
        }
        String png = System.getProperty("start.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] window written to " + png + " (" + w + "x" + h + ")");
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /** Runs the main looper for the seconds given, in step with the app's own threads; as the system does, creates each service the app started and delivers its start command. */
    private static void run(Context app, long seconds) throws Exception {
        for (int step = 0; step < seconds * 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                ComponentName c = i.getComponent();
                if (c == null || !c.getPackageName().equals(app.getPackageName())) continue;
                ServiceController<? extends Service> s = services.get(c.getClassName());
                if (s == null) {
                    services.put(c.getClassName(), s = Robolectric.buildService(Class.forName(c.getClassName()).asSubclass(Service.class), i).create());
                    System.out.println("[start] service created: " + c.getShortClassName());
                }
                s.withIntent(i).startCommand(0, ++startId);
            }
        }
    }

    /** As the system does: an activity that finishes in onCreate (e.g. behind a gate) is not started. */
    private static Activity launch(Class<? extends Activity> cls, Intent intent) {
        org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
        if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible().windowFocusChanged(true);
        return c.get();
    }

    private static Intent intentFor(Context app) {
        String name = System.getProperty("start.activity");
        if (name != null && !name.isEmpty()) {
            return new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
        }
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(home, 0);
        if (ri != null) return home.setClassName(app, ri.activityInfo.name);
        // no HOME activity in the build yet: the first activity the manifest declares
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
            for (ActivityInfo ai : pi.activities == null ? new ActivityInfo[0] : pi.activities) {
                return new Intent().setClassName(app, ai.name);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        throw new IllegalStateException("the manifest declares no activity yet");
    }

    private static Class<? extends Activity> activityClass(Context app) throws ClassNotFoundException {
        return Class.forName(intentFor(app).getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void printText(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println("  " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printText(g.getChildAt(i));
        }
    }
}
