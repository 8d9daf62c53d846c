/*
 * Holds the request id it guards. If requestSequence has moved on, a newer request owns the
 * callback and this run does nothing; otherwise it releases the callback as if speech had
 * finished.
 */
package app.voice;

import android.util.Log;

/** 播报超时兜底：到点时这次播报仍是当前请求（序号没变），就当它播完，放行等待的回调。 */
public final class SpeakTimeoutTask implements Runnable {
    public final int reqId;
    public final long timeoutMs;

    public SpeakTimeoutTask(int reqId, long timeoutMs) {
        this.reqId = reqId;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void run() {
        if (reqId != TtsBridge.requestSequence) return;
        Log.w("XpDoubao", "tts 超时 " + timeoutMs + "ms 未收到结束回调，按播完处理");
        TtsBridge.completePendingCallback();
    }
}
