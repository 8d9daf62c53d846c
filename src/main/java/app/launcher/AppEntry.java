/*
 * Immutable value holding a package name, its display label and whether the app can be launched
 * directly.
 */
package app.launcher;

/** 应用列表里的一项：包名、显示名、能否直接启动。 */
public final class AppEntry {
    public final String packageName;
    public final String label;
    public final boolean launchable;

    public AppEntry(String packageName, String label, boolean launchable) {
        this.packageName = packageName;
        this.label = label;
        this.launchable = launchable;
    }
}
