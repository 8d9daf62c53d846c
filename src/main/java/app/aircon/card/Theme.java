/*
 * An immutable card colour set of nine ARGB ints, with a shared default, a volatile current slot,
 * and a helper that scales the card against its 471 by 223 design size.
 */
package app.aircon.card;

/**
 * 空调卡片的配色。current 为空时用 defaultTheme（深色）。
 */
public final class Theme {
    /** 卡片的设计尺寸（dp），scaleFor 按它缩放。 */
    private static final float DESIGN_W = 471f;
    private static final float DESIGN_H = 223f;

    public static final Theme defaultTheme = new Theme(0xE6262A33, 0x33FFFFFF, 0x66000000, 0x33FFFFFF,
            0xFFF2F4F7, 0xFFA3A9B3, 0x33FFFFFF, 0xFF22C55E, 0xFF15803D);
    /**
     * Not assigned here. It is volatile, so a value set on one thread is seen by readers on other
     * threads.
     */
    public static volatile Theme current;

    public final int cardBackground;
    public final int highlight;
    public final int bottomShade;
    public final int cardBorder;
    public final int textPrimary;
    public final int textSecondary;
    public final int divider;
    public final int accGreen;
    public final int accGreenDark;

    public Theme(int cardBackground, int highlight, int bottomShade, int cardBorder, int textPrimary,
                 int textSecondary, int divider, int accGreen, int accGreenDark) {
        this.cardBackground = cardBackground;
        this.highlight = highlight;
        this.bottomShade = bottomShade;
        this.cardBorder = cardBorder;
        this.textPrimary = textPrimary;
        this.textSecondary = textSecondary;
        this.divider = divider;
        this.accGreen = accGreen;
        this.accGreenDark = accGreenDark;
    }

    /** 卡片按 dp 尺寸相对设计尺寸的缩放，取宽高中较紧的一边；尺寸为 0 时按 1。 */
    public static float scaleFor(float widthDp, float heightDp) {
        // A non-positive width or height returns 1 rather than a zero or negative scale.
        if (widthDp <= 0f || heightDp <= 0f) return 1f;
        // The smaller ratio keeps the card within both limits. For example, 942 by 223 gives
        // min(2.0, 1.0) = 1.0, and 235.5 by 223 gives min(0.5, 1.0) = 0.5.
        return Math.min(widthDp / DESIGN_W, heightDp / DESIGN_H);
    }
}
