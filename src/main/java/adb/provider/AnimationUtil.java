/*
 * Holds the shared door-change receiver in a volatile field, so every thread sees its latest
 * value.
 */
package adb.provider;

import provider.DoorController;

/**
 * 车门变化的接收者：CarSignal 每次确认车门开关都告诉它。
 */
public final class AnimationUtil {
    public static volatile DoorController doorListener = DoorController.instance;
}
