/*
 * Immutable value holding the texts and dispatch settings for one manual toggle. All fields are
 * set once in the constructor.
 */
package app.launcher;

/**
 * 自动任务页的一个手动车控开关：command 非空时直接发车辆信号，否则按 voiceTarget 发语音车控指令
 * （direct 时发开关指令）；drivingSafety 的开关打开前要先确认。
 */
public final class ManualItem {
    public final String label;
    public final String title;
    public final String subtitle;
    public final String command;
    public final String voiceTarget;
    public final boolean direct;
    /**
     * The constructor checks nothing, so any combination of command, voiceTarget and the two flags
     * can be built.
     */
    public final boolean drivingSafety;

    public ManualItem(String label, String title, String subtitle, String command, String voiceTarget, boolean direct, boolean drivingSafety) {
        this.label = label;
        this.title = title;
        this.subtitle = subtitle;
        this.command = command;
        this.voiceTarget = voiceTarget;
        this.direct = direct;
        this.drivingSafety = drivingSafety;
    }
}
