package app.speech;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * ISpeechToTextService 的调用面：按会话 id 注册结果回调，再开始一次听写。
 * 结果经回调 binder（com.leapmotor.speechtotext.ISpeechTextResult）的 tx 1 回来。
 */
public interface SpeechToTextProxy extends SpeechProxyApi {
    void registerCallback(String sessionId, IInterface callback) throws RemoteException;

    void startRecognition(String sessionId) throws RemoteException;
}
