package app.voice;

import android.media.AudioManager;
import android.util.Log;

/** 播报时申请的音频焦点被别人拿走（长时间丢失）就停掉播报并把焦点标记为已释放。 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i("XpDoubao", "tts audio focus change=" + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            TtsBridge.audioFocusHeld = false;
            TtsBridge.stopSpeak();
        }
    }
}
