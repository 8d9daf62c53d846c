package com.welrerio.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import app.launcher.ThemeColors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper for the settings pages: opens a page as the program does, finds rows and dialog buttons by their text. */
public final class Pages {
    private Pages() {}

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until ok holds; the pages do their work on their own threads. */
    public static void until(BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Sends OPEN_SETTINGS with the page name, checks where the receiver sends it and starts that activity. */
    static <T extends Activity> T open(Class<T> page, String name) {
        Application app = RuntimeEnvironment.getApplication();
        // pages of earlier tests in this JVM are never destroyed and would still follow theme changes
        ThemeColors.listeners.clear();
        app.sendBroadcast(new Intent("com.welrerio.OPEN_SETTINGS").setPackage(app.getPackageName()).putExtra("page", name));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, page), started.getComponent());
        return Robolectric.buildActivity(page, started).setup().get();
    }

    /** Another app (a car component) is installed. */
    static void install(String pkg) {
        android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    static View window(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The window of the dialog shown last. */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Whether the dialog shown last shows this text. */
    static boolean inDialog(String text) {
        return ShadowDialog.getLatestDialog() != null && text(dialog(), text) != null;
    }

    static TextView text(View v, String text) {
        List<TextView> all = texts(v, text, new ArrayList<>());
        return all.isEmpty() ? null : all.get(0);
    }

    private static List<TextView> texts(View v, String text, List<TextView> out) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), text, out);
        return out;
    }

    /** The row (the nearest view that takes taps) holding this text; a section title of the same text is passed over. */
    static View row(View root, String title) {
        for (View v : texts(root, title, new ArrayList<>())) {
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
            if (v.hasOnClickListeners()) return v;
        }
        throw new AssertionError("no row \"" + title + "\" shown");
    }

    static void tap(View root, String title) {
        row(root, title).performClick();
        idle();
    }

    static Switch switchOf(View root, String title) {
        return row(root, title).findViewById(R.id.row_switch);
    }

    /** The value text of a value row. */
    static String value(View root, String title) {
        return ((TextView) row(root, title).findViewById(R.id.row_value)).getText().toString();
    }

    static String shown(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return String.join("\n", out);
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The shown texts (or hints of empty fields) under root that do not read: below 3:1 contrast against the colour each is drawn on (white on white is 1:1). */
    static List<String> unreadable(View root) {
        List<String> out = new ArrayList<>();
        for (TextView t : texts(root)) {
            int bg = background(t), fg = t.getText().length() > 0 ? t.getCurrentTextColor() : t.getCurrentHintTextColor();
            if (contrast(over(fg, bg), bg) < 3) out.add((t.getText().length() > 0 ? t.getText() : t.getHint()) + String.format(" (#%08X on #%08X)", fg, bg));
        }
        return out;
    }

    private static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown() && (((TextView) v).getText().length() > 0 || ((TextView) v).getHint() != null)) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The colour v is drawn on: its own and its parents' backgrounds (a selector's current state, an inset's inner shape), laid over one another. */
    static int background(View v) {
        int under = v.getParent() instanceof View ? background((View) v.getParent()) : 0xFF000000;
        Drawable d = v.getBackground();
        while (d instanceof DrawableContainer || d instanceof DrawableWrapper) d = d instanceof DrawableWrapper ? ((DrawableWrapper) d).getDrawable() : d.getCurrent();
        if (d instanceof ColorDrawable) return over(((ColorDrawable) d).getColor(), under);
        if (d instanceof GradientDrawable && ((GradientDrawable) d).getColor() != null) return over(((GradientDrawable) d).getColor().getDefaultColor(), under);
        return under;
    }

    private static int over(int c, int under) {
        float a = (c >>> 24) / 255f;
        int rgb = 0xFF000000;
        for (int sh = 0; sh <= 16; sh += 8) rgb |= Math.round(((c >> sh) & 0xFF) * a + ((under >> sh) & 0xFF) * (1 - a)) << sh;
        return rgb;
    }

    /** WCAG contrast ratio of two opaque colours, 1 to 21. */
    static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double luminance(int c) {
        double[] w = {0.0722, 0.7152, 0.2126};
        double l = 0;
        for (int i = 0; i < 3; i++) {
            double s = ((c >> (8 * i)) & 0xFF) / 255.0;
            l += w[i] * (s <= 0.03928 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4));
        }
        return l;
    }

    /** The first text box under v. */
    static android.widget.EditText input(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText e = input(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Long-presses the row holding this text (the first such text in a row that takes long presses). */
    static void press(View root, String title) {
        for (View v : texts(root, title, new ArrayList<>())) {
            while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            if (!v.isLongClickable()) continue;
            v.performLongClick();
            idle();
            return;
        }
        throw new AssertionError("no row \"" + title + "\" takes long presses");
    }
}
