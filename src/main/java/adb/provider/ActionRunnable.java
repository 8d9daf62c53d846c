package adb.provider;

/**
 * 一条车门变化：门位、来源（Kanzi / KanziXml / SomeIP）和开关状态。
 */
public final class ActionRunnable {
    public final int door;
    public final String source;
    public final boolean open;

    public ActionRunnable(int door, String source, boolean open) {
        this.door = door;
        this.source = source;
        this.open = open;
    }
}
