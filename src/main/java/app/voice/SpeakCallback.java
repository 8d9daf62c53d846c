package app.voice;

/** 边缘 TTS 一段播报的结果：播完，或失败（带原因，调用方据此回退原车播报）。 */
public interface SpeakCallback {
    void onDone();

    void onError(String reason);
}
