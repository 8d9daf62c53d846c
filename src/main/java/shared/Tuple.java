package shared;

/** 两个值成对传递（IconDrawer：描边路径组与填充三角组），附一个整数。 */
public final class Tuple {
    public final Object first;
    public final Object second;
    public final int third;

    public Tuple(Object first, Object second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
