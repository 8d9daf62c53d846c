/*
 * Client-side binder proxy for the speech-to-text service. Each method writes the descriptor token
 * and its arguments and sends them through call. call turns an unhandled code, or an exception the
 * service reports, into a RemoteException.
 */
package app.speech;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** 远端听写服务的 binder 代理：每个调用一次 transact，带接口令牌，读回远端异常。 */
public final class SpeechToTextProxyImpl implements SpeechToTextProxy {
    public final IBinder binder;

    public SpeechToTextProxyImpl(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void registerCallback(String sessionId, IInterface callback) throws RemoteException {
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            // The write order (token, session id, then callback binder) must match what the
            // service reads for this code.
            d.writeInterfaceToken(DESCRIPTOR);
            d.writeString(sessionId);
            // A null callback is sent as a null binder.
            d.writeStrongBinder(callback != null ? callback.asBinder() : null);
            call(SpeechToTextStub.TRANSACTION_registerCallback, d, r);
        } finally {
            r.recycle();
            d.recycle();
        }
    }

    @Override
    public void startRecognition(String sessionId) throws RemoteException {
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            d.writeInterfaceToken(DESCRIPTOR);
            d.writeString(sessionId);
            call(SpeechToTextStub.TRANSACTION_startRecognition, d, r);
        } finally {
            r.recycle();
            d.recycle();
        }
    }

    private void call(int code, Parcel d, Parcel r) throws RemoteException {
        // transact returns false when the service did not handle the code; that code is stored in
        // SpeechToTextStub.defaultCode before throwing.
        if (!binder.transact(code, d, r, 0)) {
            SpeechToTextStub.defaultCode = code;
            throw new RemoteException("asr tx " + code + " not handled");
        }
        // Rethrows any exception the service wrote into the reply.
        r.readException();
    }
}
