/*
 * Static copy-on-write list, so notifying loops can run while listeners are being added.
 */
package app.cache;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 插件应用列表缓存的监听者。开机尾段“插件”一步在窗口索引失效后逐个通知它们。
 */
public final class AppListCache {
    public static final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();
}
