/*
 * Immutable lyric candidate; its plain fields are set once in the constructor without validation.
 */
package app.voice;

/** 网易云歌词的一个候选：歌曲 id、与当前歌曲时长之差（秒，未知为 0）和歌名。 */
public final class SplitHandlers {
    public final int id;
    public final int delta;
    public final String name;

    public SplitHandlers(int id, int delta, String name) {
        this.id = id;
        this.delta = delta;
        this.name = name;
    }
}
