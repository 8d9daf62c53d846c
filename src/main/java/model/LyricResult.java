package model;

/** 一次取词结果：行数、来源 id、LRC 原文、命中的标题（或歌曲 id）。 */
public final class LyricResult {
    public final int lineCount;
    public final String source;
    public final String lrc;
    public final String title;

    public LyricResult(int lineCount, String source, String lrc, String title) {
        this.lineCount = lineCount;
        this.source = source;
        this.lrc = lrc;
        this.title = title;
    }
}
