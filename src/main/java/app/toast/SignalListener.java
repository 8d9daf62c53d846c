package app.toast;

/**
 * 挂在 CarSignal.listeners 上的一项：车门变化时由 CarSignal 找出要触发的规则，交给 target 执行。
 */
public final class SignalListener {
    public final Camera360 target;

    public SignalListener(Camera360 target) {
        this.target = target;
    }
}
