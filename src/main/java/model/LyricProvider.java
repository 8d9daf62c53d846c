package model;

/** 按名字查找的歌词来源（qq / kugou / kuwo）。 */
public interface LyricProvider {
    String getName();

    /** titleVariants 依次尝试；durSec 为 0 表示时长未知。未命中返回 null。 */
    LyricResult search(String[] titleVariants, String artist, int durSec);
}
