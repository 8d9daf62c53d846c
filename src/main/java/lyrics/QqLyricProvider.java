/*
 * Provides the lyric source named qq. search substitutes a single empty key for null or empty
 * candidates and an empty string for a null artist. It then passes these with the duration to
 * TaskRunner.runWithTimeout through a SearchRequest and casts the result to LyricResult. The two
 * static helpers turn JSON artist arrays and HTML-escaped text into plain strings.
 */
package lyrics;

import task.TaskRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.LyricProvider;
import model.LyricResult;

import org.json.JSONArray;
import org.json.JSONObject;

/** QQ 音乐歌词源 */
public final class QqLyricProvider implements LyricProvider {

	/** 字符实体 &#数字; / &#x16进制;  匹配 */
	public static final Pattern entityPattern = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

	/** 歌手数组拼成 "A & B" */
	public static String joinArtists(JSONArray arr) {
		JSONArray a0 = arr;
		if (a0 == null || a0.length() == 0) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a0.length(); i++) {
			JSONObject o = a0.optJSONObject(i);
			String name = "";
			if (o == null) {
				name = "";
			} else {
				name = o.optString("name", "").trim();
			}
			if (name.length() == 0) {
				continue;
			}
			// Blank or missing names add no separator, so names A, blank and B give "A & B".
			if (b.length() > 0) {
				b.append(" & ");
			}
			b.append(name);
		}
		return b.toString();
	}

	/** 解码常见 HTML 实体 */
	public static String decodeEntities(String in) {
		String entStr = in;
		if (entStr.indexOf('&') < 0) {
			return entStr;
		}
		String s = entStr.replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'")
				.replace("&nbsp;", " ");
		// Numeric entities and &amp; are replaced in one pass after the named ones, and
		// replacements are not rescanned, so "&amp;#60;" ends as "&#60;" rather than "<".
		Matcher m = Pattern.compile(entityPattern.pattern() + "|&amp;").matcher(s);
		StringBuffer buf = new StringBuffer();
		while (m.find()) {
			String rep;
			// For &amp;, group 2 is null, so parseInt throws and the & default stays. "&#65;" and
			// "&#x41;" both become "A". A value that fails to parse or is not a valid code point,
			// such as "&#1F;" without x, is kept verbatim.
			rep = m.group(2) == null ? "&" : m.group();
			try {
				int cp = Integer.parseInt(m.group(2), m.group(1).length() > 0 ? 16 : 10);
				rep = new String(Character.toChars(cp));
			} catch (Throwable ignored) {
			}
			m.appendReplacement(buf, Matcher.quoteReplacement(rep));
		}
		m.appendTail(buf);
		return buf.toString();
	}

	@Override
	public final String getName() {
		return "qq";
	}

	@Override
	public final LyricResult search(String[] candidates, String artist, int durationSec) {
		String[] keys = candidates;
		if (keys == null || keys.length == 0) {
			keys = new String[]{""};
		}
		String art = artist;
		if (art == null) {
			art = "";
		}
		return (LyricResult) TaskRunner.runWithTimeout(new SearchRequest(keys, art, durationSec, 2));
	}
}
