package app.voice;

/**
 * 原车功能表（ApiClient.OEM_TABLE）里的一项：focus 为下发时的 focus（"cmd" 或 carControl 之类），
 * name 为功能名，level 为风险级别（"3" = 会动车身部件，挂挡时不执行），score 为这次匹配的分数。
 */
public final class OemEntry {
    public final String focus;
    public final String name;
    public final String level;
    public final double score;

    public OemEntry(String focus, String name, String level, double score) {
        this.focus = focus;
        this.name = name;
        this.level = level;
        this.score = score;
    }
}
