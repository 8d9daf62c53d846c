/*
 * Wraps one parsed theme JSON object, exposing its name and its clock and lyric style ids, and
 * keeps the whole object for the other fields.
 */
package lyric;

import org.json.JSONObject;

/**
 * 主题商店下载的一份主题（https JSON）：名字、时钟与歌词模块的样式 id；其余字段留在 json 里给应用主题时读。
 */
public final class LyricInfo {
    public final JSONObject json;
    public final String name;
    public final String clockStyle;
    public final String lyricStyle;

    LyricInfo(JSONObject json) {
        this.json = json;
        // Missing fields become empty strings rather than null.
        this.name = json.optString("name", "");
        this.clockStyle = json.optString("clock", "");
        this.lyricStyle = json.optString("lyric", "");
    }

    /** 解析主题 JSON；不是对象或没有名字时返回 null。 */
    public static LyricInfo parse(String text) {
        if (text == null) return null;
        try {
            JSONObject o = new JSONObject(text.trim());
            LyricInfo info = new LyricInfo(o);
            // A missing or empty name rejects the theme; any parse error, including text that is
            // not a JSON object, also yields null.
            return info.name.length() == 0 ? null : info;
        } catch (Throwable t) {
            return null;
        }
    }
}
