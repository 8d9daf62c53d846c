package theme;

import java.util.Locale;
import java.util.regex.Pattern;

/** 十六进制颜色：#RRGGBB 或 #AARRGGBB。 */
public final class ColorParser {
    public static final Pattern HEX_PATTERN = Pattern.compile("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");

    private ColorParser() {}

    /** 颜色写成 #RRGGBB（不透明时）或 #AARRGGBB，能被 HEX_PATTERN 认回。 */
    public static String toHex(int color) {
        if ((color >>> 24) == 0xff) return String.format(Locale.US, "#%06X", color & 0xffffff);
        return String.format(Locale.US, "#%08X", color);
    }

    /** 主题 JSON 里的颜色：合 HEX_PATTERN 的解析成颜色（#RRGGBB 为不透明），其余（含空）为 0，即“未设置”。 */
    public static int parse(String hex) {
        if (hex == null || !HEX_PATTERN.matcher(hex).matches()) return 0;
        return (int) Long.parseLong(hex.substring(1), 16) | (hex.length() == 7 ? 0xFF000000 : 0);
    }
}
