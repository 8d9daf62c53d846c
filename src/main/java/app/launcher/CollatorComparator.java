/*
 * Orders WallpaperItem objects for sorting: unchecked items come before checked ones, and items
 * with the same checked state are ordered by label through the given Collator.
 */
package app.launcher;

import java.text.Collator;
import java.util.Comparator;

public final class CollatorComparator implements Comparator {
    public final Collator collator;

    public CollatorComparator(Collator collator) {
        this.collator = collator;
    }

    @Override
    public final int compare(Object a, Object b) {
        WallpaperItem g = (WallpaperItem) a;
        WallpaperItem g2 = (WallpaperItem) b;
        int result = 0;
        if (g == null || g2 == null) {
            return result;
        }
        // For example, a checked and b unchecked returns 1, so a sorts after b; a null on either
        // side returns 0 and counts as equal.
        if (g2.checked != g.checked) {
            return g.checked ? 1 : -1;
        }
        return this.collator.compare(g.label, g2.label);
    }
}
