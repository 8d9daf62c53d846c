/*
 * Maps a free-text weather description to one of eight category names or "unknown", by keyword
 * tests in a fixed order, and turns the category into a drawable. iconFor relies on
 * normalizeCondition, so a null or unrecognised text gives no icon.
 */
package common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.welrerio.launcher.R;

/** 天气：把接口给的天气文字（中文或英文）归成几类，并给出每类的图标。 */
public final class AppSettings {
    private AppSettings() {}

    /**
     * 归类：thunder / snow / rain / fog / dust / overcast / partly_cloudy / sunny，认不出为 unknown。
     * 先看雷、雪，再看雨，所以「雷阵雨」算 thunder，「雨夹雪」算 snow。
     */
    public static String normalizeCondition(String condition) {
        if (condition == null) return "unknown";
        // Trimmed and lower-cased so English keywords match in any case.
        String c = condition.trim().toLowerCase();
        // Order decides ties, e.g. "Thundershowers" holds "shower" but returns thunder, and
        // "cloudy with sun" is partly_cloudy because cloud is tested before sun.
        if (c.contains("雷") || c.contains("thunder")) return "thunder";
        if (c.contains("雪") || c.contains("snow") || c.contains("sleet")) return "snow";
        if (c.contains("雨") || c.contains("rain") || c.contains("shower") || c.contains("drizzle")) return "rain";
        if (c.contains("雾") || c.contains("霾") || c.contains("fog") || c.contains("haze") || c.contains("mist")) return "fog";
        if (c.contains("沙") || c.contains("尘") || c.contains("dust") || c.contains("sand")) return "dust";
        // "阴" is tested before "云", so "阴转多云" returns overcast.
        if (c.contains("阴") || c.contains("overcast")) return "overcast";
        if (c.contains("云") || c.contains("cloud")) return "partly_cloudy";
        if (c.contains("晴") || c.contains("sun") || c.contains("clear")) return "sunny";
        return "unknown";
    }

    /** 天气图标；晴天夜里用月亮；认不出的天气返回 null。 */
    public static Drawable iconFor(Context ctx, String condition, boolean night) {
        int res;
        switch (normalizeCondition(condition)) {
            case "thunder": res = R.drawable.weather_thunder; break;
            case "snow": res = R.drawable.weather_snow; break;
            case "rain": res = R.drawable.weather_rain; break;
            case "fog": res = R.drawable.weather_fog; break;
            case "dust": res = R.drawable.weather_dust; break;
            case "overcast":
            // Overcast and partly cloudy share the fog icon.
            case "partly_cloudy": res = R.drawable.weather_fog; break;
            case "sunny": res = night ? R.drawable.ic_theme_moon : R.drawable.ic_theme_sun; break;
            default: return null;
        }
        return ctx.getDrawable(res);
    }
}
