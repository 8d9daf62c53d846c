/*
 * A mutable holder for a task card's texts, its visibility flag and two untyped lists of entries
 * and actions.
 */
package app.launcher;

import java.util.ArrayList;

public final class TaskCard {
    public String label = "";
    public String title = "任务";
    public String content = "";
    public String description = "";
    public boolean visible = true;
    public final ArrayList entries = new ArrayList<>();
    public final ArrayList actions = new ArrayList<>();
}
