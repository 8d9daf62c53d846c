package core;

/** 空调卡片显示的状态：开关、模式（1 制冷 2 制热 3 送风，其余自动）、设定温度、风档、循环（0 外 1 内 2 自动）。 */
public final class CardState {
    public boolean on;
    public int mode;
    public int value = 24;
    public int profile;
    public int windMode;
}
