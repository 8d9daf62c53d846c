/*
 * Immutable description of one music player target. The three-argument constructor leaves action
 * and extraKey null, meaning there is no search broadcast; the packages and urlTemplates arrays
 * are stored as given, not copied.
 */
package app.voice;

/**
 * 一个音乐播放器：名字、可能的包名（按优先级）、搜歌的链接模板（{kw} 关键词、{p} JSON），
 * 以及可选的搜歌广播动作与放关键词的 extra 名。
 */
public final class MusicApp {
    public final String name;
    public final String[] packages;
    public final String[] urlTemplates;
    public final String action;
    public final String extraKey;

    public MusicApp(String name, String[] packages, String[] urlTemplates) {
        this(name, packages, urlTemplates, null, null);
    }

    public MusicApp(String name, String[] packages, String[] urlTemplates, String action, String extraKey) {
        this.name = name;
        this.packages = packages;
        this.urlTemplates = urlTemplates;
        this.action = action;
        this.extraKey = extraKey;
    }
}
