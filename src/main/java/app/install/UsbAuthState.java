/*
 * An immutable pair of the accessibility service and a step number, carried through one round of
 * the USB-authorization check.
 */
package app.install;

import com.welrerio.launcher.a11y.XpDialogClicker;

/** 安装时 USB 授权弹窗的一轮检查：step 0 继续重查（连续 3 轮未见弹窗停止），其余结束本次检查。 */
public final class UsbAuthState {
    public final XpDialogClicker service;
    public final int step;

    public UsbAuthState(XpDialogClicker service, int step) {
        this.service = service;
        this.step = step;
    }
}
