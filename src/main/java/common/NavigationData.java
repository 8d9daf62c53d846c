/*
 * Mutable holder for one navigation guidance step; road and exit names start as empty strings,
 * while the lanes array stays null until it is assigned.
 */
package common;

/**
 * 导航卡片的一次引导信息：转向类型、道路与出口名、剩余距离（米）与时间（秒）、车道（原始码 1..4）与推荐车道掩码。
 */
public final class NavigationData {
    public int turnType;
    public String roadName = "";
    public String exitName = "";
    public int distance;
    public int duration;
    public int[] lanes;
    public int laneMask;
}
