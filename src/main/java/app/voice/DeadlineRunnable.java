/*
 * When run in continuous mode with armTimeMillis not positive, passes appContext, the stored
 * deadline and a TaskRunnable2(8) to VoiceController.runWhenMicFree; otherwise it does nothing.
 */
package app.voice;

public final class DeadlineRunnable implements Runnable {

    public final long deadline;
    public DeadlineRunnable(long deadline) {
    super();
        this.deadline = deadline;
    }

        @Override
	public final void run () {
        if (!VoiceController.continuousMode || VoiceController.armTimeMillis > 0) {
            return;
        }
        VoiceController.runWhenMicFree(VoiceController.appContext, deadline, new TaskRunnable2(8));
    }
}
