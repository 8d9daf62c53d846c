/*
 * Volatile static slot holding the start-listening action, so reads from other threads see it.
 */
package app.voice;

import app.core.ContextAction;

/** 开机时装好的语音入口动作（ContextAction 1 = 开一轮聆听），设置页「立即聆听一次」用它。 */
public final class VoiceHooks {
    public static volatile ContextAction listener;

    private VoiceHooks() {}
}
