/*
 * Holds static process state, namely this app's package name and the resumed Activity, and builds
 * the installed-app list. queryApps reads either launcher entries or all installed applications
 * from PackageManager. It drops duplicate packages, and system apps when asked, wraps each app as
 * a WallpaperItem and sorts with a China-locale Collator. It also supplies the public download
 * folder and a fixed table of manual car-control items.
 */
package app.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * 进程里的前台 Activity 与本机应用清单。current 由生命周期回调维护；queryApps 给应用抽屉、
 * 卡片选择、分屏选应用和应用管理用。
 */
public final class ActivityTracker {
    private static final String TAG = "XpApps";
    /** 本应用的包名，开机时由 XpApp 记下。 */
    public static volatile String packageName;
    /** 当前 resumed 的本应用 Activity，没有时为 null。 */
    public static volatile Activity current;

    /** 包名被改过（重新打包、换名安装）即视为被篡改。 */
    public static boolean isTampered(Context context) {
        // Compares the running package name with one fixed name; any other name returns true.
        return !"com.welrerio.launcher".equals(context.getPackageName());
    }

    /**
     * 应用清单，每项一个 WallpaperItem：label 显示名，path 包名，summary 入口 Activity 类名
     * （非 launchable 时为空），icon 图标，checked 表示系统应用，enabled 表示应用没被停用。
     * launchableOnly 只列有桌面入口的应用；includeSystem 为 false 时去掉未更新过的系统应用。
     * 结果按 CollatorComparator 排：普通应用在前，组内按中文排序。
     */
    public static ArrayList<WallpaperItem> queryApps(Context context, boolean launchableOnly, boolean includeSystem) {
        PackageManager pm = context.getPackageManager();
        ArrayList<WallpaperItem> out = new ArrayList<>();
        // seen removes duplicates by package, so each app appears once in either path.
        HashSet<String> seen = new HashSet<>();
        if (launchableOnly) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> list = pm.queryIntentActivities(main, 0);
            for (ResolveInfo ri : list) {
                // Entries without activity info are skipped.
                if (ri.activityInfo == null) continue;
                ApplicationInfo ai = ri.activityInfo.applicationInfo;
                // One row per package: the first launcher entry wins.
                if (!seen.add(ri.activityInfo.packageName)) continue;
                boolean system = isSystem(ai);
                if (system && !includeSystem) continue;
                // summary is the launcher Activity's class name. A null ApplicationInfo is treated
                // as enabled.
                out.add(new WallpaperItem(String.valueOf(ri.loadLabel(pm)), ri.activityInfo.packageName,
                        ri.activityInfo.name, ri.loadIcon(pm), system, ai == null || ai.enabled));
            }
        } else {
            for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
                if (!seen.add(ai.packageName)) continue;
                boolean system = isSystem(ai);
                if (system && !includeSystem) continue;
                // The all-apps path has no entry Activity, so summary is empty, and enabled comes
                // straight from ApplicationInfo.
                out.add(new WallpaperItem(String.valueOf(ai.loadLabel(pm)), ai.packageName,
                        "", ai.loadIcon(pm), system, ai.enabled));
            }
        }
        // A new Collator for Locale.CHINA is created on each call and handed to
        // CollatorComparator.
        Collections.sort(out, new CollatorComparator(Collator.getInstance(Locale.CHINA)));
        LogUtil.info(new StringBuilder("应用清单 "), out.size() + " 项", TAG);
        return out;
    }

    /** 系统应用：带 FLAG_SYSTEM 又没有作为更新装过。 */
    private static boolean isSystem(ApplicationInfo ai) {
        // An updated preinstalled app carries both flags and counts as non-system, so it is listed
        // even when includeSystem is false.
        return ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                && (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
    }

    /** 公共下载目录（导出导入文件放这里），不存在时先建。 */
    public static File downloadDir(Context context) {
        // The public Downloads folder is tried first; the app's own external Downloads folder is
        // the fallback.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // When both lookups give null, null is returned, and callers must handle that.
        if (dir != null && !dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    /** 自动任务页的五个手动车控开关（安全项打开前要确认）。 */
    public static final ManualItem[] manualItems = {
            new ManualItem("行", "行人警示音", "低速行驶时向车外提示行人", "PEDESTRIANS_ALERT", null, false, true),
            new ManualItem("童", "儿童锁", "后排车门从车内打不开", null, "儿童锁", false, true),
            new ManualItem("窗", "车窗锁", "锁住后排车窗按键", null, "车窗锁", false, false),
            new ManualItem("尾", "后备箱", "打开或关闭电动后备箱", null, "后备箱", false, true),
            new ManualItem("天", "天窗", "打开或关闭天窗", null, "天窗", false, false),
    };
}
