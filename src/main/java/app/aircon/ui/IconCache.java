/*
 * A process-wide raw HashMap held in a static field; the class itself cannot be instantiated.
 */
package app.aircon.ui;

import java.util.HashMap;

/** Dock 图标缓存：键为“包名@像素尺寸”，值为圆角化后的图标。 */
public final class IconCache {
    public static final HashMap cache = new HashMap();

    private IconCache() {}
}
