package com.welrerio.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: find views by their text, tap them as a finger would, wait for worker threads. */
final class Views {
    private Views() {}

    /** The views under v showing exactly this text, in layout order. */
    static List<View> all(View v, String text, List<View> out) {
        if (v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText())) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), text, out);
        return out;
    }

    /** The view (or its row) that a tap on the nth view with this text reaches. */
    static View tapTarget(View root, String text, int nth, boolean longPress) {
        View v = all(root, text, new ArrayList<>()).get(nth);
        while (longPress ? !v.isLongClickable() : !v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    static void click(View root, String text) {
        tapTarget(root, text, 0, false).performClick();
        idle();
    }

    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T hit = first(((ViewGroup) v).getChildAt(i), type);
            if (hit != null) return hit;
        }
        return null;
    }

    /** All text shown under v, one view a line. */
    static String shown(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(shown(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while worker threads work, until done holds (at most 15 s). */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
