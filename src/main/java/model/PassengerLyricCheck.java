package model;

/** 副驾歌词加载结果的归属：曲目 key 与发起时的序号，已换歌则丢弃结果。 */
public final class PassengerLyricCheck {
    public final String key;
    public final long version;

    public PassengerLyricCheck(String key, long version) {
        this.key = key;
        this.version = version;
    }
}
