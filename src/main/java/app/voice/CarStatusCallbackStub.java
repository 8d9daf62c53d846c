/*
 * Receives car status callbacks over Binder and keeps only the speed. Transaction 2 stores the
 * double it reads in ApiClient.lastSpeed, codes 1 and 3 read one int and discard it, and the
 * interface query answers with the descriptor string.
 */
package app.voice;

import android.os.Binder;
import android.os.Parcel;

import adb.provider.LyricsSource;

public final class CarStatusCallbackStub extends Binder {
    public final LyricsSource eventListener;
    public final LyricsSource speedListener;

    public CarStatusCallbackStub(LyricsSource eventListener, LyricsSource speedListener) {
        super();
        this.eventListener = eventListener;
        this.speedListener = speedListener;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            data.enforceInterface("com.leapmotor.systemsdk.ICarStatusCallback");
        } catch (Throwable _ignore) {
        }
        try {
            // Codes 1 and 2 are read only when their listener field is non-null. With a null
            // listener the parcel is left unread.
            if (code == 1 && eventListener != null) {
                data.readInt();
            } else if (code == 2 && speedListener != null) {
                double speed = data.readDouble();
                ApiClient.lastSpeed = speed;
            } else if (code == 3) {
                data.readInt();
            } else if (code == INTERFACE_TRANSACTION && reply != null) {
                reply.writeString("com.leapmotor.systemsdk.ICarStatusCallback");
                return true;
            }
        } catch (Throwable _ignore) {
        }
        // Apart from the interface query, a zero int goes into any reply and true is returned,
        // even when reading threw.
        if (reply != null) {
            reply.writeInt(0);
        }
        return true;
    }
}
