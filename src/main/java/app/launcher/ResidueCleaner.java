/*
 * Immutable store entry holding display texts, a download URL and an expected SHA-256, all set
 * once by the constructor.
 */
package app.launcher;

/** 应用商店的一项：名字、包名、说明、版本，以及下载地址和期望的 sha256（没有地址时只能敬请期待）。 */
public final class ResidueCleaner {
    public final String name;
    public final String packageName;
    public final String description;
    public final String versionName;
    public final String url;
    public final String sha256;

    /**
     * Nothing is checked here, so url and sha256 can be null or empty exactly as the caller passes
     * them.
     */
    public ResidueCleaner(String name, String packageName, String description, String versionName, String url, String sha256) {
        this.name = name;
        this.packageName = packageName;
        this.description = description;
        this.versionName = versionName;
        this.url = url;
        this.sha256 = sha256;
    }
}
