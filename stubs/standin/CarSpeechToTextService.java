/*
 * Stand-in for the car's speech-to-text service (com.leapmotor.leapmotoriflyspeechservice /
 * com.leapmotor.speechtotext.service.SpeechToTextService, ISpeechToTextService over binder). It
 * takes the calls the app makes (tx 3 registerCallback(id, resultBinder), tx 1 startRecognition(id),
 * tx 2 cancelDialog()) and, when a test "says" something, hands the text back through the app's own
 * result binder (ISpeechTextResult tx 1: id, text) for the session that is listening.
 * Tests hand it to bindService with ShadowApplication.setComponentNameAndServiceForBindService.
 */
package standin;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class CarSpeechToTextService extends Binder {
    public static final ComponentName COMPONENT = new ComponentName(
            "com.leapmotor.leapmotoriflyspeechservice", "com.leapmotor.speechtotext.service.SpeechToTextService");
    private static final String DESCRIPTOR = "com.leapmotor.speechtotext.ISpeechToTextService";
    private static final String RESULT_DESCRIPTOR = "com.leapmotor.speechtotext.ISpeechTextResult";

    private IBinder callback;
    private String callbackId;
    private String listeningId;
    public int starts;
    public int cancels;

    public CarSpeechToTextService() {
        attachInterface(null, DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                data.enforceInterface(DESCRIPTOR);
                listeningId = data.readString();
                starts++;
                break;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                listeningId = null;
                cancels++;
                break;
            case 3:
                data.enforceInterface(DESCRIPTOR);
                callbackId = data.readString();
                callback = data.readStrongBinder();
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        if (reply != null) reply.writeNoException();
        return true;
    }

    /** Whether a recognition round is open (started and not cancelled or answered). */
    public boolean isListening() {
        return listeningId != null;
    }

    /**
     * The user says {@code text}: the listening session gets it through the registered result
     * binder. Returns false when nothing is listening or the session has no callback.
     */
    public boolean say(String text) throws RemoteException {
        String id = listeningId;
        if (id == null || callback == null || !id.equals(callbackId)) return false;
        listeningId = null;
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            d.writeInterfaceToken(RESULT_DESCRIPTOR);
            d.writeString(id);
            d.writeString(text);
            callback.transact(1, d, r, 0);
            r.readException();
            return true;
        } finally {
            r.recycle();
            d.recycle();
        }
    }
}
