/*
 * Stand-in for the cloud chat-model endpoints the voice assistant calls
 * (ark.cn-beijing.volces.com /api/v3/chat/completions, api.deepseek.com /v1/chat/completions).
 * A system prompt asking for DAY: lines (the weather helper) gets the date the user means.
 * No model: it answers in the line grammar the app parses (CMD:/OEM:/ANS:/CHAT:, or NONE for
 * "answer from material"), worked out from the request's own system prompt (its command and OEM
 * whitelists, its knowledge-base lines) and the user's text. A request without a key gets 401, an
 * unknown model 404, both in the providers' {"error":{code,message}} shape.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ChatModelStandIn implements HttpHandler {
    private final String modelPrefix;

    public ChatModelStandIn(String modelPrefix) {
        this.modelPrefix = modelPrefix;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/chat/completions")) {
            error(ex, 404, "NotFound", "no such path " + ex.getRequestURI().getPath());
            return;
        }
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            error(ex, 401, "AuthenticationError", "the API key is missing or invalid");
            return;
        }
        try {
            JSONObject req = new JSONObject(StandInHttps.body(ex));
            String model = req.optString("model");
            if (!model.startsWith(modelPrefix)) {
                error(ex, 404, "InvalidEndpointOrModel.NotFound", "model " + model + " does not exist");
                return;
            }
            JSONArray msgs = req.getJSONArray("messages");
            String system = msgs.getJSONObject(0).optString("content");
            String user = msgs.getJSONObject(msgs.length() - 1).optString("content");
            JSONObject msg = new JSONObject().put("role", "assistant").put("content", answer(system, user));
            JSONObject resp = new JSONObject().put("model", model)
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", msg)));
            StandInHttps.send(ex, 200, "application/json", resp.toString());
        } catch (org.json.JSONException e) {
            error(ex, 400, "InvalidParameter", "bad request body: " + e.getMessage());
        }
    }

    static String answer(String system, String user) {
        if (user.startsWith("问题：") && user.contains("\n资料：\n")) return fromMaterial(user);
        if (system.contains("DAY:")) return day(user);
        String oem = after(system, "车机自己还认这些功能（只能原样选其中一个，禁止改字、禁止自造）：");
        if (oem != null) {
            for (String name : oem.split("、")) {
                if (name.length() > 0 && user.contains(name)) {
                    return "OEM:" + name + "|" + (user.contains("关") ? "CLOSE" : user.contains("调") ? "SET" : "OPEN");
                }
            }
        }
        List<String> phrases = new ArrayList<>();
        String cmds = after(system, "指令只能从下面选：");
        if (cmds != null) for (String p : cmds.split(" / ")) phrases.add(p.replaceAll("（.*", "").trim());
        String more = after(system, "打开应用:应用名\n");
        if (more != null) for (String p : more.split(" / ")) phrases.add(p.trim());
        StringBuilder out = new StringBuilder();
        for (String piece : user.split("然后|再|并且|，|,")) {
            String best = null;
            for (String p : phrases) {
                if (p.length() > 0 && !p.contains(":") && piece.contains(p) && (best == null || p.length() > best.length())) best = p;
            }
            if (best == null && piece.matches(".*(导航去|导航到|带我去).+")) best = "导航:" + piece.replaceAll(".*(导航去|导航到|带我去)", "");
            if (best == null && piece.matches(".*打开.+") && cmds != null) best = "打开应用:" + piece.replaceAll(".*打开", "").replaceAll("(吗|呢|吧|一下)+$", "");
            if (best != null) out.append(out.length() > 0 ? "\n" : "").append("CMD:").append(best);
        }
        if (out.length() > 0) return out.toString();
        // facts come only from the knowledge-base part of the prompt (its 【…】 sections), not the instructions
        int kb = system.indexOf("\n【");
        String fact = kb < 0 ? null : bestLine(system.substring(kb), user);
        if (fact != null) return "ANS:" + fact;
        return "CHAT:" + "你说的「" + user + "」我听到了，不过这个我还不会";
    }

    /**
     * The date the user means (今天/明天/后天/大后天 from today), as the weather helper asks: DAY:yyyy-MM-dd,
     * and an ANS: line from the request's own weather material (its line "今天 …", "明天 …"), or that it has none for that day.
     */
    private static String day(String user) {
        String q = user.split("\n")[0]; // the question; the material follows
        int plus = q.contains("大后天") ? 3 : q.contains("后天") ? 2 : q.contains("明天") ? 1 : 0;
        int at = user.indexOf(new String[] {"今天 ", "\n明天 ", "\n后天 ", "\n大后天 "}[plus]);
        String ans = at >= 0 ? user.substring(at).trim().split("\n")[0] : "资料里没有那天的天气，查不到";
        return "DAY:" + java.time.LocalDate.now().plusDays(plus) + "\nANS:" + ans;
    }

    /** The material line sharing most characters with the question, or NONE. */
    private static String fromMaterial(String user) {
        String q = user.substring(3, user.indexOf("\n资料：\n"));
        String best = bestLine(user.substring(user.indexOf("\n资料：\n") + 5), q);
        return best == null ? "NONE" : best;
    }

    private static String bestLine(String text, String q) {
        String best = null;
        int bestScore = 1;
        for (String line : text.split("\n")) {
            String l = line.replaceFirst("^[-•\\s]+", "").trim();
            if (l.isEmpty() || l.startsWith("【")) continue;
            int score = 0;
            for (int i = 0; i + 1 < q.length(); i++) if (l.contains(q.substring(i, i + 2))) score++;
            if (score > bestScore) { bestScore = score; best = l; }
        }
        return best;
    }

    private static String after(String text, String marker) {
        int i = text.indexOf(marker);
        if (i < 0) return null;
        int s = i + marker.length();
        if (s < text.length() && text.charAt(s) == '\n') s++;
        int e = text.indexOf('\n', s);
        return text.substring(s, e < 0 ? text.length() : e);
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        JSONObject err = new JSONObject();
        try {
            err.put("error", new JSONObject().put("code", code).put("message", message));
        } catch (org.json.JSONException impossible) {
            throw new IOException(impossible);
        }
        StandInHttps.send(ex, status, "application/json", err.toString());
    }
}
