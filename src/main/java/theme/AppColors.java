package theme;

import palette.Palette;

/** 当前生效的配色表（{@link #current}）与出厂配色。 */
public final class AppColors {
    /** 出厂主色：浅色模式的蓝、夜间略亮的蓝。 */
    public static final int DEFAULT_ACCENT = 0xFF2F8FFF;
    public static final int DEFAULT_NIGHT_ACCENT = 0xFF5AA8FF;

    public static final Palette DEFAULT = createDefault();

    /** 正在用的配色；XpApp 启动时由 ThemeColors.buildPalette() 换成按设置建的一份。 */
    public static volatile Palette current = createDefault();

    private AppColors() {}

    /** 一份新的出厂配色（无自定义色）。 */
    public static Palette createDefault() {
        return new Palette(DEFAULT_ACCENT, DEFAULT_NIGHT_ACCENT, 0, 0);
    }
}
