package perf;

/** 一个应用的资源占用：名字、CPU 百分比（负数为未知）、内存 KB（负数为未知）和补充说明（进程数等）。 */
public final class AppUsageEntry {
    public final String label;
    public final float cpu;
    public final int memoryKb;
    public final String detail;

    public AppUsageEntry(String label, float cpu, int memoryKb, String detail) {
        this.label = label;
        this.cpu = cpu;
        this.memoryKb = memoryKb;
        this.detail = detail;
    }
}
