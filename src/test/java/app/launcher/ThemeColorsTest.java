/*
 * Tests the static state of ThemeColors: themeMode, where the asserts show 0 following system
 * night mode, 1 light and 2 dark, plus the listener set, a revision counter and the appContext
 * used to read saved settings. setUp clears the listeners and resets the mode because all of this
 * is process-wide. A restart is simulated by clearing those fields and rebuilding
 * AppColors.current, after which the saved mode must come back.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import theme.AppColors;

/** 深浅色模式：切换、通知、重启后恢复、跟随系统，以及主题编辑器存下的自定义主色。 */
@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        ThemeColors.listeners.clear();
        ThemeColors.appContext = ctx;
        ThemeColors.themeMode = 0;
    }

    @Test
    public void modeSwitchNotifiesAndSurvivesRestart() {
        AtomicInteger calls = new AtomicInteger();
        Runnable page = calls::incrementAndGet;
        ThemeColors.addListener(page);
        ThemeColors.addListener(page);
        // setMode is expected to raise revision by exactly one.
        int rev = ThemeColors.revision;

        ThemeColors.setMode(ctx, 2);
        assertTrue(ThemeColors.isDark());
        assertEquals(rev + 1, ThemeColors.revision);
        // Listener calls are counted only after idling the main looper, where they are expected to
        // be posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one listener registered twice runs once", 1, calls.get());

        // 进程重启：静态状态清零，XpApp 按顺序设上下文再建配色表
        ThemeColors.themeMode = 0;
        ThemeColors.appContext = null;
        ThemeColors.appContext = ctx;
        // buildPalette is expected to read mode 2 back from what setMode saved, which needs
        // appContext to be set first.
        AppColors.current = ThemeColors.buildPalette();
        assertEquals(2, ThemeColors.themeMode);
        assertTrue(ThemeColors.isDark());

        ThemeColors.setMode(ctx, 1);
        assertFalse(ThemeColors.isDark());
        assertEquals(0xFF15181D, ThemeColors.textPrimary());
    }

    @Test
    public void followSystemTracksNightMode() {
        ThemeColors.setMode(ctx, 0);
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(ThemeColors.isDark());
        RuntimeEnvironment.setQualifiers("+notnight");
        assertFalse(ThemeColors.isDark());
    }

    @Test
    public void customAccentFromThemeSlotsWins() {
        ctx.getSharedPreferences(ThemeColors.PREFS, Context.MODE_PRIVATE).edit()
                .putInt("custom_accent", 0xFFFFEB3B).apply();
        // Rebuilding the palette is what picks up the saved custom_accent.
        AppColors.current = ThemeColors.buildPalette();
        assertEquals(0xFFFFEB3B, ThemeColors.accentColor());
        // 亮黄底上要用深色字
        assertEquals(0xFF111418, ThemeColors.onAccent());

        ctx.getSharedPreferences(ThemeColors.PREFS, Context.MODE_PRIVATE).edit().remove("custom_accent").apply();
        AppColors.current = ThemeColors.buildPalette();
        ThemeColors.setMode(ctx, 2);
        // With the custom accent removed and dark mode set, the palette's nightAccent is expected.
        assertEquals(AppColors.current.nightAccent, ThemeColors.accentColor());
    }
}
