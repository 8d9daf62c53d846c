/*
 * Stand-in for the diagnostics collector that the launcher's "上传诊断" posts its report to (the
 * address is the setting xp_diag/diag_url; tests point it at http://diag.home.arpa/diag). It keeps
 * every report it receives and answers how many bytes it stored, or 405 for anything but a POST.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DiagCollector implements HttpHandler {
    public static final String HOST = "diag.home.arpa";
    /** The reports received, oldest first. */
    public static final List<String> reports = new CopyOnWriteArrayList<>();

    @Override public void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StandInHttps.send(ex, 405, "text/plain", "POST a report");
            return;
        }
        String report = StandInHttps.body(ex);
        reports.add(report);
        StandInHttps.send(ex, 200, "text/plain", "stored " + report.getBytes(StandardCharsets.UTF_8).length + " bytes");
    }
}
