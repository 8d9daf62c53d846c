/* Starts the stand-ins (stubs/) that a run of the whole program needs. */
package start;

import adb.AdbClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import radio.ChannelInfo;
import radio.RadioStations;

import standin.AdbdStandIn;
import standin.StandInHttps;
import standin.WeatherStandIn;

final class StandIns {
    private StandIns() {}

    static void start() throws Exception {
        StandInHttps.start();
        // the car's configuration: the desktop weather asks the weather service stand-in
        RuntimeEnvironment.getApplication().getSharedPreferences("xp_weather", 0).edit().putString("url", "http://" + WeatherStandIn.HOST + "/weather").commit();
        // the car's adbd: 127.0.0.1:5555 when free, else any free port for this run
        AdbdStandIn adbd;
        try {
            adbd = AdbdStandIn.start(AdbClient.port);
        } catch (java.net.BindException busy) {
            adbd = AdbdStandIn.start(0);
            AdbClient.port = adbd.port();
        }
        adbd.settings = RuntimeEnvironment.getApplication().getContentResolver();
        // the internet-radio stations' streams (outside servers): Robolectric's player plays the stream of
        // each station the app lists (built-in, directory, own) as a live stream, as the station would serve it
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            for (ChannelInfo c : RadioStations.load(RuntimeEnvironment.getApplication())) {
                if (DataSource.toDataSource(c.url).equals(ds)) return new ShadowMediaPlayer.MediaInfo(3_600_000, 100);
            }
            return null;
        });
    }
}
