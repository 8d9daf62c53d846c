/*
 * Immutable frame of turn-icon data: a direction code plus the road name and distance text.
 */
package icon;

/** 导航转向图标的一帧：转向方向（IconDrawer 的方向码）、下一条路名和剩余距离文字。 */
public final class IconSnapshot {
    public final int direction;
    public final String road;
    public final String distance;

    public IconSnapshot(int direction, String road, String distance) {
        this.direction = direction;
        this.road = road;
        this.distance = distance;
    }
}
