/*
 * Raw Comparator whose element type depends on order: order 0 casts to SpeakCallback, any other
 * value casts to File, and a mismatched list throws ClassCastException.
 */
package app.launcher;

import java.io.File;
import java.util.Comparator;

// 按修改时间排序：order 0 比较 SpeakCallback 的文件（新的在前），其余比较 File（旧的在前）。
public final class ModifiedTimeComparator implements Comparator {
    private final int order;
    public ModifiedTimeComparator(int o) { this.order = o; }
    @Override
    public final int compare(Object a, Object b) {
switch(order) {
case 0: {
SpeakCallback x = (SpeakCallback) a;
                SpeakCallback y = (SpeakCallback) b;
                // The arguments are swapped for descending order: times 5 and 9 give compare(9, 5)
                // > 0, so the newer file, with time 9, sorts first.
                return Long.compare(y.file.lastModified(), x.file.lastModified());
            }
default: {
File x = (File) a;
                File y = (File) b;
                return Long.compare(x.lastModified(), y.lastModified());
            }
}
    }
}
