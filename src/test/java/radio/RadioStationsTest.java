package radio;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInHttps;

/** Station list: built-in, the remote directory (through the stand-in) and the user's own, without doubles. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RadioStationsTest {

    @Test public void directoryAndOwnStationsMergeAfterBuiltIns() throws Exception {
        StandInHttps.start();
        Context ctx = RuntimeEnvironment.getApplication();
        ArrayList<ChannelInfo> remote = RadioStations.fetchDirectory(RadioStations.directoryUrls[0]);
        // CN stations only, most clicked first
        assertEquals(3, remote.size());
        assertEquals("轻音乐台", remote.get(0).name);

        ArrayList<ChannelInfo> own = new ArrayList<>();
        own.add(new ChannelInfo(0, "我的台", "http://radio.stand-in.test/mine.mp3", "自建"));
        own.add(new ChannelInfo(0, "重复", remote.get(1).url, "自建"));
        ctx.getSharedPreferences("xp_radio", 0).edit()
                .putString("remote", RadioStations.toJson(remote).toString())
                .putString("custom", RadioStations.toJson(own).toString()).commit();

        ArrayList<ChannelInfo> all = RadioStations.load(ctx);
        assertEquals(RadioStations.BUILTIN.length + 2 + 2, all.size());
        assertEquals("中国之声", all.get(0).name);
        // built-in first, then the user's own, then the directory; the double is kept once, as the user's
        assertEquals("我的台", all.get(RadioStations.BUILTIN.length).name);
        assertEquals("重复", all.get(RadioStations.BUILTIN.length + 1).name);
        assertEquals("轻音乐台", all.get(RadioStations.BUILTIN.length + 2).name);
    }
}
