package app.speech;

/**
 * ISpeechToTextService 的服务端事务号（与 {@link SpeechToTextProxyImpl} 发出的一一对应）。
 * tx 2 = cancelDialog() 由 SpeechToTextController 直接发出。
 */
public final class SpeechToTextStub {
    public static final int TRANSACTION_startRecognition = 1;
    public static final int TRANSACTION_cancelDialog = 2;
    public static final int TRANSACTION_registerCallback = 3;

    /** 远端不认识某个事务号时 transact 返回 false，调用方以此记下“走默认实现”的事务号。 */
    public static int defaultCode;

    private SpeechToTextStub() {}
}
