package core;

/** 桌面网格的图块来源（网格目前只持有它）。 */
public interface TileSource {
}
