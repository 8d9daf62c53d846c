/*
 * A Binder that receives speech recognition results from the remote service. Transaction 1 carries
 * a session id and the text. The text is passed to `SpeechToTextController.deliverResult` only
 * when that id matches the controller's current `sessionId`.
 */
package app.voice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

public final class SpeechTextResultStub extends Binder implements IInterface {
    private static final String TAG = "XpDoubao";
    private static final String DESCRIPTOR = "com.leapmotor.speechtotext.ISpeechTextResult";

    @Override
    public final IBinder asBinder() { return this; }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // The descriptor query gets the descriptor string, and other codes fall through to the
        // default Binder handling.
        if (code != 1) {
            if (code == INTERFACE_TRANSACTION) { reply.writeString(DESCRIPTOR); return true; }
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        String id   = data.readString();
        String text = data.readString();
        // Result for a request other than the current one → ignore.
        if (!SpeechToTextController.sessionId.equals(id)) {
            Log.i(TAG, "asr stale result ignored " + id);
        } else {
            Log.i(TAG, "asr result id=" + id + " text=" + text);
            SpeechToTextController.deliverResult(text);
        }
        // The reply still carries the no-exception marker for ignored results, so the caller's
        // `readException` succeeds.
        reply.writeNoException();
        return true;
    }
}
