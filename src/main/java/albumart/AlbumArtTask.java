/*
 * Finds a cover bitmap for one track and posts it to the main handler. It tries the on-disk cache
 * first, and returns early if that file decodes. Otherwise it tries the direct URL, then the
 * embedded bitmap, then three search services in turn. It stops without delivering anything
 * whenever AlbumArtCache.currentToken no longer equals requestId. Downloaded bytes are decoded,
 * written to the cache, the cache is trimmed to 12 files, and the result, possibly null, is
 * delivered with mode 1.
 */
package albumart;

import app.launcher.LogUtil;
import app.launcher.ModifiedTimeComparator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

/** 封面下载/缓存任务: 先查本地缓存, 再依次尝试直链、内嵌封面、iTunes、网易云、QQ */
public final class AlbumArtTask implements Runnable {

	public final Bitmap bitmap;

	public final BitmapCallback callback;

	public final String artist;

	public final String title;

	public final String url;

	/**
	 * Token of the request that created this task; after each network fetch, run compares it with
	 * AlbumArtCache.currentToken and exits without calling the callback if they differ.
	 */
	public final long requestId;

	public final int trackNumber;

	public final Context appContext;

	/** embedded 为调用方已取得的内嵌封面, 可为 null */
	public AlbumArtTask(Context context, String trackTitle, String trackArtist, int trackLibId,
			BitmapCallback callback, String pendingUrl, long token, Bitmap embedded) {
		this.appContext = context;
		this.title = trackTitle;
		this.artist = trackArtist;
		this.trackNumber = trackLibId;
		this.callback = callback;
		this.url = pendingUrl;
		this.requestId = token;
		this.bitmap = embedded;
	}

	@Override
	public final void run() {
		Context context = this.appContext;
		String trackTitle = this.title;
		String trackArtist = this.artist;
		int trackLibId = this.trackNumber;
		BitmapCallback callback = this.callback;
		String pendingUrl = this.url;
		long token = this.requestId;
		Bitmap embedded = this.bitmap;
		File cache = AlbumArtCache.cacheDir(context);
		File exact = new File(cache, AlbumArtCache.cacheFileName(trackLibId, trackTitle, trackArtist) + ".jpg");
		File use = null;
		if (exact.isFile() && exact.length() > 0L) {
			use = exact;
		} else {
			// 精确缓存不存在时, 取编号相差不超过 4 的最接近缓存
			String pre = AlbumArtCache.sanitize(trackArtist) + "_" + AlbumArtCache.sanitize(trackTitle) + "_";
			File[] files = cache.listFiles();
			File best2 = null;
			int bestDiff = Integer.MAX_VALUE;
			// With no listing, or a track number of zero or below, no nearby file is chosen.
			// Otherwise, for track 10 with cached suffixes 8 and 13, the diffs are 2 and 3, so 8
			// wins. A diff above 4 never qualifies, and on equal diffs the file listed first is
			// kept.
			if (files == null || trackLibId <= 0) {
				best2 = null;
			} else {
				for (File cf : files) {
					String name = cf.getName();
					if (!name.endsWith(".jpg") || !name.startsWith(pre) || !cf.isFile()) {
						continue;
					}
					if (cf.length() <= 0) {
						continue;
					}
					int sectionNo;
					try {
						sectionNo = Integer.parseInt(name.substring(pre.length(), name.length() - 4));
					} catch (Throwable ignored) {
						continue;
					}
					int diff = Math.abs(sectionNo - trackLibId);
					if (diff > 4 || diff >= bestDiff) {
						continue;
					}
					bestDiff = diff;
					best2 = cf;
				}
			}
			if (best2 != null) {
				use = best2;
			}
		}
		File useFile = use;
		if (use != null) {
			// If the chosen file fails to decode, the task falls through to the remote lookups
			// instead of delivering null.
			Bitmap cached = BitmapFactory.decodeFile(useFile.getAbsolutePath());
			if (cached != null) {
				try {
					useFile.setLastModified(System.currentTimeMillis());
				} catch (Throwable ignored) {
				}
				Log.i("XpAlbumArt", "封面缓存命中: " + trackArtist + " " + trackTitle);
				// A cache hit is delivered with mode 0 and returns before any network request, so
				// no mode 1 delivery follows.
				AlbumArtCache.mainHandler.post(new BitmapDeliveryTask(callback, cached, 0));
				return;
			}
		}
		// The search key joins the trimmed artist and title, so " Adele " and "Hello " give "Adele
		// Hello"; a null title leaves just the artist.
		String keys = new StringBuilder().append(trackArtist.trim()).append(" ")
				.append(trackTitle == null ? "" : trackTitle.trim()).toString().trim();
		String source = null;
		Bitmap found = null;
		try {
			byte[] data = null;
			if (pendingUrl != null && (pendingUrl.startsWith("http://") || pendingUrl.startsWith("https://"))) {
				data = AlbumArtCache.fetchFromUrl(12000, pendingUrl, AlbumArtCache.refererFor(pendingUrl),
						"Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
				// 已有更新的请求时放弃本次结果
				if (token != AlbumArtCache.currentToken) {
					return;
				}
				if (data != null) {
					source = "App直链";
				}
			}
			// The embedded bitmap is used only when the direct link gave no bytes, it is not
			// recycled, and it is at least 200 by 200 pixels. It is never written to the cache,
			// because data stays null.
			if (data == null && embedded != null && !embedded.isRecycled() && embedded.getWidth() >= 200
					&& embedded.getHeight() >= 200) {
				found = embedded;
				source = "App内嵌";
				AlbumArtCache.rememberCover(trackLibId, trackTitle, trackArtist);
			}
			// iTunes, NetEase and QQ are tried in that order until one returns bytes, with a token
			// check after each call so a stale task stops before the next request.
			if (data == null && found == null) {
				data = AlbumArtCache.fetchItunes(keys);
				if (token != AlbumArtCache.currentToken) {
					return;
				}
				if (data != null) {
					source = "iTunes";
				} else {
					data = AlbumArtCache.fetchNetease(trackLibId, trackArtist, trackTitle);
					if (token != AlbumArtCache.currentToken) {
						return;
					}
					if (data != null) {
						source = "网易云";
					} else {
						data = AlbumArtCache.fetchQq(trackLibId, trackArtist, trackTitle);
						if (token != AlbumArtCache.currentToken) {
							return;
						}
						if (data != null) {
							source = "QQ";
						}
					}
				}
			}
			if (data != null) {
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bmp != null) {
					File target = new File(AlbumArtCache.cacheDir(context),
							AlbumArtCache.cacheFileName(trackLibId, trackTitle, trackArtist) + ".jpg");
					if (AlbumArtCache.writeCacheFile(target, data)) {
						try {
							target.setLastModified(System.currentTimeMillis());
						} catch (Throwable ignored) {
						}
						// 缓存超过 12 个文件时, 删除排序在前的多余文件
						try {
							File[] all = AlbumArtCache.cacheDir(context).listFiles();
							if (all != null && all.length > 12) {
								Arrays.sort(all, new ModifiedTimeComparator(1));
								// With 15 files, excess is 3 and the first three entries in
								// ModifiedTimeComparator(1) order are deleted; directories count
								// toward the total but are not deleted.
								int excess = all.length - 12;
								for (int i = 0; i < excess; i++) {
									if (all[i].isFile()) {
										all[i].delete();
									}
								}
							}
						} catch (Throwable ignored) {
						}
					}
					found = bmp;
					AlbumArtCache.rememberCover(trackLibId, trackTitle, trackArtist);
				}
			}
			if (found == null) {
				Log.w("XpAlbumArt", "未找到封面: " + keys);
			} else {
				Log.i("XpAlbumArt", "封面就绪(" + source + "): " + keys);
			}
		} catch (Throwable t) {
			LogUtil.logError(t, new StringBuilder("封面下载失败: "), "XpAlbumArt");
		}
		// Reached after success, a miss or any thrown error, so the callback then receives a null
		// bitmap rather than nothing; only stale-token returns skip it.
		AlbumArtCache.mainHandler.post(new BitmapDeliveryTask(callback, found, 1));
	}
}
