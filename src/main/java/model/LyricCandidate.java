/*
 * Immutable ranking entry for one lyric source: its id, whether this song prefers it, its hit-rate
 * score and its position in the default order.
 */
package model;

/** 来源排序用：本歌偏好的来源在前，其次按命中率，再按原顺序。 */
public final class LyricCandidate {
    public final String sourceId;
    public final boolean preferred;
    public final double score;
    /**
     * Position in the default order, used as the last tie-breaker.
     */
    public final int index;

    public LyricCandidate(String sourceId, boolean preferred, double score, int index) {
        this.sourceId = sourceId;
        this.preferred = preferred;
        this.score = score;
        this.index = index;
    }
}
