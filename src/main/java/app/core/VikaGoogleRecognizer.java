/*
 * Broadcast receiver whose kind picks one of four handlers, each reading or writing static voice
 * state shared with VoiceController, VoiceHelper and ApiClient. Kind 4 forwards the voice key.
 * Kind 3 keeps the first non-blank text extra, but only while a round is armed and active. Kind 2
 * stamps the last event time. Every other kind settles a pending car-data query.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import adb.provider.LyricsSource;
import app.voice.ApiClient;
import app.voice.VoiceController;
import app.voice.VoiceHelper;

/**
 * 晓晓在运行时注册的语音广播接收器（StartupTask 9）：
 * 4 = 方向盘语音键（com.leapmotor.action.VOICE.CTRL），开/退一轮聆听，接管时截断广播；
 * 3 = 讯飞抢先给出的识别文本（com.iflytek.resultout），本轮还在等结果时先存下；
 * 2 = 原车语音服务的应答（com.iflytek.autofly.sendToSpeech.message），记作最近一次事件；
 * 5 = 原车车辆数据播报（com.leapmotor.speech.tojourney），结算等待中的车况查询。
 */
public final class VikaGoogleRecognizer extends BroadcastReceiver {
    private static final String TAG = "XpDoubao";
    public final int kind;

    public VikaGoogleRecognizer(int kind) {
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 4: {
                // Read before onVoiceKey, so the abort decision uses the enabled state from before
                // the key is handled.
                boolean mine = VoiceHelper.isVoiceEnabled(context);
                VoiceHelper.onVoiceKey(context, "bcast:" + intent.getAction());
                // 晓晓接管语音键时不让原车助手再收到这次按键
                if (mine && isOrderedBroadcast()) abortBroadcast();
                return;
            }
            case 3: {
                String text = firstText(intent.getExtras());
                if (text != null && VoiceController.voiceArmed && VoiceController.isVoiceActive()) {
                    VoiceController.pendingSpeech = text;
                    Log.i(TAG, "讯飞抢先结果：" + text);
                }
                return;
            }
            case 2:
                VoiceHelper.lastEventAt = SystemClock.elapsedRealtime();
                Log.i(TAG, "car response " + intent.getExtras());
                return;
            default: {
                // Without a pending key the broadcast is ignored, and the pending callback is left
                // untouched.
                String key = ApiClient.pendingCarDataKey;
                if (key == null) return;
                Bundle b = intent.getExtras();
                Object v = b == null ? null : b.get(key);
                // A missing or non-numeric value settles with null. A Double such as 3.7 becomes 3
                // through intValue.
                Integer value = v instanceof Number ? ((Number) v).intValue() : null;
                // Both pending fields are cleared before logging, so a later broadcast cannot
                // settle the same query a second time.
                ApiClient.pendingCarDataKey = null;
                ApiClient.pendingCarDataCallback = null;
                LyricsSource.logSettlement(key, value);
            }
        }
    }

    /** 广播里第一个非空的文本附加值。 */
    private static String firstText(Bundle b) {
        if (b == null) return null;
        // When several text extras are present, the one returned is whichever comes first in the
        // bundle's key set order.
        for (String k : b.keySet()) {
            Object v = b.get(k);
            if (v instanceof String && ((String) v).trim().length() > 0) return ((String) v).trim();
        }
        return null;
    }
}
