package app.aircon.card;

/**
 * 空调卡片显示的状态：温度 ℃、风档（-1 未知）、模式 0 自动 1 制冷 2 制热 3 送风、循环 0 外 1 内 2 自动。
 */
public final class AcState {
    public boolean on;
    public int temp;
    public int fan;
    public int mode;
    public int circulation;
}
