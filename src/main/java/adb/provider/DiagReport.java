/*
 * Forwards each non-null line from the log stream to CarSignal.parseSignal; kind is only stored at
 * construction.
 */
package adb.provider;

import java.util.function.Consumer;

/**
 * 车况日志流上的行监听（挂在 CarStateStore.signalListeners）：每一行交给 CarSignal.parseSignal，
 * 从中认出车门开关和胎压。
 */
public final class DiagReport implements Consumer<String> {
    public final int kind;

    public DiagReport(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(String line) {
        if (line != null) CarSignal.parseSignal(line);
    }
}
