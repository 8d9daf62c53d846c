/*
 * Holds the card's tire list, which starts empty, and a battery percentage that starts at -1 for
 * unknown.
 */
package core;

import java.util.ArrayList;

/** 卡片用的车辆数据：四个轮胎（左前、右前、左后、右后）和电量百分比（负数为未知）。 */
public final class VehicleData {
    public final ArrayList<TireData> tires = new ArrayList<>();
    public float batteryPercent = -1f;
}
