/*
 * Immutable search candidate; the constructor takes lng before lat, matching how search splits the
 * location string.
 */
package app.voice;

/** 地点检索的一条候选：名称、地址/区域说明和高德坐标（GCJ-02）。 */
public final class PoiItem {
    public final String name;
    public final String detail;
    public final double lng;
    public final double lat;

    public PoiItem(String name, String detail, double lng, double lat) {
        this.name = name;
        this.detail = detail;
        this.lng = lng;
        this.lat = lat;
    }
}
