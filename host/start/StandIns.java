/* Starts the stand-ins (stubs/) that a run of the whole program needs. */
package start;

import standin.StandInHttps;

final class StandIns {
    private StandIns() {}

    static void start() throws Exception {
        StandInHttps.start();
    }
}
