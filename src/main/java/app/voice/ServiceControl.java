/*
 * Checks the exit phrases by substring first and returns the matched phrase. Otherwise it returns
 * the whole text when parseContinuousCommand recognizes it, and null when it does not or when the
 * text is null or empty.
 */
package app.voice;

import app.adbwifi.ProjectionResultCallback;

/**
 * 对晓晓本身说的话（退下、连续聆听开关这类）不是车控：路由先认出它们，交回 VoiceController 处理，
 * 免得「关闭连续聆听」里的「关」被当成关某个车上的东西。
 */
public final class ServiceControl {
    private ServiceControl() {}

    /** 返回认出的那句服务指令；不是服务指令返回 null。 */
    public static String matchCommand(String text) {
        if (text == null || text.length() == 0) return null;
        for (String p : VoiceController.exitPhrases) if (text.contains(p)) return p;
        ProjectionResultCallback cont = VoiceController.parseContinuousCommand(text);
        return cont == null ? null : text;
    }
}
