/*
 * Two fixed color palettes, dark and light, selected by the launcher's theme flag, plus a scale
 * factor that relates a card's size to its design size.
 */
package core;

import app.launcher.ThemeColors;

/**
 * 桌面卡片的配色（深色/浅色两套）与按卡片尺寸算出的缩放。
 * 深色卡片用青色点缀（0xFF25D9D0），浅色用橙色（0xFFF09030）。
 */
public final class CardTheme {
    /** 卡片按 320×200dp 设计，实际尺寸换算成这个倍数。 */
    static final float DESIGN_W = 320f, DESIGN_H = 200f;

    /**
     * Only these two instances exist, because the constructor is not public outside the package;
     * this is why BackgroundRenderer can compare themes by identity.
     */
    public static final CardTheme DARK = new CardTheme(true);
    public static final CardTheme LIGHT = new CardTheme(false);

    public final boolean isDark;
    public final int backgroundColor;
    public final int primaryTextColor;
    public final int secondaryTextColor;
    public final int hintTextColor;
    public final int trackColor;
    public final int accent;
    public final int pillColor;
    public final int ring;
    public final int fill;

    /**
     * Colors are ARGB; for example, the alpha 0xCC in the dark background is about 80 percent
     * opaque.
     */
    CardTheme(boolean dark) {
        isDark = dark;
        backgroundColor = dark ? 0xCC1A1F26 : 0xE6FFFFFF;
        primaryTextColor = dark ? 0xFFF2F4F7 : 0xFF1B1F24;
        secondaryTextColor = dark ? 0xB3DDE3EA : 0xB3424A55;
        hintTextColor = dark ? 0x738C96A0 : 0x806E7882;
        trackColor = dark ? 0x33FFFFFF : 0x1F000000;
        accent = dark ? 0xFF25D9D0 : 0xFFF09030;
        pillColor = dark ? 0x26FFFFFF : 0x14000000;
        ring = dark ? 0x668C96A0 : 0x666E7882;
        fill = dark ? 0x4025D9D0 : 0x40F09030;
    }

    /** 跟随桌面深浅色。 */
    public static CardTheme current() {
        return ThemeColors.isDark() ? DARK : LIGHT;
    }

    /** 卡片实际尺寸（dp）相对设计尺寸的倍数，取两边较小者，限制在 0.6–2。 */
    public static float scaleFor(float dpW, float dpH) {
        // For example, 480 by 240 dp gives min(1.5, 1.2) = 1.2; 160 by 100 dp gives 0.5, which is
        // raised to 0.6; 800 by 600 dp is capped at 2.
        float s = Math.min(dpW / DESIGN_W, dpH / DESIGN_H);
        return Math.max(0.6f, Math.min(2f, s));
    }
}
