/*
 * Immutable carrier of the three values captured when a request starts. manager is a plain Object,
 * so receivers must cast it.
 */
package app.island;

/**
 * 一次歌词请求：发起方（灵动岛或桌面歌词视图）、发起时的会话号和要显示的图标。
 * 结果回到主线程时，会话号已变就丢掉。
 */
public final class IslandRequest {
    public final Object manager;
    public final int sessionId;
    public final int icon;

    public IslandRequest(Object manager, int sessionId, int icon) {
        this.manager = manager;
        this.sessionId = sessionId;
        this.icon = icon;
    }
}
