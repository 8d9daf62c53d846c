/*
 * Comparator that orders ApplicationInfo entries by display label, using a collator for the
 * Chinese locale.
 */
package core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/** 按应用显示名排序（中文按拼音顺序）。 */
public final class PackageLabelComparator implements Comparator<ApplicationInfo> {
    public final PackageManager pm;
    /**
     * The collator orders Chinese labels in locale order rather than by raw character codes.
     */
    final Collator collator = Collator.getInstance(Locale.CHINA);

    public PackageLabelComparator(PackageManager pm) {
        this.pm = pm;
    }

    @Override
    public int compare(ApplicationInfo a, ApplicationInfo b) {
        // String.valueOf turns a null label into the text "null" rather than throwing.
        return collator.compare(String.valueOf(pm.getApplicationLabel(a)), String.valueOf(pm.getApplicationLabel(b)));
    }
}
