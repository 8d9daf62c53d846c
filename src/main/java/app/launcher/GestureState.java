package app.launcher;

/** Multi-finger horizontal swipe state: whether a touch is being tracked,
    where and when it started, and whether the swipe has fired. */
public final class GestureState {
    public long startTime;
    public float startX;
    public float startY;
    public boolean tracking;
    public boolean fired;
}
