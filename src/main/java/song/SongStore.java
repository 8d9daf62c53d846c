package song;

import android.accessibilityservice.AccessibilityService;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 各屏前台窗口的记录（无障碍服务在窗口变化时写入，读写都在 lock 下），以及直接向无障碍服务查询窗口的方法。
 */
public final class SongStore {
    public static final Object lock = new Object();
    /** 最近一次获得焦点的窗口；没有时包名为空串。 */
    public static volatile SongInfo current = new SongInfo("", null, -1, 0);
    /** 屏号 → 该屏最近的前台窗口。 */
    public static final Map<Integer, SongInfo> displays = new HashMap<>();

    private SongStore() {}

    public static SongInfo forDisplay(int displayId) {
        synchronized (lock) {
            return displays.get(displayId);
        }
    }

    /** 无障碍服务连着（能拿到窗口）。 */
    public static boolean isActive(AccessibilityService service) {
        return service != null && getWindows(service) != null;
    }

    /** 所有屏上的窗口；服务不在或取不到时返回 null。 */
    public static List<AccessibilityWindowInfo> getWindows(AccessibilityService service) {
        if (service == null) return null;
        try {
            SparseArray<List<AccessibilityWindowInfo>> all = service.getWindowsOnAllDisplays();
            ArrayList<AccessibilityWindowInfo> out = new ArrayList<>();
            for (int i = 0; i < all.size(); i++) out.addAll(all.valueAt(i));
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 窗口根节点的包名；取不到返回空串。 */
    public static String packageOf(AccessibilityWindowInfo w) {
        try {
            AccessibilityNodeInfo root = w.getRoot();
            CharSequence p = root == null ? null : root.getPackageName();
            return p == null ? "" : p.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /** 当前有焦点的应用窗口的包名；没有时返回 null。 */
    public static String findPackage(AccessibilityService service) {
        List<AccessibilityWindowInfo> ws = getWindows(service);
        if (ws == null) return null;
        for (AccessibilityWindowInfo w : ws) {
            if (w != null && w.isFocused() && w.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                String p = packageOf(w);
                if (p.length() > 0) return p;
            }
        }
        return null;
    }

    /** 包名所在窗口的屏号；找不到返回 -1。 */
    public static int resolveIndex(AccessibilityService service, String pkg) {
        List<AccessibilityWindowInfo> ws = getWindows(service);
        if (ws == null || pkg == null) return -1;
        for (AccessibilityWindowInfo w : ws) {
            if (w != null && pkg.equals(packageOf(w))) return w.getDisplayId();
        }
        return -1;
    }
}
