/*
 * Immutable value holding one tire reading; all three fields are final and are set once in the
 * constructor.
 */
package adb.provider;

/**
 * 一条胎压读数：轮位 0..3（左前、右前、左后、右后）、胎压 kPa、胎温 °C（-1 为没读到）。
 */
public final class CarControlState {
    public final int index;
    public final float pressure;
    public final float temperature;

    public CarControlState(int index, float pressure, float temperature) {
        this.index = index;
        this.pressure = pressure;
        this.temperature = temperature;
    }
}
