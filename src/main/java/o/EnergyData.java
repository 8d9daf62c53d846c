package o;

/** 能耗卡片的数据：本次行程里程（km）、平均电耗与平均油耗。 */
public final class EnergyData {
    public float tripKm;
    public float avgElectricity;
    public float avgFuel;

    public EnergyData(float tripKm, float avgElectricity, float avgFuel) {
        this.tripKm = tripKm;
        this.avgElectricity = avgElectricity;
        this.avgFuel = avgFuel;
    }
}
