/*
 * Stand-in for the web search the voice assistant reads as RSS (cn.bing.com /search?format=rss&q=
 * and /news/search?format=rss&q=). It searches a small corpus of its own: every entry sharing two
 * consecutive characters with the query is returned as an RSS <item> (title, description), best
 * matches first; the news path lists the corpus's news entries.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class BingStandIn implements HttpHandler {
    /** title, description, news? */
    public static final List<String[]> CORPUS = new ArrayList<>(List.of(
        new String[]{"珠穆朗玛峰 - 百科", "珠穆朗玛峰是世界最高峰，海拔约8848.86米，位于中国与尼泊尔边境。", ""},
        new String[]{"长江 - 百科", "长江全长约6300公里，是中国第一长河、世界第三长河。", ""},
        new String[]{"光速 - 百科", "真空中的光速约为每秒30万公里（299792458米每秒）。", ""},
        new String[]{"新能源汽车销量再创新高", "多家车企公布上月交付数据，新能源车渗透率继续上升。", "news"},
        new String[]{"多地迎来降温天气", "冷空气南下，多地气温下降8到10度。", "news"}));

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        String q = "";
        if (raw != null) {
            for (String kv : raw.split("&")) if (kv.startsWith("q=")) q = URLDecoder.decode(kv.substring(2), StandardCharsets.UTF_8);
        }
        boolean news = ex.getRequestURI().getPath().startsWith("/news");
        List<String[]> hits = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (String[] e : CORPUS) {
            if (news != e[2].equals("news")) continue;
            int score = 0;
            for (int i = 0; i + 1 < q.length(); i++) if ((e[0] + e[1]).contains(q.substring(i, i + 2))) score++;
            if (!news && score == 0) continue;
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) at++;
            hits.add(at, e);
            scores.add(at, score);
        }
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel><title>")
                .append(esc(q)).append("</title>");
        for (String[] e : hits) {
            rss.append("<item><title>").append(esc(e[0])).append("</title><description>").append(esc(e[1]))
                    .append("</description></item>");
        }
        StandInHttps.send(ex, 200, "application/rss+xml", rss.append("</channel></rss>").toString());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
