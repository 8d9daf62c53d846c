/*
 * Binder object handed to the remote TTS service; it attaches itself under
 * TtsBridge.listenerDescriptor so the service can call back. onTransact handles codes 1 to 3 after
 * checking the interface token. It logs the begin event, and on end or error it calls
 * completePendingCallback. Any other code goes to the default Binder handling.
 */
package app.voice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

/**
 * 交给原车 TTS 服务的客户端 binder（com.leapmotor.aispeech.ITtsAidlListener）：
 * tx 1 开始播报，tx 2 播报结束，tx 3 播报出错（int 错误码）。结束和出错都放行等待的回调。
 */
public final class TtsClientStub extends Binder implements IInterface {
    public static final int TX_SPEAK_BEGIN = 1;
    public static final int TX_SPEAK_END = 2;
    public static final int TX_SPEAK_ERROR = 3;

    public TtsClientStub() {
        attachInterface(this, TtsBridge.listenerDescriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < TX_SPEAK_BEGIN || code > TX_SPEAK_ERROR) return super.onTransact(code, data, reply, flags);
        // Throws SecurityException when the caller's interface token does not match the
        // descriptor, before any callback is released.
        data.enforceInterface(TtsBridge.listenerDescriptor);
        if (code == TX_SPEAK_BEGIN) {
            Log.i("XpDoubao", "tts 开始播报");
        } else if (code == TX_SPEAK_END) {
            Log.i("XpDoubao", "tts 播报结束");
            TtsBridge.completePendingCallback();
        } else {
            Log.w("XpDoubao", "tts 播报出错 code=" + data.readInt());
            TtsBridge.completePendingCallback();
        }
        TtsBridge.writeNoExceptionIfNonNull(reply);
        return true;
    }
}
