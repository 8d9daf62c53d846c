package tap;

import android.content.Context;

/** 按媒体应用取歌词的来源：能否使用、按包名取当前歌词、按包名查缓存。 */
public interface TapListener {
    boolean isAvailable(Context context);

    String fetchLyrics(Context context, String mediaPackage);

    String findLyrics(String mediaPackage);
}
