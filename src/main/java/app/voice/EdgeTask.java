/*
 * Per-playback state shared across threads: a generation number, a cancel flag, and the connection
 * and player in use.
 */
package app.voice;

/** 一次边缘播报：seq 为世代号，cancelled 置位后工作线程不再播也不回调。 */
public final class EdgeTask {
    public final int seq;
    public volatile boolean cancelled;
    public volatile EdgeConnection connection;
    public volatile EdgePlayer player;

    public EdgeTask(int seq) {
        this.seq = seq;
    }
}
