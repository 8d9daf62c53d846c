package dock;

/**
 * One dock favourite. An empty packageName marks a free slot; activityName may be empty, then the
 * package's own launch intent is used.
 */
public final class DockItem {
    public String packageName = "";
    public String activityName = "";
    public String label = "";
}
