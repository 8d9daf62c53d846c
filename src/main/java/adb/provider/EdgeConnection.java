/*
 * Writes car-control properties as integer states through ApiClient.setLightState. It also strips
 * wrappers from response bodies so that a JSON object can be parsed.
 */
package adb.provider;

import android.content.Context;
import android.util.Log;

import app.voice.ApiClient;

/** 车控属性直写，以及接口回包 JSON 的清理。 */
public final class EdgeConnection {
    private static final String TAG = "XpCarProp";

    private EdgeConnection() {}

    /**
     * 直写一个车控属性（FrontDefrost、CarAirInner、AirSwitch、MainTemp 等，值为车机原始值）：
     * 发车控信号 type=属性名、state=值。值不是整数或发送失败返回 false，调用方再写 Settings.Global 镜像。
     */
    public static boolean setProperty(Context context, String name, String value) {
        if (context == null || name == null || value == null) return false;
        int state;
        try {
            // The value is trimmed first, so " 2 " parses as 2. Values such as "2.5" or an empty
            // string return false before anything is sent.
            state = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "属性值不是整数 " + name + "=" + value);
            return false;
        }
        return ApiClient.setLightState(context, name, state);
    }

    /**
     * 接口回包里的 JSON 对象：去掉 BOM、前后空白和 JSONP 回调这类包装（取第一个 { 到最后一个 }）。
     * 没有花括号时原样（去空白）返回，由解析方报错。
     */
    public static String cleanJson(String body) {
        if (body == null) return "";
        String s = body.trim();
        // A leading BOM survives trim, so it is removed separately and the whitespace after it is
        // trimmed again.
        if (s.length() > 0 && s.charAt(0) == '\uFEFF') s = s.substring(1).trim();
        int start = s.indexOf('{');
        int end = s.lastIndexOf('}');
        // For example, cb({"a":1}); becomes {"a":1}. If the last '}' comes before the first '{',
        // the trimmed text is returned unchanged.
        return start >= 0 && end > start ? s.substring(start, end + 1) : s;
    }
}
