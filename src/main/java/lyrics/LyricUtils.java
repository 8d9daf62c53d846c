/*
 * Converts lyric text to LRC with one timestamp per line, and reads a numeric track ID from
 * MediaRepository's current track. convertToLrc treats each line either as a KRC [start,duration]
 * line or as a line carrying one or more [m:s] tags. It strips <...> word tags and writes each
 * timestamp through formatTime. Lines matching neither form, or with no text left, are dropped.
 */
package lyrics;

import albumart.MediaRepository;
import albumart.TrackInfo;

import android.content.Context;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** KRC / 多时间标签 LRC 转为标准 LRC (去除行内逐字标签) */
public abstract class LyricUtils {

	/** KRC 行头 [start_ms,duration_ms] */
	public static final Pattern krcLinePattern = Pattern.compile("^\\[(\\d+),(\\d+)\\](.*)$");

	/** KRC 行内逐字标签 <...> */
	public static final Pattern htmlTagPattern = Pattern.compile("<[^>]*>");

	/** 标准 LRC 多时间标签行: [mm:ss.xx]...[mm:ss.xx]text */
	public static final Pattern timeTagPattern = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\]");

	/** 毫秒格式化为 [mm:ss.xx] 时间戳 */
	public static String formatTime(long ms) {
		// Negative input clamps to zero. 83456 ms gives [01:23.45]; minutes are not capped at two
		// digits, so 6000000 ms gives [100:00.00].
		if (ms < 0L) {
			ms = 0L;
		}
		long total = ms;
		long min = total / 60000L;
		long sec = total % 60000L / 1000L;
		long centi = total % 1000L / 10L;
		return String.format(Locale.US, "[%02d:%02d.%02d]", min, sec, centi);
	}

	/** [start,dur]<x,x,x>字  ->  [mm:ss.xx]字 */
	public static String convertToLrc(String krc) {
		String inStr = krc;
		if (inStr.length() == 0) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		for (String ln : inStr.split("\\r?\\n")) {
			if (ln == null) {
				continue;
			}
			Matcher km = krcLinePattern.matcher(ln);
			// "[1500,300]<0,150,0>He<150,150,0>llo" becomes "[00:01.50]Hello"; the duration field
			// is not used.
			if (km.matches()) {
				long start;
				start = -1L;
				try {
					start = Long.parseLong(km.group(1));
				} catch (Throwable ignored) {
					start = -1L;
				}
				if (start < 0L) {
					continue;
				}
				String text = htmlTagPattern.matcher(km.group(3)).replaceAll("").trim();
				if (text.length() == 0) {
					continue;
				}
				out.append(formatTime(start)).append(text).append('\n');
				continue;
			}
			Matcher lm = timeTagPattern.matcher(ln);
			if (!lm.find()) {
				continue;
			}
			String text = htmlTagPattern.matcher(timeTagPattern.matcher(ln).replaceAll(""))
					.replaceAll("").trim();
			if (text.length() == 0) {
				continue;
			}
			// The find above moved the matcher past the first tag, so it is reset to emit every
			// tag: "[00:12.50][01:05.00]Hi" yields "[00:12.50]Hi" and "[01:05.00]Hi".
			lm.reset();
			while (lm.find()) {
				long t;
				t = -1L;
				try {
					double minutes = Long.parseLong(lm.group(1)) * 60000L;
					t = (long) (Double.parseDouble(lm.group(2)) * 1000.0d + minutes);
				} catch (Throwable ignored) {
					t = -1L;
				}
				out.append(formatTime(t)).append(text).append('\n');
			}
		}
		return out.toString();
	}

	/** 当前曲目来自 com.luna.music 且曲目 ID 为至少 8 位纯数字时返回该 ID, 否则返回 null */
	public static String readPlayerLyric(Context ctx) {
		Context appCtx = ctx;
		// Any exception returns null, as do a missing track, a package without the expected
		// prefix, or an ID shorter than 8 characters.
		try {
			TrackInfo track = MediaRepository.getInstance(appCtx).track;
			if (track == null) {
				return null;
			}
			String pkg = "";
			if (track.packageName != null) {
				pkg = track.packageName;
			}
			if (!pkg.startsWith("com.luna.music")) {
				return null;
			}
			String tid = "";
			if (track.mediaId != null) {
				tid = track.mediaId.trim();
			}
			if (tid.length() < 8) {
				return null;
			}
			boolean digits = true;
			for (int i = 0; i < tid.length(); i++) {
				char ch = tid.charAt(i);
				if (ch < '0' || ch > '9') {
					digits = false;
					break;
				}
			}
			if (!digits) {
				return null;
			}
			return tid;
		} catch (Throwable ignored) {
			return null;
		}
	}
}
