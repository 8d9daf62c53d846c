/*
 * Checks the licence gate from an unlicensed HOME start. The launcher finishes at once and starts
 * the activation screen, whose trial button starts the launcher again. trialDesktop walks that
 * path, asserting each hop, and returns a live desktop. The expiry test then moves the trial's end
 * in the xp_trial preferences and lets the main looper run until the desktop notices. tearDown
 * closes the activities opened through LauncherDesktopTest, so they don't carry into later tests.
 */
package com.welrerio.launcher;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The licence gate: an unlicensed HOME start shows the activation screen; its own trial button opens the desktop until the trial runs out. */
@RunWith(RobolectricTestRunner.class)
public class LicenseGateTest {
    @org.junit.After
    public void tearDown() {
        LauncherDesktopTest.closeAll();
    }

    private static LauncherActivity trialDesktop() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        LauncherActivity gated = Robolectric.buildActivity(LauncherActivity.class, home).create().get();
        // create() alone is enough for the gate to decide: by the end of onCreate the unlicensed
        // launcher is already finishing.
        assertTrue(gated.isFinishing());
        Intent next = shadowOf(gated).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());

        // The activation screen is built from the exact intent the launcher started, so it sees
        // the same extras the app would pass.
        ActivationActivity act = LauncherDesktopTest.open(ActivationActivity.class, next);
        act.findViewById(R.id.btn_trial_later).performClick();
        Intent desk = shadowOf(act).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), desk.getComponent().getClassName());
        assertTrue(act.isFinishing());
        LauncherActivity l = LauncherDesktopTest.open(LauncherActivity.class, desk);
        // Idling lets the desktop's posted first updates, such as the clock text, run before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return l;
    }

    @Test
    public void unlicensedHomeGoesToActivationAndTrialOpensDesktop() {
        LauncherActivity l = trialDesktop();
        assertFalse(l.isFinishing());
        // The clock must read as two-digit hours and minutes, for example 09:05.
        assertTrue(((TextView) l.findViewById(R.id.txt_time)).getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void expiredTrialSendsTheDesktopBackToActivation() {
        LauncherActivity l = trialDesktop();
        // ten minutes on: the app's clock is the wall clock, so the trial's end is moved to now
        l.getSharedPreferences("xp_trial", 0).edit().putLong("expires_at", System.currentTimeMillis()).commit();
        // Advancing the looper 31 seconds gives the desktop's repeating trial check time to see
        // the new end and send the user back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(l.isFinishing());
        assertEquals(ActivationActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
    }
}
