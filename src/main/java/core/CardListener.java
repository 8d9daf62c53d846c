package core;

/** 快捷应用卡片的监听者（卡片目前不回调它）。 */
public interface CardListener {
}
