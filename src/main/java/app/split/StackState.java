package app.split;

/**
 * One reading of am stack list for the split: per split package its newest freeform task
 * (code = task id, -1 none; active = visible), whether our LauncherActivity task is in front,
 * the camera stack on display 0 (-1 none) and our launcher task id (-1 none).
 */
public final class StackState {
    public final TaskState[] tasks;
    public final boolean desktopFront;
    public final int cameraStackId;
    public final int desktopTaskId;

    public StackState(TaskState[] tasks, boolean desktopFront, int cameraStackId, int desktopTaskId) {
        this.tasks = tasks;
        this.desktopFront = desktopFront;
        this.cameraStackId = cameraStackId;
        this.desktopTaskId = desktopTaskId;
    }
}
