package palette;

/**
 * 桌面配色表：主色（浅色模式）、夜间主色，以及主题编辑器/主题包填的自定义主色与副色（0 = 未设置）。
 */
public final class Palette {
    public int accent;
    public int nightAccent;
    public int customAccent;
    public int customSecondary;

    public Palette(int accent, int nightAccent, int customAccent, int customSecondary) {
        this.accent = accent;
        this.nightAccent = nightAccent;
        this.customAccent = customAccent;
        this.customSecondary = customSecondary;
    }
}
