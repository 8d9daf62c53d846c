/*
 * One tire reading; the constructor sets all three fields, with out-of-range values marking
 * unknown pressure or temperature.
 */
package core;

/** 一个轮胎的读数：胎压（kPa，0 或更小为未知）、温度（°C，-50 及以下为未知）、是否告警。 */
public final class TireData {
    public float pressure;
    public float temperature = -100f;
    public boolean alert;

    public TireData(float pressure, float temperature, boolean alert) {
        this.pressure = pressure;
        this.temperature = temperature;
        this.alert = alert;
    }
}
