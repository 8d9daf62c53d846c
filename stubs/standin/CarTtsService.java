/*
 * Stand-in for the car's text-to-speech service (com.leapmotor.aispeech /
 * com.leapmotor.aispeech.service.RemoteTtsService, ITtsAidlClient over binder). It takes the calls
 * the app makes (tx 1 registerClient(client, type) -> 1, tx 4 startSpeak(client, text) -> 0,
 * tx 7 stopSpeak(client) -> 0), keeps what was spoken for the test to read, and tells the client
 * binder (ITtsAidlListener) that speaking ended: tx 2 onSpeakDone right after startSpeak, since
 * the stand-in has no audio to wait for.
 */
package standin;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public final class CarTtsService extends Binder {
    public static final ComponentName COMPONENT = new ComponentName(
            "com.leapmotor.aispeech", "com.leapmotor.aispeech.service.RemoteTtsService");
    private static final String DESCRIPTOR = "com.leapmotor.aispeech.ITtsAidlClient";
    private static final String LISTENER_DESCRIPTOR = "com.leapmotor.aispeech.ITtsAidlListener";

    public final List<String> spoken = new ArrayList<>();
    public int stops;
    private IBinder client;

    public CarTtsService() {
        attachInterface(null, DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 4 && code != 7) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        IBinder from = data.readStrongBinder();
        int ret = 0;
        if (code == 1) {
            data.readInt();
            client = from;
            ret = 1;
        } else if (code == 4) {
            if (from == null || from != client) {
                ret = -1;
            } else {
                spoken.add(data.readString());
            }
        } else {
            stops++;
        }
        reply.writeNoException();
        reply.writeInt(ret);
        if (code == 4 && ret == 0) notifyDone(from);
        return true;
    }

    private static void notifyDone(IBinder listener) throws RemoteException {
        Parcel d = Parcel.obtain();
        try {
            d.writeInterfaceToken(LISTENER_DESCRIPTOR);
            listener.transact(2, d, null, IBinder.FLAG_ONEWAY);
        } finally {
            d.recycle();
        }
    }
}
