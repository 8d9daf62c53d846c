package song;

/** 某块屏上处于前台的窗口：包名、Activity 名、屏号（-1 = 未知）、窗口类型。 */
public final class SongInfo {
    public final String packageName;
    public final String activityName;
    public final int displayId;
    public final int windowType;

    public SongInfo(String packageName, String activityName, int displayId, int windowType) {
        this.packageName = packageName == null ? "" : packageName;
        this.activityName = activityName;
        this.displayId = displayId;
        this.windowType = windowType;
    }
}
