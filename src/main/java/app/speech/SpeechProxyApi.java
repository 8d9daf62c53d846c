/*
 * Base binder interface type that supplies the remote speech-to-text service's descriptor.
 */
package app.speech;

import android.os.IInterface;

/**
 * 原车听写服务（com.leapmotor.speechtotext.ISpeechToTextService）的客户端接口根类型。
 * SpeechToTextController.speechService 以它保存，需要调用时再转成 {@link SpeechToTextProxy}。
 */
public interface SpeechProxyApi extends IInterface {
    String DESCRIPTOR = "com.leapmotor.speechtotext.ISpeechToTextService";
}
