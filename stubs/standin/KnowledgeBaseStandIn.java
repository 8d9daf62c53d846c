/*
 * Stand-in for the knowledge-base download host (download.example /d/misc/kb/kb.json and
 * kb.json.sig). It serves a knowledge base one version above the one the test set with
 * {@link #publish}, and a signature made with a key pair of its own: the maker's private key is not
 * here, so the app's signature check must refuse every copy it downloads from this stand-in.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

public final class KnowledgeBaseStandIn implements HttpHandler {
    private static volatile String kbJson = "{\"version\":2,\"persona\":\"\",\"facts\":[],\"topics\":[]}";
    private static KeyPair keys;
    public static volatile int requests;

    /** Sets the knowledge base the host serves (its exact bytes are what the .sig covers). */
    public static void publish(String json) {
        kbJson = json;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        requests++;
        String path = ex.getRequestURI().getPath();
        byte[] body = kbJson.getBytes(StandardCharsets.UTF_8);
        if (path.endsWith("/kb.json")) {
            StandInHttps.send(ex, 200, "application/json", kbJson);
        } else if (path.endsWith("/kb.json.sig")) {
            try {
                synchronized (KnowledgeBaseStandIn.class) {
                    if (keys == null) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
                }
                Signature s = Signature.getInstance("SHA256withRSA");
                s.initSign(keys.getPrivate());
                s.update(body);
                StandInHttps.send(ex, 200, "text/plain", Base64.getEncoder().encodeToString(s.sign()));
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException(e);
            }
        } else {
            StandInHttps.send(ex, 404, "text/plain", "not found: " + path);
        }
    }
}
