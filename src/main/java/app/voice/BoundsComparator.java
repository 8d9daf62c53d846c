package app.voice;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import app.launcher.WallpaperItem;
import model.LyricCandidate;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 各处排序共用的比较器，kind 决定比什么：
 * 1 歌词候选（时长差小的在前），2 歌词行（按开始时间），3 无障碍节点（屏幕上先上后左），
 * 4 原车功能候选（分数高的在前），5 应用清单（按名称拼音），9 歌词源（偏好的在前，再按命中率、原顺序）。
 */
public final class BoundsComparator implements Comparator {
    public final int kind;
    private final Collator collator = Collator.getInstance(Locale.CHINA);

    public BoundsComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 1:
                return Integer.compare(((SplitHandlers) a).delta, ((SplitHandlers) b).delta);
            case 2:
                return Long.compare(((LyricLine) a).startTime, ((LyricLine) b).startTime);
            case 3: {
                Rect ra = new Rect(), rb = new Rect();
                ((AccessibilityNodeInfo) a).getBoundsInScreen(ra);
                ((AccessibilityNodeInfo) b).getBoundsInScreen(rb);
                return ra.top != rb.top ? Integer.compare(ra.top, rb.top) : Integer.compare(ra.left, rb.left);
            }
            case 4:
                return Double.compare(((OemEntry) b).score, ((OemEntry) a).score);
            case 5:
                return collator.compare(((WallpaperItem) a).label, ((WallpaperItem) b).label);
            default: {
                LyricCandidate x = (LyricCandidate) a, y = (LyricCandidate) b;
                if (x.preferred != y.preferred) return x.preferred ? -1 : 1;
                if (x.score != y.score) return Double.compare(y.score, x.score);
                return Integer.compare(x.index, y.index);
            }
        }
    }
}
