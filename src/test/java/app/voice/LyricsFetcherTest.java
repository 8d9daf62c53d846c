/*
 * Drives LyricsFetcher.fetchLyricsSafely against the local music sites that StandInHttps serves.
 * It checks which sources are tried, and in what order, through the hosts recorded in
 * MusicSites.asked. The first test follows a song through the default order into the on-disk lyric
 * cache and the per-source stats that LyricMemory keeps, then a miss across every site. Later
 * tests seed a preferred source, enable a Subsonic server in shared preferences, or play a
 * com.luna.music track, and expect that source to be asked first. MusicSites.asked accumulates, so
 * each test clears it before the fetch it measures.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.session.PlaybackState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import albumart.MediaRepository;
import model.LyricMemory;
import standin.MusicSites;
import standin.StandInHttps;
import standin.StandInPlayer;

/** Lyric lookup: cache first, then the sources in the code's order through the stand-in sites. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LyricsFetcherTest {

    /**
     * Runs once before any test, so every fetch below already has the sites to answer.
     */
    @BeforeClass public static void sites() throws Exception {
        StandInHttps.start();
    }

    /**
     * Maps parsed lines to their start times in milliseconds; the cast expects every element to be
     * a LyricLine, and any other type fails here with ClassCastException.
     */
    private static List<Long> times(List<?> lines) {
        List<Long> out = new ArrayList<>();
        for (Object o : lines) out.add(((LyricLine) o).startTime);
        return out;
    }

    /**
     * Cuts each recorded request at its first '/', e.g. "m.kuwo.cn/..." gives "m.kuwo.cn"; it
     * iterates a copy of the list, and a request text without '/' would throw
     * StringIndexOutOfBoundsException.
     */
    private static List<String> hosts() {
        List<String> out = new ArrayList<>();
        for (String a : new ArrayList<>(MusicSites.asked)) out.add(a.substring(0, a.indexOf('/')));
        return out;
    }

    @Test public void sourcesInOrderThenTheCacheWithItsSource() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MusicSites.asked.clear();
        // only Kuwo knows this song: NetEase, QQ and Kugou are asked first (subsonic off, no AI key)
        ArrayList<?> lines = LyricsFetcher.fetchLyricsSafely(212, ctx, "雨后小巷", "林小舟");
        // Four timed lines at 10 s, 16.5 s, 23 s and 29.5 s, then one at 170 s: five entries, the
        // count the cache read below expects again.
        assertEquals(List.of(10_000L, 16_500L, 23_000L, 29_500L, 170_000L), times(lines));
        assertEquals("你撑伞走过", ((LyricLine) lines.get(3)).text);
        // Five requests: Kuwo is asked on two hosts, search.kuwo.cn and then m.kuwo.cn, after the
        // three sources that don't know the song.
        assertEquals(List.of("music.163.com", "c.y.qq.com", "krcs.kugou.com", "search.kuwo.cn", "m.kuwo.cn"), hosts());
        // The cache name is artist_title_duration, with the duration in seconds as passed (212).
        File f = new File(ctx.getFilesDir(), "lyrics/林小舟_雨后小巷_212.lrc");
        // The cached file starts with a #src= line naming the source, so a cache read can still
        // report where the lyric came from.
        assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).startsWith("#src=kuwo\n"));
        JSONObject stats = LyricMemory.load(ctx).getJSONObject("stats");
        // Stat s counts successes per source: one for kuwo and none for netease, which optInt
        // reads as 0 even if its entry lacks s.
        assertEquals(1, stats.getJSONObject("kuwo").getInt("s"));
        assertEquals(0, stats.getJSONObject("netease").optInt("s"));

        // 3 s off: the cached file, no request
        MusicSites.asked.clear();
        // Passing 215 instead of 212 still hits the 212 file without a request, so a 3 s duration
        // difference is within the cache's tolerance.
        assertEquals(5, LyricsFetcher.fetchLyricsSafely(215, ctx, "雨后小巷", "林小舟").size());
        assertTrue(MusicSites.asked.isEmpty());

        // no site knows it: the "no lyrics" state, every source counted as asked, nothing cached
        assertTrue(LyricsFetcher.fetchLyricsSafely(120, ctx, "空白练习曲", "安静").isEmpty());
        // w is 2 for qq: one failed ask in the first fetch and one in this miss, so each failed
        // ask counts.
        assertEquals(2, LyricMemory.load(ctx).getJSONObject("stats").getJSONObject("qq").getInt("w"));
        // A miss writes no cache file, so readCachedLyrics returns null.
        assertTrue(LyricsFetcher.readCachedLyrics(120, ctx, "空白练习曲", "安静") == null);
    }

    @Test public void preferredSourceGoesFirstAndKrcAndQqKeepTheTimes() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // pref maps LyricMemory.key(title, artist) to an ordered array of source names to try
        // first.
        JSONObject mem = new JSONObject().put("pref", new JSONObject()
                .put(LyricMemory.key("Night Drive", "The Ferries"), new org.json.JSONArray().put("kugou")));
        LyricMemory.save(ctx, mem);
        MusicSites.asked.clear();
        ArrayList<?> lines = LyricsFetcher.fetchLyricsSafely(185, ctx, "Night Drive", "The Ferries");
        // Only Kugou is asked, on two hosts, so a preferred source that answers ends the search
        // before the default order starts.
        assertEquals(List.of("krcs.kugou.com", "lyrics.kugou.com"), hosts());
        // one line with two stamps gives two lines; times survive LRC -> KRC -> LRC
        assertEquals(List.of(8_000L, 14_200L, 20_450L, 27_100L, 100_450L, 150_000L), times(lines));
        // Index 4 is the 100.45 s line, whose text must come through unchanged.
        assertEquals("Keep on driving through the night", ((LyricLine) lines.get(4)).text);

        // QQ, preferred for this song, answers with entities in the lyric and only to its own Referer
        LyricMemory.save(ctx, new JSONObject().put("pref", new JSONObject()
                .put(LyricMemory.key("海边的风", "林小舟"), new org.json.JSONArray().put("qq"))));
        MusicSites.asked.clear();
        lines = LyricsFetcher.fetchLyricsSafely(200, ctx, "海边的风", "林小舟");
        // Two requests to c.y.qq.com and no other host: preferred QQ answers alone.
        assertEquals(List.of("c.y.qq.com", "c.y.qq.com"), hosts());
        assertEquals(List.of(12_300L, 18_600L, 25_050L, 31_400L, 62_500L, 160_000L), times(lines));
        // The first line's text is checked after its entities are turned back into characters.
        assertEquals("海边的风吹过黄昏", ((LyricLine) lines.get(0)).text);
    }

    @Test public void subsonicServerOfTheSettingsComesBeforeTheSites() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // as the Subsonic settings page saves them
        ctx.getSharedPreferences("subsonic_lyric", 0).edit().putBoolean("enabled", true)
                .putString("base_url_lan", "subsonic.home.arpa").putString("user", "car").putString("password", "s3cret").commit();
        MusicSites.asked.clear();
        // With the Subsonic preferences enabled, that server alone answers and no music site is
        // asked.
        ArrayList<?> lines = LyricsFetcher.fetchLyricsSafely(230, ctx, "家的方向", "小城乐队");
        assertEquals(List.of("subsonic.home.arpa"), hosts());
        assertEquals(List.of(5_000L, 11_000L, 17_000L, 23_000L, 180_000L), times(lines));
        // LyricCache.sourceOf reads the origin back from the cached lyric, so the cache records
        // subsonic as its source.
        assertEquals("subsonic", model.LyricCache.sourceOf(LyricsFetcher.readCachedLyrics(230, ctx, "家的方向", "小城乐队")));
    }

    @Test public void qishuiPlayerGetsItsOwnLyricByTrackIdFirst() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MediaRepository.instance = new MediaRepository(ctx); // made at once, so a boot thread can't make it meanwhile
        // A com.luna.music session playing "title|artist|length ms|track id"; refreshActiveSession
        // makes the repository take it as the active session before the fetch.
        new StandInPlayer(ctx, "com.luna.music", "家的方向|小城乐队|230000|00000105").setState(PlaybackState.STATE_PLAYING, 0);
        MediaRepository.getInstance(ctx).refreshActiveSession();
        MusicSites.asked.clear();
        try {
            ArrayList<?> lines = LyricsFetcher.fetchLyricsSafely(230, ctx, "家的方向", "小城乐队");
            // Only the Qishui host is asked: with the playing track's id, no music site is
            // searched.
            assertEquals(List.of("qishui.douyin.com"), hosts());
            assertEquals(List.of(5_000L, 11_000L, 17_000L, 23_000L, 180_000L), times(lines));
            assertEquals("qishui", model.LyricCache.sourceOf(LyricsFetcher.readCachedLyrics(230, ctx, "家的方向", "小城乐队")));
        } finally {
            MediaRepository.instance = null; // the other tests play no Qishui track
        }
    }

    @Test public void lrcFractionsAndTags() {
        ArrayList<?> lines = LyricsFetcher.parseLrc(
                "[ar:x]\n[01:02.5]a\n[01:03.50]b\n[01:04.500]c\n[01:05]d\n[00:00.10]作词：某人\n[00:01.00]");
        // 01:02.5, 01:03.50 and 01:04.500 give 62_500, 63_500 and 64_500, so one, two or three
        // fraction digits are read as a decimal fraction; 01:05 gives 65_000. The [ar:x] tag, the
        // 作词 credit line and the empty 00:01 line give no entries.
        assertEquals(List.of(62_500L, 63_500L, 64_500L, 65_000L), times(lines));
    }
}
