/*
 * Immutable holder pairing an integer code with an active flag.
 */
package app.split;

public final class TaskState {
    public final int code;
    public final boolean active;

    public TaskState(int code, boolean active) {
        this.code = code;
        this.active = active;
    }
}
