package app.voice;

/** 一个 Edge 播报音色：voice 为音色名（写进 SSML），label 为显示名，detail 为一句说明。 */
public final class VoiceOpt {
    public final String voice;
    public final String label;
    public final String detail;

    public VoiceOpt(String voice, String label, String detail) {
        this.voice = voice;
        this.label = label;
        this.detail = detail;
    }
}
