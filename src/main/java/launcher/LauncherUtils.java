/*
 * Two static helpers: lunarText formats a Date with the ICU Chinese calendar as a stem-branch
 * year, a month name and a day name, and launchIntent finds a package's start intent.
 */
package launcher;

import android.content.Context;
import android.content.Intent;
import android.icu.util.ChineseCalendar;

import java.util.Date;

/**
 * 桌面用的小工具：农历日期文字和按包名找启动入口。
 */
public final class LauncherUtils {
    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DIGITS = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    /**
     * 农历日期，例如 "乙巳年 闰六月初三"、"丙午年 正月十五"。年用干支，月名正月…冬月、腊月，
     * 闰月前加“闰”。
     */
    public static String lunarText(Date date) {
        ChineseCalendar cal = new ChineseCalendar(date);
        // YEAR is the year in the 60-year cycle, 1 = 甲子.
        int cycle = cal.get(ChineseCalendar.YEAR) - 1;
        // MONTH is zero-based, so it indexes MONTHS directly: 0 gives 正.
        int month = cal.get(ChineseCalendar.MONTH);
        int day = cal.get(ChineseCalendar.DAY_OF_MONTH);
        StringBuilder sb = new StringBuilder();
        // Example: cycle 41 gives stem index 1 (乙) and branch index 5 (巳), so the year reads 乙巳年.
        sb.append(STEMS.charAt(cycle % 10)).append(BRANCHES.charAt(cycle % 12)).append("年 ");
        if (cal.get(ChineseCalendar.IS_LEAP_MONTH) == 1) sb.append('闰');
        sb.append(MONTHS[month]).append('月');
        // Day naming: 3 gives 初三, 10 gives 初十, 15 gives 十五, 20 gives 二十, 23 gives 廿三, and 30 gives
        // 三十.
        if (day <= 10) sb.append('初').append(DIGITS[day]);
        else if (day < 20) sb.append('十').append(DIGITS[day - 10]);
        else if (day == 20) sb.append("二十");
        else if (day < 30) sb.append('廿').append(DIGITS[day - 20]);
        else sb.append("三十");
        return sb.toString();
    }

    /** 包的启动入口（LAUNCHER 类别），没有时退到 LEANBACK 入口；包不存在返回 null。 */
    public static Intent launchIntent(Context context, String pkg) {
        // A null or empty package returns null before the package manager is called.
        if (pkg == null || pkg.length() == 0) return null;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // Falls back to the leanback entry only when the package has no LAUNCHER entry.
        if (intent == null) intent = context.getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
        return intent;
    }
}
