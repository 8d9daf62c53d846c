/*
 * Runnable bound to a Context. Only kind 1 does anything: it arms voice with the
 * continuous-listening mode, which is read when run is called, not when the action is built.
 */
package app.core;

import android.content.Context;

import app.voice.VoiceController;
import app.voice.VoiceHelper;

/** 带 Context 的语音入口动作；kind 1 = 开一轮聆听（按当前的连续聆听设置）。 */
public final class ContextAction implements Runnable {
    public final Context context;
    public final int kind;

    public ContextAction(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) VoiceController.armVoice(context, VoiceHelper.getContMode(context));
    }
}
