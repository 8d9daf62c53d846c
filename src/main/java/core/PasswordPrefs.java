/*
 * Returns a copy of a list with one element moved, leaving the input list unchanged.
 */
package core;

import java.util.ArrayList;
import java.util.List;

/** 列表工具：拖动排序时，把 from 位置的元素挪到 to 位置后的新列表（原列表不动）。 */
public final class PasswordPrefs {
    private PasswordPrefs() {}

    public static <T> ArrayList<T> range(List<T> list, int from, int to) {
        ArrayList<T> out = new ArrayList<>(list);
        // An out-of-range from or to returns the unchanged copy.
        if (from < 0 || from >= out.size() || to < 0 || to >= out.size()) return out;
        // For [A, B, C] with from 0 and to 2, the removal leaves [B, C], and inserting at 2 gives
        // [B, C, A].
        out.add(to, out.remove(from));
        return out;
    }
}
