package core;

/**
 * 空调卡片的热区监听：设置后，卡片在抬手时自己处理模式和温度热区。
 */
public interface AcTapListener {
}
