/*
 * Binder callbacks for two remote services, selected by kind, that write their results into static
 * fields of TtsBridge or SpeechToTextController. On a TTS connect it resets the descriptor and
 * registration state and replays one queued text. On a recognition connect it wraps the binder and
 * restarts recognition if a start on bind was requested. On disconnect it clears the matching
 * service reference and bound flag.
 */
package app.voice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.speech.SpeechToTextProxyImpl;

/** 原车远程服务连接：kind 0 = TTS（RemoteTtsService），kind 1 = 听写（SpeechToTextService）。 */
public final class RemoteServiceConnection implements ServiceConnection {
    public final int kind;

    public RemoteServiceConnection(int kind) {
        this.kind = kind;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (kind == 0) {
            TtsBridge.service = binder;
            // 新连接要重新取描述符、重新注册客户端
            TtsBridge.clientDescriptor = null;
            TtsBridge.clientRegistered = false;
            Log.i("XpDoubao", "tts connected " + name);
            // The queued text is taken and cleared before sending, so it is spoken at most once;
            // if sending fails, the waiting callback is released rather than left waiting.
            String queued = TtsBridge.pendingText;
            TtsBridge.pendingText = null;
            if (queued != null && !TtsBridge.transactStartSpeak(queued)) TtsBridge.completePendingCallback();
            return;
        }
        SpeechToTextController.speechService = new SpeechToTextProxyImpl(binder);
        Log.i("XpDoubao", "asr connected " + name + " startOnBind=" + SpeechToTextController.startOnBind);
        if (SpeechToTextController.startOnBind) {
            SpeechToTextController.startOnBind = false;
            VoiceController.restartRecognition(VoiceController.appContext);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (kind == 0) {
            TtsBridge.service = null;
            TtsBridge.serviceBound = false;
            TtsBridge.clientRegistered = false;
        } else {
            SpeechToTextController.speechService = null;
            SpeechToTextController.serviceBound = false;
        }
        Log.w("XpDoubao", (kind == 0 ? "tts" : "asr") + " disconnected " + name);
    }
}
