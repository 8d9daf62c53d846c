/*
 * Drives AlbumArtLoader.load through four lookups in one test and checks, from the host-and-path
 * entries collected in MusicSites.asked, which sources were tried and in what order. A small
 * helper turns the callback-based load into a blocking call by polling a flag while running the
 * main looper. The cache file written by the second lookup is what lets the third finish with no
 * request, so the steps must stay in this order.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import albumart.AlbumArtCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.MusicSites;
import standin.StandInHttps;

/** Album art: cache, then the app's direct URL, then iTunes, NetEase and QQ through the stand-in sites. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AlbumArtLoaderTest {

    @BeforeClass public static void sites() throws Exception {
        StandInHttps.start();
    }

    /**
     * Waits at most 200 rounds of 50 ms, about 10 s, draining the main looper each round so a
     * result posted there reaches the callback; the one-element arrays let the lambda write back.
     * A null bitmap still counts as done, which the last case of the test relies on.
     */
    private static Bitmap[] load(Context ctx, String artist, String title, int dur, String url) throws Exception {
        final Bitmap[] out = {null};
        final boolean[] done = {false};
        AlbumArtLoader.load(ctx, artist, title, dur, url, null, b -> { out[0] = b; done[0] = true; });
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("callback ran on the main thread", done[0]);
        return out;
    }

    @Test public void sourcesInOrderThenCache() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        List<String> asked = MusicSites.asked;

        // the app's own cover URL comes first
        asked.clear();
        // Given a direct URL, one request for that URL alone satisfies the load, so no search site
        // is asked.
        assertNotNull(load(ctx, "林小舟", "海边的风", 200, "https://p1.music.126.net/101.jpg")[0]);
        assertEquals(List.of("p1.music.126.net/101.jpg"), new ArrayList<>(asked));

        // no URL: iTunes does not know this song, NetEase neither, QQ has it
        asked.clear();
        assertNotNull(load(ctx, "The Ferries", "Night Drive", 185, null)[0]);
        assertTrue(asked.toString(), asked.get(0).startsWith("itunes.apple.com"));
        assertTrue(asked.toString(), asked.contains("music.163.com/api/search/get"));
        assertEquals("y.gtimg.cn/music/photo_new/T002R500x500M000102.jpg", asked.get(asked.size() - 1));
        // The cache file name is built from duration, title and artist in that order, and the file
        // must be non-empty, not merely present.
        File cached = new File(AlbumArtCache.cacheDir(ctx), AlbumArtCache.cacheFileName(185, "Night Drive", "The Ferries") + ".jpg");
        assertTrue(cached.length() > 0);

        // again, with a duration 3 s off: the cached cover, no request
        asked.clear();
        assertNotNull(load(ctx, "The Ferries", "Night Drive", 188, null)[0]);
        assertTrue(asked.toString(), asked.isEmpty());

        // a song no site knows
        assertNull(load(ctx, "安静", "空白练习曲", 120, null)[0]);
    }
}
