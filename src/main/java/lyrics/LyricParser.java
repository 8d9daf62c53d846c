/*
 * Filters raw lyric text down to timed and ID-tag lines, parses it with LyricsFetcher.parseLrc,
 * and rejects results whose timeline or line lengths do not fit the track. An empty string from
 * cleanLyric makes buildResult return null.
 */
package lyrics;

import app.voice.LyricsFetcher;
import app.voice.LyricLine;
import model.LyricResult;

import java.util.ArrayList;
import java.util.regex.Pattern;

/** 歌词文本清洗与结果构造 */
public abstract class LyricParser {

	/** 时间标签 [mm:ss.xx] 行首识别 */
	public static final Pattern timeTagPattern = Pattern.compile(
			"^\\s*\\[[0-9]{1,3}:[0-5][0-9]\\.[0-9]{1,3}\\]");

	/** ID 标签 [ti:/ar:/al:] 行首识别 */
	public static final Pattern idTagPattern = Pattern.compile(
			"^\\s*\\[(ti|ar|al|by|offset|re|ve|length):[^\\]]*\\]", Pattern.CASE_INSENSITIVE);

	/** 清洗: 去 BOM、```行与引号包裹; 只保留时间标签行与 ID 标签行; 时间标签行不足 4 行返回空串 */
	public static String cleanLyric(String input) {
		String data = input == null ? "" : input.trim();
		if (data.length() == 0) {
			return "";
		}
		if (data.charAt(0) == '\uFEFF') {
			data = data.substring(1) ;
		}
		StringBuilder out = new StringBuilder();
		int keepTimeTags = 0;
		for (String ln : data.replace("\r", "").split("\n")) {
			String line = ln.trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith("```")) {
				continue;
			}
			// A lone quote character is not stripped because of the length check; it then matches
			// no tag and is dropped.
			if (line.startsWith("\"") && line.endsWith("\"") && line.length() > 1) {
				line = line.substring(1, line.length() - 1).trim();
			}
			// lookingAt anchors only the start, so text after the tag is kept; ID-tag lines are
			// kept but do not count toward the four-line minimum.
			if (timeTagPattern.matcher(line).lookingAt()) {
				out.append(line).append('\n');
				keepTimeTags++;
			} else if (idTagPattern.matcher(line).lookingAt()) {
				out.append(line).append('\n');
			}
		}
		return keepTimeTags >= 4 ? out.toString().trim() : "";
	}

	/** 构造结果; maxStartSeconds>0 时按时长校验时间轴: 首行不晚于时长, 尾行不超过时长+60s,
	 *  时长 ≥60s 时跨度至少占 25%; 任一行超过 160 字视为无效 */
	public static LyricResult buildResult(int maxStartSeconds, String source,
			String songId, String rawLyric) {
		String cleaned = cleanLyric(rawLyric);
		if (cleaned.length() == 0) {
			return null;
		}
		ArrayList<LyricLine> parsed = LyricsFetcher.parseLrc(cleaned);
		if (parsed.isEmpty()) {
			return null;
		}
		long first = parsed.get(0).startTime;
		long last = parsed.get(parsed.size() - 1).startTime;
		long span = last - first;
		// Less than one second between the first and last start time is rejected, which also
		// covers a single parsed line.
		if (span < 1000L) {
			return null;
		}
		if (maxStartSeconds > 0) {
			if (first > maxStartSeconds * 1000L) {
				return null;
			}
			if (last > maxStartSeconds * 1000L + 60000L) {
				return null;
			}
			// For a 200-second track, the first line must start by 200000 ms, the last by 260000
			// ms, and the span must reach 200 * 25000 / 100 = 50000 ms; tracks under 60 s skip the
			// span check.
			if (maxStartSeconds * 1000L >= 60000L && span < (long) maxStartSeconds * 25000L / 100L) {
				return null;
			}
		}
		for (LyricLine line : parsed) {
			if (line.text.length() > 160) {
				return null;
			}
		}
		return new LyricResult(parsed.size(), source, cleaned, songId);
	}
}
