package albumart;

/** 曲目快照变化时在主线程回调（MediaRepository.listeners）。 */
public interface MediaListener {
    void onTrackChanged(TrackInfo track);
}
