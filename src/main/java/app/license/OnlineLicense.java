/*
 * Decides whether this signed build is licensed on this device by combining a signed device list
 * from a server with a cached verdict guarded against clock changes. checkLicense reads the cache
 * through checkCachedLicense and probes the server's version stamp. It then either renews
 * timestamps as a heartbeat or downloads licenses.json, verifies it through parseLicenseList and
 * writes the outcome to the xp_license_online preferences. Every verdict ties together the
 * package's certificate hash, this device's codes and an EC-signed payload. Other methods fetch a
 * signed feature policy, load a signed hot configuration, report the device and read trial state;
 * network methods must run off the main thread.
 */
package app.license;

import app.launcher.LogUtil;
import app.launcher.PolicyTask;

import perf.CardHost;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, and the volatile fields below are process-wide caches shared by every
 * caller.
 */
public abstract class OnlineLicense {

    /**
     * Hashes a fixed prefix, the android_id setting and Build.SERIAL, joined by "|", with SHA-256
     * and keeps the first 16 uppercase hex characters; missing values become empty strings. The
     * result equals the first entry built by getDeviceCodes, so a code reported here can be
     * matched against the license list.
     */
    public static String getDeviceCode(Context context) {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Throwable unused) {
        }
        String serial = "";
        try {
            serial = Build.SERIAL;
        } catch (Throwable unused) {
        }
        try {
            String hash = sha256Hex("XP-L1.7-ONE-DEVICE-ONE-CODE|" + (androidId == null ? "" : androidId) + "|" + (serial == null ? "" : serial)).toUpperCase(Locale.US);
            // If hashing failed, sha256Hex returns "0", which is shorter than 16 characters and is
            // returned as it is.
            return hash.length() >= 16 ? hash.substring(0, 16) : hash;
        } catch (Throwable unused) {
            return "";
        }
    }

    /**
     * Sends this device's code, certificate hash, model, version code and process token to the
     * server's /report endpoint, at most about once per 30 minutes for a given code and process.
     * Any failure is logged and dropped, and nothing is retried here.
     */
    public static void reportDevice(Context context) {
        // A null context and a main-thread call both return without network work; only the
        // main-thread case is logged.
        if (context == null || isMainThread()) {
            if (context != null) {
                Log.w("XpOnline", "设备上报被主线程调用，已拒绝");
                return;
            }
            return;
        }
        try {
            String deviceCode = getDeviceCode(context);
            // An empty code means the android_id or hashing step failed, so there is nothing to
            // report.
            if (deviceCode.isEmpty()) {
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences("xp_license_online", 0);
            long reportedAt = prefs.getLong("report_at", 0L);
            String reportedDevice = prefs.getString("report_dev", "");
            long currentTimeMillis = System.currentTimeMillis();
            String bootId = getBootId();
            // getBootId changes whenever the process restarts, so a fresh process reports even
            // inside the throttle window. The new token is saved before the request is made.
            boolean bootChanged = !bootId.equals(prefs.getString("report_boot", null));
            if (bootChanged) {
                prefs.edit().putString("report_boot", bootId).apply();
            }
            boolean sameDevice = reportedDevice != null && deviceCode.equalsIgnoreCase(reportedDevice);
            // Skips only when all of these hold: an earlier success exists, it is under 1,800,000
            // ms (30 minutes) old, it was for the same code ignoring case, and the process token
            // is unchanged. Example: a report 20 minutes ago in this process gives a skip, but the
            // same report after a restart does not.
            if (reportedAt > 0 && currentTimeMillis - reportedAt < 1800000 && sameDevice && !bootChanged) {
                Log.i("XpOnline", "设备上报跳过（30 分钟节流内）");
                return;
            }
            String certHash = getCertHash(context);
            // The model is URI-encoded because it is free text, while the device code and
            // certificate hash contain only hex characters.
            HttpResult response = httpGet(6000, joinUrl(getServerUrl(context), "/report?dev=" + deviceCode + "&cert=" + certHash + "&model=" + Uri.encode(Build.MODEL == null ? "" : Build.MODEL) + "&version=" + getVersionCode(context) + "&boot=" + getBootId()));
            // report_at and report_dev are written only on HTTP 200, so a failed report is
            // attempted again on the next call.
            if (response.status == 200) {
                prefs.edit().putLong("report_at", currentTimeMillis).putString("report_dev", deviceCode).apply();
                Log.i("XpOnline", "设备码已上报 dev=" + deviceCode + " version=" + getVersionCode(context));
                return;
            }
            Log.w("XpOnline", "设备码上报未成功 status=" + response.status);
        } catch (Throwable th) {
            LogUtil.logWarning(th, new StringBuilder("设备码上报失败: "), "XpOnline");
        }
    }

    // True when every feature key has the same enabled state in both maps (missing keys count as enabled).
    public static boolean featuresEqual(Map first, Map second) {
        int differs;
        // Null maps count as empty. Example: null against {a:false} differs, because a is enabled
        // on one side and disabled on the other.
        if (first == null) {
            first = new HashMap();
        }
        if (second == null) {
            second = new HashMap();
        }
        HashSet keys = new HashSet(first.keySet());
        keys.addAll(second.keySet());
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            // A key is disabled only when present with a value other than Boolean.TRUE, so false,
            // null or a non-Boolean all count as disabled, while an absent key counts as enabled.
            // Example: {a:true} against {} is equal, but {a:false} against {} is not.
            boolean disabledInFirst = first.containsKey(key) && !Boolean.TRUE.equals(first.get(key));
            boolean disabledInSecond = second.containsKey(key) && !Boolean.TRUE.equals(second.get(key));
            if (disabledInFirst == disabledInSecond) {
                differs = 0;
            } else {
                differs = 1;
            }
            if (differs != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the lowercase 64-character hex SHA-256 of the UTF-8 bytes, or the one-character
     * string "0" if anything throws.
     */
    public static String sha256Hex(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 255 turns the signed byte into 0..255, so negative bytes still
                // print as two hex digits; for example, -1 becomes ff.
                sb.append(String.format("%02x", Integer.valueOf(b & 255)));
            }
            return sb.toString();
        } catch (Throwable unused) {
            return "0";
        }
    }

    // Decodes a Base64 ECDSA signature; a raw 64-byte r||s value is converted to a DER sequence.
    public static byte[] decodeSignature(String encoded) {
        // Flag 0 is Base64.DEFAULT. Results shorter than 60 bytes give null, and lengths other
        // than 64 are passed on unchanged for the verifier to accept or reject.
        byte[] decoded = Base64.decode(encoded, 0);
        if (decoded != null && decoded.length >= 60) {
            if (decoded.length == 64) {
                byte[] rPart = trimDer(0, decoded);
                byte[] sPart = trimDer(32, decoded);
                // Example: if r has its top bit set and s has one leading zero byte, rPart is 35
                // bytes and sPart is 33. The total of 68 fits the short form, so the sequence
                // header is 0x30 0x44.
                int length = rPart.length + sPart.length;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(length + 4);
                byteArrayOutputStream.write(48);
                // Lengths under 128 use a single length byte; otherwise 0x81 (129) announces one
                // following length byte, as DER requires.
                if (length < 128) {
                    byteArrayOutputStream.write(length);
                } else {
                    byteArrayOutputStream.write(129);
                    byteArrayOutputStream.write(length);
                }
                byteArrayOutputStream.write(rPart, 0, rPart.length);
                byteArrayOutputStream.write(sPart, 0, sPart.length);
                decoded = byteArrayOutputStream.toByteArray();
            }
            return decoded;
        }
        return null;
    }

    /**
     * Judges the cached online verdict without network access and returns a status. It gives 0
     * when an online check is needed, 1 when the verdict was checked within 6 hours, and 2 when
     * only the 35-day grace since the last success applies. It gives 3 when the cached certificate
     * hash differs from this package's, and 4 when the cached licensed device is not one of this
     * device's codes. Any exception yields 0.
     */
    public static int checkCachedLicense(Context context) {
        if (context == null) {
            return 0;
        }
        int result = 0;
        try {
            SharedPreferences prefs = context.getSharedPreferences("xp_license_online", 0);
            String cachedCert = prefs.getString("cert", "");
            String currentCert = getCertHash(context);
            if (cachedCert != null && !cachedCert.isEmpty()) {
                // An empty current hash also leads to 3, just like a different one.
                if (!currentCert.isEmpty() && cachedCert.equalsIgnoreCase(currentCert)) {
                    long currentTimeMillis = System.currentTimeMillis();
                    long checkedAt = prefs.getLong("checked_at", 0L);
                    long okAt = prefs.getLong("ok_at", 0L);
                    boolean ok = prefs.getBoolean("ok", false);
                    result = 0;
                    String device = prefs.getString("device", "");
                    long wallFloor = prefs.getLong("wall_floor", 0L);
                    long okElapsed = prefs.getLong("ok_elapsed", 0L);
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    boolean hasFloor = wallFloor > 0L;
                    // effectiveNow never drops below the floor, so winding the clock back cannot
                    // make an old check look younger.
                    long effectiveNow = hasFloor ? Math.max(currentTimeMillis, wallFloor) : currentTimeMillis;
                    if (hasFloor) {
                        // 300,000 ms is 5 minutes and 86,400,000 ms is one day. Example with floor
                        // F: now at F minus 6 minutes is a rollback, now at F plus 25 hours is
                        // forward, and ok_at at F plus 10 minutes is okFuture. Any one of these
                        // returns 0 and forces an online check.
                        boolean rollback = currentTimeMillis < wallFloor - 300000L;
                        long floorLimit = wallFloor + 86400000L;
                        boolean forward = currentTimeMillis > floorLimit;
                        boolean okFuture = okAt > 0L && okAt > wallFloor + 300000L;
                        if (rollback || forward || okFuture) {
                            Log.w("XpOnline", "墙钟异常，强制联网重锚 rollback=" + rollback + " forward=" + forward + " okFuture=" + okFuture + " now=" + currentTimeMillis + " floor=" + wallFloor);
                            return 0;
                        }
                        // Advance the floor only when wall time and elapsed time agree since the last success.
                        if (currentTimeMillis > wallFloor && currentTimeMillis <= floorLimit && (okElapsed <= 0L || elapsedRealtime < okElapsed
                                || okAt <= 0L || currentTimeMillis - okAt >= elapsedRealtime - okElapsed - 300000L)) {
                            // Example for the guard above: suppose ok_elapsed shows two hours
                            // since the last success but wall time shows only one. One hour is
                            // less than two hours minus five minutes, so the floor stays put.
                            // After a reboot, elapsedRealtime is below ok_elapsed and the
                            // comparison is skipped.
                            try {
                                prefs.edit().putLong("wall_floor", currentTimeMillis).apply();
                            } catch (Throwable unused) {
                            }
                        }
                    }
                    // 3,024,000,000 ms is 35 days since the last success, measured from
                    // effectiveNow rather than the raw clock.
                    boolean withinGrace = okAt > 0L && effectiveNow - okAt <= 3024000000L;
                    // The per-device signature and device match apply only to a positive cached
                    // verdict that names a device.
                    if (ok && device != null && !device.isEmpty()) {
                        String normalizedDevice = normalizeHex(device);
                        if (!normalizedDevice.isEmpty()) {
                            for (String code : (List<String>) getDeviceCodes(context)) {
                                if (normalizedDevice.equals(normalizeHex(code))) {
                                    // checkSignatureCached returns 2 only when a stored per-device
                                    // signature fails. An absent signature (1) or a good one (0)
                                    // moves on to the freshness test.
                                    if (checkSignatureCached(context, prefs.getString("sig", ""), cachedCert, device) == 2) {
                                        return withinGrace ? 2 : 0;
                                    }
                                    // Fresh means checked_at is no more than 5 minutes ahead of
                                    // effectiveNow and at most 21,600,000 ms (6 hours) behind it.
                                    // Example: a check 7 hours ago with ok_at 3 days ago gives 2,
                                    // while a check 1 hour ago gives 1.
                                    if (checkedAt > 0L && checkedAt <= effectiveNow + 300000L && effectiveNow - checkedAt <= 21600000L) {
                                        return 1;
                                    }
                                    return withinGrace ? 2 : 0;
                                }
                            }
                        }
                        // Reached when the cached device matches none of this device's codes or
                        // normalizes to an empty string.
                        return 4;
                    }
                    // With no positive verdict, an ok_at left over from an earlier success can
                    // still grant the grace window.
                    return withinGrace ? 2 : 0;
                }
                // A cached hash from a differently signed package; checkLicense clears the cache
                // when it sees this value.
                result = 3;
            } else {
                result = 0;
            }
        } catch (Throwable unused) {
        }
        return result;
    }

    /**
     * Runs one online license decision and returns 0 when licensed and 1 when the verified list
     * lacks this device. It returns 2 when nothing could be decided: a null context, a main-thread
     * call, or a network or verification failure. It returns 4 while a recent attempt for an
     * unmatched cached device is throttled. force bypasses both the pending throttle and the stamp
     * heartbeat.
     */
    public static int checkLicense(Context context, boolean force) {
        if (context == null) {
            return 2;
        }
        int cached = checkCachedLicense(context);
        if (cached == 3) {
            Log.w("XpOnline", "缓存证书与本包不符，清空在线缓存后重新联网裁决");
            // After clearing, the re-check finds no cached certificate and yields 0.
            clearLicenseCache(context);
            cached = checkCachedLicense(context);
        }
        if (!force && cached == 4) {
            long pendingAt = 0;
            try {
                pendingAt = context.getSharedPreferences("xp_license_online", 0).getLong("pending_at", 0L);
            } catch (Throwable unused) {
            }
            // pending_at is written by markPending after a failed fetch. Within 600,000 ms (10
            // minutes) of it, the network is not touched again.
            if (pendingAt > 0 && System.currentTimeMillis() - pendingAt < 600000) {
                Log.i("XpOnline", "待确认节流中（10 分钟内已试过），本轮跳过");
                return 4;
            }
        }
        long serverDate = 0L;
        String stamp = "";
        // probed becomes true only when /version answers 200 with a non-blank stamp. serverDate
        // keeps the probe's HTTP Date even when the probe fails otherwise.
        boolean probed = false;
        if (isMainThread()) {
            Log.w("XpOnline", "probeVersion 被主线程调用，已拒绝");
        } else {
            try {
                String serverUrl = getServerUrl(context);
                if (serverUrl != null && !serverUrl.isEmpty()) {
                    HttpResult probe = httpGet(8000, joinUrl(serverUrl, "/version"));
                    serverDate = probe.date;
                    // A 404 is tolerated; without a stamp, every round falls through to the full
                    // list download.
                    if (probe.status == 404) {
                        Log.w("XpOnline", "服务端无 /xp/version 端点，退化为每次拉全量列表");
                    } else if (probe.status != 200 || probe.body == null || probe.body.isEmpty()) {
                        Log.w("XpOnline", "版本探针失败 status=" + probe.status);
                    } else {
                        String probedStamp = new JSONObject(probe.body).optString("stamp", "");
                        if (probedStamp == null || probedStamp.trim().isEmpty()) {
                            Log.w("XpOnline", "版本探针缺 stamp 字段");
                        } else {
                            stamp = probedStamp.trim();
                            probed = true;
                        }
                    }
                }
            } catch (Throwable th) {
                LogUtil.logWarning(th, new StringBuilder("版本探针异常: "), "XpOnline");
                stamp = "";
                probed = false;
            }
        }
        String storedStamp;
        try {
            storedStamp = context.getSharedPreferences("xp_license_online", 0).getString("stamp", "");
            if (storedStamp == null) {
                storedStamp = "";
            }
        } catch (Throwable unused) {
            storedStamp = "";
        }
        // Heartbeat path: the server stamp equals the one saved after the last full decision, the
        // cache says licensed, and checkCachedLicense found the verdict fresh (1). Only the
        // timestamps are then renewed.
        if (!force && probed && !storedStamp.isEmpty() && storedStamp.equals(stamp)
                && context.getSharedPreferences("xp_license_online", 0).getBoolean("ok", false) && cached == 1) {
            long currentTimeMillis = System.currentTimeMillis();
            // The anchor prefers the probe's HTTP Date and is capped at 5 minutes past the local
            // clock, so a skewed server date cannot push checked_at far ahead.
            long anchor = serverDate > 0 ? serverDate : currentTimeMillis;
            long cap = currentTimeMillis + 300000;
            if (anchor > cap) {
                anchor = cap;
            }
            long wallFloor = context.getSharedPreferences("xp_license_online", 0).getLong("wall_floor", 0L);
            // checked_at, ok_at and ok_elapsed move together, so checkCachedLicense's floor
            // comparison starts from this moment. The floor itself only ever grows.
            context.getSharedPreferences("xp_license_online", 0).edit().putLong("checked_at", anchor).putLong("ok_at", anchor).putLong("wall_floor", Math.max(wallFloor, anchor)).putLong("ok_elapsed", SystemClock.elapsedRealtime()).apply();
            Log.i("XpOnline", "stamp 未变化（" + stamp + "），跳过全量拉取（心跳续期）");
            return 0;
        }
        // Stays 2 unless a verified list is parsed; a main-thread call or a failed fetch leaves it
        // there.
        int result = 2;
        if (isMainThread()) {
            Log.w("XpOnline", "refresh 被主线程调用，已拒绝（网络请求只能在后台线程）");
        } else {
            String serverUrl = "";
            try {
                serverUrl = getServerUrl(context);
            } catch (Throwable unused) {
            }
            if (serverUrl != null && !serverUrl.isEmpty()) {
                try {
                    HttpResult response = httpGet(10000, joinUrl(serverUrl, "/licenses.json"));
                    if (response.status != 200 || response.body == null || response.body.isEmpty()) {
                        // Records the failed attempt so that the pending throttle above can skip
                        // repeats for an unmatched cached device.
                        markPending(context);
                        Log.w("XpOnline", "授权列表为空或拉取失败 status=" + response.status);
                    } else {
                        LicenseResult parsed = parseLicenseList(context, response.body);
                        long currentTimeMillis = System.currentTimeMillis();
                        long bodyTime = 0;
                        if (response.body != null && !response.body.isEmpty()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body);
                                // The first key in timeKeys with a positive value supplies the
                                // server's current time.
                                String[] keys = timeKeys;
                                for (int i = 0; i < keys.length; i++) {
                                    long value = jsonObject.optLong(keys[i], 0L);
                                    // Example: 5,000,000 is below the threshold and becomes
                                    // 5,000,000,000 ms, while a value already in milliseconds is
                                    // kept.
                                    if (value > 0) {
                                        // Values below 10^12 are taken as seconds.
                                        bodyTime = value < 1000000000000L ? value * 1000 : value;
                                        break;
                                    }
                                }
                            } catch (Throwable unused) {
                            }
                        }
                        long anchor = response.date;
                        // The body time is dropped when it differs from the HTTP Date by more than
                        // 86,400,000 ms (one day). When only one of the two exists, it is used
                        // without this cross-check.
                        if (bodyTime > 0 && anchor > 0 && Math.abs(bodyTime - anchor) > 86400000) {
                            Log.w("XpOnline", "响应体时间与 HTTP Date 偏差超过前跳阈值，忽略响应体时间");
                            bodyTime = 0;
                        }
                        if (bodyTime > 0) {
                            anchor = bodyTime;
                        } else if (anchor <= 0) {
                            Log.w("XpOnline", "缺服务端时间（响应体无当前时间 / 无 HTTP Date），降级用响应到达墙钟作锚点");
                            anchor = currentTimeMillis;
                        }
                        // The same 5-minute cap as the heartbeat path, applied after choosing body
                        // time, then HTTP Date, then local time, in that order.
                        long cap = currentTimeMillis + 300000;
                        if (anchor > cap) {
                            anchor = cap;
                        }
                        // wall_floor never moves backwards: it becomes the larger of its stored
                        // value and this anchor.
                        long max = Math.max(context.getSharedPreferences("xp_license_online", 0).getLong("wall_floor", 0L), anchor);
                        SharedPreferences.Editor edit = context.getSharedPreferences("xp_license_online", 0).edit();
                        // Code 2 (an unverifiable list) records only ok=false and a local
                        // checked_at, and keeps cert, device and wall_floor as they were.
                        if (parsed.code != 2) {
                            edit.putString("cert", parsed.cert).putLong("checked_at", anchor);
                            edit.putLong("wall_floor", max);
                            // Only a match stores device, ok_at, ok_elapsed and the per-device
                            // signature that checkCachedLicense re-verifies offline. A miss
                            // removes device and sig but leaves ok_at, which the grace window
                            // still reads.
                            if (parsed.code == 0) {
                                edit.putBoolean("ok", true);
                                edit.putString("device", parsed.device);
                                edit.putLong("ok_at", anchor);
                                edit.putLong("ok_elapsed", SystemClock.elapsedRealtime());
                                if (parsed.signature != null && !parsed.signature.isEmpty()) {
                                    edit.putString("sig", parsed.signature);
                                } else {
                                    // An unsigned match clears any earlier sig, so
                                    // checkSignatureCached finds none and returns 1.
                                    edit.remove("sig");
                                }
                            } else {
                                edit.putBoolean("ok", false);
                                edit.remove("device").remove("sig");
                            }
                            edit.apply();
                            Log.i("XpOnline", "授权列表校验完成 device=" + parsed.device + " 命中=" + (parsed.code == 0) + " wall_floor=" + max + " signed_updatedAt=" + parsed.updatedAt);
                            result = parsed.code;
                        } else {
                            edit.putBoolean("ok", false).putLong("checked_at", currentTimeMillis).apply();
                        }
                    }
                } catch (Throwable th) {
                    Log.w("XpOnline", "在线授权检查异常: " + th.getMessage());
                    markPending(context);
                }
            }
        }
        // The stamp is saved only after a real decision (0 or 1) under a successful probe. The
        // heartbeat path therefore only matches a stamp that has already been fully evaluated.
        if (result != 2 && probed && !stamp.isEmpty()) {
            try {
                context.getSharedPreferences("xp_license_online", 0).edit().putString("stamp", stamp).apply();
            } catch (Throwable unused) {
            }
        }
        return result;
    }

    /**
     * Uses a non-blank url preference from xp_license_online, trimmed, and otherwise the built-in
     * default, so the result is never empty.
     */
    public static String getServerUrl(Context context) {
        try {
            String url = getLicensePrefs(context).getString("url", "");
            if (url != null && !url.trim().isEmpty()) {
                return url.trim();
            }
        } catch (Throwable unused) {
        }
        return "https://licensing.example/xp";
    }

    /**
     * Parsed asset default for loadHotConfig, created once under lock and then returned to every
     * caller.
     */
    public static JSONObject defaultConfig;
    /**
     * Per-process token from getBootId, set lazily on first use.
     */
    public static volatile String bootId;
    /**
     * Last map built by parseFeatures, valid only while featureCacheKey equals the payload string
     * it came from.
     */
    public static volatile HashMap featureCache;
    public static volatile String featureCacheKey;
    /**
     * Guards the one-time creation of defaultConfig.
     */
    public static final Object lock = new Object();
    /**
     * Cached signing-certificate hash, filled only with non-empty values.
     */
    public static volatile String certHash;
    /**
     * Cached device codes, stored only when at least one code was computed, so an empty result is
     * recomputed on the next call.
     */
    public static volatile ArrayList deviceCodes;
    /**
     * The signature|cert|device key of the last per-device verification, paired with
     * lastDecisionOk, so that checkSignatureCached can skip a repeated ECDSA check.
     */
    public static volatile String lastDecisionKey;
    public static volatile boolean lastDecisionOk;
    /**
     * Response body fields tried in this order for the server's current time.
     */
    public static final String[] timeKeys = {"server_time", "serverTime", "serverTimeMs", "now", "now_ms"};
    /**
     * EC key loaded lazily by getPublicKey; it stays null until the first successful load.
     */
    public static volatile PublicKey publicKey;

    /**
     * Downloads features.json, an object holding a Base64 payload "p" and a Base64 signature "s".
     * It verifies the signature over the decoded payload with the EC key and only then replaces
     * the stored policy in xp_feature_policy. When the enabled set of features changes, it posts a
     * PolicyTask to the handler of CardHost.instance. Any failure leaves the previous policy in
     * place.
     */
    public static void refreshFeaturePolicy(Context context) {
        String separator = "/";
        if (context == null) {
            return;
        }
        try {
            String serverUrl = getServerUrl(context);
            if (serverUrl != null && !serverUrl.isEmpty()) {
                // Builds the URL by adding one slash when needed, unlike joinUrl, which strips
                // one.
                HttpResult response = httpGet(8000, serverUrl + (serverUrl.endsWith("/") ? "" : separator) + "features.json");
                if (response.status == 200 && response.body != null && !response.body.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(response.body);
                    String payload = jsonObject.optString("p", "");
                    String signature = jsonObject.optString("s", "");
                    if (!payload.isEmpty() && !signature.isEmpty()) {
                        byte[] payloadBytes = Base64.decode(payload, 0);
                        if (payloadBytes != null && payloadBytes.length != 0) {
                            PublicKey key = getPublicKey();
                            boolean verified;
                            if (key != null) {
                                try {
                                    byte[] signatureBytes = Base64.decode(signature.trim(), 0);
                                    if (signatureBytes != null && signatureBytes.length != 0) {
                                        // Unlike parseLicenseList, the decoded signature bytes are
                                        // not passed through decodeSignature before verification.
                                        Signature verifier = Signature.getInstance("SHA256withECDSA");
                                        verifier.initVerify(key);
                                        verifier.update(payloadBytes);
                                        verified = verifier.verify(signatureBytes);
                                    } else {
                                        verified = false;
                                    }
                                } catch (Throwable unused) {
                                    verified = false;
                                }
                            } else {
                                verified = false;
                            }
                            if (!verified) {
                                Log.w("XpPolicy", "策略验签不过，保留旧策略");
                                return;
                            }
                            JSONObject policy = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
                            String stamp = policy.optString("stamp", "");
                            // Old features are parsed from the stored payload before it is
                            // overwritten, so the comparison sees the previous policy.
                            Map newFeatures = parseFeatures(payload);
                            Map oldFeatures = parseFeatures(context.getApplicationContext().getSharedPreferences("xp_feature_policy", 0).getString("payload", ""));
                            context.getApplicationContext().getSharedPreferences("xp_feature_policy", 0).edit().putString("payload", payload).putString("sig", signature).putString("stamp", stamp).putLong("checked_at", System.currentTimeMillis()).apply();
                            // Both parseFeatures calls above rewrote the shared cache, the last
                            // one with the old payload. Clearing the key makes the next lookup
                            // decode the newly stored payload.
                            featureCacheKey = null;
                            Log.i("XpPolicy", "策略已更新 stamp=" + stamp + " features=" + policy.optJSONObject("features"));
                            // Observers are notified only for a change in effective enabled state,
                            // as judged by featuresEqual, and not for a new stamp alone.
                            if (!featuresEqual(oldFeatures, newFeatures)) {
                                CardHost cardHost = CardHost.instance;
                                if (cardHost == null) {
                                    return;
                                }
                                cardHost.handler.post(new PolicyTask(cardHost, 11));
                            }
                            return;
                        }
                        Log.w("XpPolicy", "策略载荷解码失败");
                        return;
                    }
                    Log.w("XpPolicy", "策略缺 p/s 字段");
                    return;
                }
                Log.w("XpPolicy", "策略拉取失败 status=" + response.status);
            }
        } catch (Throwable th) {
            LogUtil.logWarning(th, new StringBuilder("策略刷新异常: "), "XpPolicy");
        }
    }

    /**
     * Checks a SHA256withRSA signature over the raw file bytes with a public key built into the
     * code. Any exception is logged and counts as a failed check.
     */
    public static boolean verifyHotConfig(byte[] data, byte[] signatureBytes) {
        try {
            PublicKey generatePublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo6xK3c00F0gF4shhR/l2rVn/Q8NG14115xBs9XxWpauwy+IVk4GFRvAycEL5rR7vyq1kWHn2AWOVQAr0wdQARn6KzyIKs1gZYK3R1711O6iMEvjCx0E0E6yBCU2IT985BKRPS6JzECiZX4N/alzzRPeVnbgo+YTYCAv4FCpQm0c06MYahd2Qn8Vlt7F1LuZiD5qd4RNY0i4+dYkk9TpWJsj6rMcp7I0kVIYnyJeL/O9LTorUwTufrgFNkdXWUw5UO92HW0FjpXQs1ptARa7YyhikKYcj+rt8uo59GncvFx3fRY533MZBgxYg+QzpUC7bPlcFHOe8G7+5oNu61cS8eQIDAQAB", 0)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(generatePublic);
            signature.update(data);
            return signature.verify(signatureBytes);
        } catch (Throwable th) {
            LogUtil.logFailure("热配置验签异常: ", th, "XpHotConfig");
            return false;
        }
    }

    /**
     * Accepts the signature if it verifies over "<code>|<cert>" for any of this device's codes,
     * and finally tries "<device>|<cert>" with the device string from the list. A signature that
     * decodes to null fails before any key is used.
     */
    public static boolean verifyDeviceSignature(PublicKey key, String signature, String cert, String device, List codes) {
        byte[] decodeSignature = decodeSignature(signature);
        if (decodeSignature == null) {
            Log.w("XpOnline", "设备签名长度异常");
            return false;
        }
        Iterator it = codes.iterator();
        while (it.hasNext()) {
            if (verifyEcdsa(key, decodeSignature, ((String) it.next()) + "|" + cert)) {
                return true;
            }
        }
        return verifyEcdsa(key, decodeSignature, device + "|" + cert);
    }

    /**
     * A null key or any verifier exception counts as a failed check, so true always means the
     * message verified.
     */
    public static boolean verifyEcdsa(PublicKey key, byte[] signatureBytes, String message) {
        if (key == null) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update(message.getBytes(StandardCharsets.UTF_8));
            return signature.verify(signatureBytes);
        } catch (Throwable unused) {
            return false;
        }
    }

    /**
     * Verifies and reads a license list made of a Base64 JSON payload "p" and a Base64 signature
     * "s". The payload must be signed by the EC key and carry a cert equal to this package's
     * certificate hash. The result code is 2 when anything fails, 1 when the list is valid but
     * names none of this device's codes, and 0 on the first entry that matches one.
     */
    public static LicenseResult parseLicenseList(Context context, String json) {
        LicenseResult licenseResult = new LicenseResult();
        // These defaults describe the failure outcome, so every early return reports code 2 with
        // empty fields.
        licenseResult.code = 2;
        licenseResult.cert = "";
        licenseResult.signature = "";
        licenseResult.device = "";
        licenseResult.updatedAt = 0L;
        try {
            JSONObject jsonObject = new JSONObject(json);
            String payload = jsonObject.optString("p", "");
            String signature = jsonObject.optString("s", "");
            if (payload.isEmpty() || signature.isEmpty()) {
                Log.w("XpOnline", "授权列表格式不对（缺 p/s）");
                return licenseResult;
            }
            byte[] decode = Base64.decode(payload, 0);
            byte[] decodeSignature = decodeSignature(signature);
            PublicKey key = getPublicKey();
            if (key == null || decode == null || decodeSignature == null) {
                Log.w("XpOnline", "授权列表验签失败（公钥/签名不可用）");
                return licenseResult;
            }
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(decode);
            if (!verifier.verify(decodeSignature)) {
                Log.w("XpOnline", "授权列表验签失败（可能被篡改）");
                return licenseResult;
            }
            JSONObject list = new JSONObject(new String(decode, StandardCharsets.UTF_8));
            licenseResult.updatedAt = list.optLong("updatedAt", 0L);
            String listCert = list.optString("cert", "");
            String ownCert = getCertHash(context);
            if (listCert.isEmpty() || ownCert.isEmpty() || !listCert.equalsIgnoreCase(ownCert)) {
                Log.w("XpOnline", "授权列表证书指纹与本包不一致，拒绝");
                return licenseResult;
            }
            licenseResult.cert = listCert;
            // Local codes are computed once here and reused for every entry and for
            // verifyDeviceSignature.
            List codes = getDeviceCodes(context);
            JSONArray devices = list.optJSONArray("devices");
            if (devices != null) {
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject entry = devices.optJSONObject(i);
                    String device;
                    String deviceSig;
                    if (entry != null) {
                        // Entries may be objects with dev and sig, or bare values. A bare value is
                        // used as the device code and has no signature.
                        device = entry.optString("dev", "");
                        deviceSig = entry.optString("sig", "");
                    } else {
                        Object raw = devices.opt(i);
                        device = raw == null ? "" : String.valueOf(raw);
                        deviceSig = "";
                    }
                    // Matching ignores case and any non-hex characters, so "ab12-cd34" in the list
                    // matches a local "AB12CD34".
                    String normalizedDevice = normalizeHex(device);
                    if (!normalizedDevice.isEmpty()) {
                        for (String code : (List<String>) codes) {
                            if (normalizedDevice.equals(normalizeHex(code))) {
                                // The device is recorded before its signature is checked, so a
                                // failing entry still names the device while the code stays 2.
                                licenseResult.device = device;
                                if (deviceSig != null && !deviceSig.trim().isEmpty()) {
                                    // A matching entry with a bad signature ends the search; later
                                    // entries are not tried.
                                    if (!verifyDeviceSignature(key, deviceSig.trim(), listCert, device, codes)) {
                                        Log.w("XpOnline", "设备 " + device + " 逐设备签名校验失败，拒绝");
                                        return licenseResult;
                                    }
                                    licenseResult.signature = deviceSig.trim();
                                    licenseResult.code = 0;
                                } else {
                                    Log.w("XpOnline", "设备项缺少 sig，按旧模式放行（服务端灰度兼容）");
                                    licenseResult.signature = "";
                                    licenseResult.code = 0;
                                }
                                return licenseResult;
                            }
                        }
                    }
                }
            }
            // No entry matched this device's codes, which gives a verified negative answer.
            licenseResult.code = 1;
            return licenseResult;
        } catch (Throwable th) {
            LogUtil.logWarning(th, new StringBuilder("授权列表校验异常: "), "XpOnline");
            return licenseResult;
        }
    }

    /**
     * Returns the manifest versionCode, or 0 if the package lookup throws.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable unused) {
            return 0;
        }
    }

    /**
     * Returns the override hot_config.json from the files directory when both it and
     * hot_config.sig exist and the RSA check passes; otherwise it returns the bundled
     * hot_config_default.json asset. The override is read and verified again on every call. The
     * default is parsed once, and the same object is returned afterwards.
     */
    public static JSONObject loadHotConfig(Context context) {
        JSONObject jsonObject;
        File file = new File(context.getFilesDir(), "hot_config.json");
        File sigFile = new File(context.getFilesDir(), "hot_config.sig");
        if (file.exists() && sigFile.exists()) {
            try {
                byte[] content = readFile(file);
                // hot_config.sig holds Base64 text, whose bytes are decoded with the default flags
                // before verification.
                if (!verifyHotConfig(content, Base64.decode(readFile(sigFile), 0))) {
                    Log.w("XpHotConfig", "覆盖配置签名不符，回退默认");
                } else {
                    return new JSONObject(new String(content, StandardCharsets.UTF_8));
                }
            } catch (Throwable th) {
                LogUtil.logFailure("覆盖配置读取/验签失败，回退默认: ", th, "XpHotConfig");
            }
        }
        Object obj = lock;
        // Only one thread loads the asset. A load failure caches an empty object, so the asset is
        // not retried in this process.
        synchronized (obj) {
            if (defaultConfig == null) {
                try {
                    InputStream open = context.getAssets().open("hot_config_default.json");
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int read = open.read(buffer);
                        // read returns -1 at end of stream, and a 0 is treated as the end too.
                        if (read <= 0) {
                            break;
                        }
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                    open.close();
                    defaultConfig = new JSONObject(new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8));
                } catch (Throwable th) {
                    Log.w("XpHotConfig", "内置默认配置读取失败: " + th);
                    defaultConfig = new JSONObject();
                }
            }
            jsonObject = defaultConfig;
        }
        return jsonObject;
    }

    /**
     * Returns a token created once per process from the nanosecond and wall clocks, so it stays
     * the same until the process restarts.
     */
    public static String getBootId() {
        if (bootId == null) {
            bootId = Long.toHexString(System.nanoTime() ^ System.currentTimeMillis());
        }
        return bootId;
    }

    /**
     * Returns 1 when there is no signature to check, 0 when it verifies and 2 when it does not.
     * Only the most recent key and result are remembered, so alternating inputs are recomputed
     * every time.
     */
    public static int checkSignatureCached(Context context, String signature, String cert, String device) {
        if (signature == null || signature.trim().isEmpty()) {
            return 1;
        }
        String decisionKey = signature + "|" + cert + "|" + device;
        if (lastDecisionKey != null && lastDecisionKey.equals(decisionKey)) {
            // The remembered result maps to the same 0 or 2 that a fresh verification would
            // return.
            return !lastDecisionOk ? 2 : 0;
        }
        PublicKey key = getPublicKey();
        // Prefers the static device code cache and computes the codes only when that cache is
        // empty.
        List codes = deviceCodes;
        if (codes == null || codes.isEmpty()) {
            codes = getDeviceCodes(context);
        }
        boolean verified = verifyDeviceSignature(key, signature, cert, device, codes);
        lastDecisionKey = decisionKey;
        lastDecisionOk = verified;
        return !verified ? 2 : 0;
    }

    /**
     * Returns the SHA-256 of the first signing certificate as lowercase hex; flag 64 is
     * PackageManager.GET_SIGNATURES. A non-empty hash is cached for the process. No signatures or
     * a failure give an empty string, which checkCachedLicense and parseLicenseList treat as a
     * mismatch.
     */
    public static String getCertHash(Context context) {
        String hash = certHash;
        if (hash == null || hash.isEmpty()) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
                android.content.pm.Signature[] signatureArr = packageInfo == null ? null : packageInfo.signatures;
                if (signatureArr != null && signatureArr.length != 0) {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatureArr[0].toByteArray());
                    StringBuilder sb = new StringBuilder(digest.length * 2);
                    for (byte b : digest) {
                        sb.append(String.format(Locale.US, "%02x", Integer.valueOf(b & 255)));
                    }
                    hash = sb.toString();
                    if (!hash.isEmpty()) {
                        certHash = hash;
                    }
                    return hash;
                }
                return "";
            } catch (Throwable th) {
                LogUtil.logWarning(th, new StringBuilder("取签名失败: "), "XpOnline");
                return "";
            }
        }
        return hash;
    }

    /**
     * Removes every verdict, timing, stamp and signature key from xp_license_online, including
     * wall_floor, so the next decision starts without a floor. The report_* keys and the url
     * setting are kept.
     */
    public static void clearLicenseCache(Context context) {
        try {
            getLicensePrefs(context).edit().remove("ok").remove("checked_at").remove("ok_at").remove("device").remove("cert").remove("stamp").remove("sig").remove("pending_at").remove("wall_floor").remove("ok_elapsed").apply();
            Log.i("XpOnline", "在线授权缓存已清空（需重新联网确认授权）");
        } catch (Throwable unused) {
        }
    }

    /**
     * Whether the activation screen may be left without a licence: only a signed hot
     * configuration (or the bundled default) that says gate.allow_back = true allows it.
     */
    public static boolean canBypassGate(Context context) {
        return Boolean.TRUE.equals(lookupPath("gate.allow_back", loadHotConfig(context)));
    }

    /**
     * Ends a running trial: removes expires_at, read by isTrialActive. The used count stays, so
     * the two trials do not come back.
     */
    public static void clearTrialState(Context context) {
        try {
            context.getSharedPreferences("xp_trial", 0).edit().remove("expires_at").apply();
            Log.i("XpTrial", "试用状态已清空");
        } catch (Throwable th) {
            LogUtil.logWarning(th, new StringBuilder("清空试用状态失败: "), "XpTrial");
        }
    }

    // Encodes the 32-byte big-endian value at offset as a DER INTEGER.
    public static byte[] trimDer(int offset, byte[] bytes) {
        // Skips leading zero bytes, but at most 31, so at least one byte remains. Example: 00 00
        // 7F at the offset gives start offset+2, length 30 and header 02 1E. A value starting with
        // 80 keeps all 32 bytes, gets a 00 pad and has header 02 21.
        int start = offset;
        while (start < offset + 31 && bytes[start] == 0) {
            start++;
        }
        // DER integers are signed, so a set top bit needs a 0x00 prefix to keep the value
        // positive.
        boolean needsPadding = (bytes[start] & 128) != 0;
        int length = (offset + 32) - start;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(length + 3);
        byteArrayOutputStream.write(2);
        byteArrayOutputStream.write(needsPadding ? length + 1 : length);
        if (needsPadding) {
            byteArrayOutputStream.write(0);
        }
        byteArrayOutputStream.write(bytes, start, length);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Collects this device's codes in insertion order: first the 16-character hash that
     * getDeviceCode also produces, then the stored dash-grouped code from getOrCreateDeviceCode.
     * Duplicates collapse in the LinkedHashSet. A non-empty list is cached in deviceCodes, and
     * that same instance is returned on later calls.
     */
    public static List getDeviceCodes(Context context) {
        ArrayList cached = deviceCodes;
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Throwable unused) {
        }
        String serial = "";
        try {
            serial = Build.SERIAL;
        } catch (Throwable unused) {
        }
        try {
            String upperCase = sha256Hex("XP-L1.7-ONE-DEVICE-ONE-CODE|" + (androidId == null ? "" : androidId) + "|" + (serial != null ? serial : "")).toUpperCase(Locale.US);
            if (upperCase.length() >= 16) {
                upperCase = upperCase.substring(0, 16);
            }
            if (!upperCase.isEmpty()) {
                linkedHashSet.add(upperCase);
            }
        } catch (Throwable th) {
            LogUtil.logWarning(th, new StringBuilder("设备码计算失败: "), "XpOnline");
        }
        try {
            String orCreateDeviceCode = getOrCreateDeviceCode(context);
            if (orCreateDeviceCode != null && !orCreateDeviceCode.isEmpty()) {
                linkedHashSet.add(orCreateDeviceCode);
            }
        } catch (Throwable th) {
            LogUtil.logWarning(th, new StringBuilder("2.0 设备码计算失败: "), "XpOnline");
        }
        ArrayList codes = new ArrayList(linkedHashSet);
        if (!codes.isEmpty()) {
            deviceCodes = codes;
        }
        return codes;
    }

    /**
     * Walks a dot-separated path through nested objects; for example, "limits.max" returns the max
     * field inside limits. A missing or non-object intermediate, or any exception, gives null.
     */
    public static Object lookupPath(String path, JSONObject jsonObject) {
        try {
            String[] split = path.split("\\.");
            for (int i = 0; i < split.length - 1; i++) {
                Object opt = jsonObject.opt(split[i]);
                if (!(opt instanceof JSONObject)) {
                    return null;
                }
                jsonObject = (JSONObject) opt;
            }
            return jsonObject.opt(split[split.length - 1]);
        } catch (Throwable unused) {
            return null;
        }
    }

    /**
     * Features default to enabled. A null context, an empty name, no stored policy, a name absent
     * from the policy or any error all give true, and only a policy entry can say otherwise.
     */
    public static boolean isFeatureEnabled(Context context, String feature) {
        if (context == null || feature.length() == 0) {
            return true;
        }
        try {
            Map features = parseFeatures(context.getApplicationContext().getSharedPreferences("xp_feature_policy", 0).getString("payload", ""));
            if (features != null && features.containsKey(feature)) {
                // parseFeatures stores only Boolean values, so this cast holds for the maps it
                // builds.
                return ((Boolean) features.get(feature)).booleanValue();
            }
        } catch (Throwable unused) {
        }
        return true;
    }

    /**
     * Decodes a Base64 policy payload and maps each key under its features object to a Boolean,
     * using true when optBoolean cannot read one. The last payload and map are cached, so repeated
     * calls with the same payload string return the same map. Null, empty or undecodable payloads
     * return null.
     */
    public static Map parseFeatures(String payload) {
        if (payload != null && !payload.isEmpty()) {
            if (payload.equals(featureCacheKey) && featureCache != null) {
                return featureCache;
            }
            try {
                byte[] decode = Base64.decode(payload, 0);
                if (decode != null && decode.length != 0) {
                    JSONObject features = new JSONObject(new String(decode, StandardCharsets.UTF_8)).optJSONObject("features");
                    HashMap hashMap = new HashMap();
                    if (features != null) {
                        Iterator<String> keys = features.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            hashMap.put(key, Boolean.valueOf(features.optBoolean(key, true)));
                        }
                    }
                    featureCache = hashMap;
                    featureCacheKey = payload;
                    return hashMap;
                }
            } catch (Throwable unused) {
            }
        }
        return null;
    }

    /**
     * Returns the code stored under device_code in xp_license, creating it once from android_id,
     * Build.FINGERPRINT and a hash of the first signing certificate's text form. The code is the
     * first 16 uppercase hex digits grouped as XXXX-XXXX-XXXX-XXXX. It lives in a different
     * preferences file from the online cache, so clearLicenseCache leaves it alone, and later
     * changes to its inputs do not alter it.
     */
    public static String getOrCreateDeviceCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("xp_license", 0);
        String stored = prefs.getString("device_code", "");
        if (stored != null && stored.length() > 0) {
            return stored;
        }
        String signatureHash = "";
        String source;
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            StringBuilder sb = new StringBuilder();
            sb.append(androidId == null ? "" : androidId);
            sb.append("|");
            sb.append(Build.FINGERPRINT);
            sb.append("|");
            try {
                android.content.pm.Signature[] signatureArr = context.getPackageManager().getPackageInfo(context.getPackageName(), 64).signatures;
                if (signatureArr != null && signatureArr.length > 0) {
                    signatureHash = sha256Hex(signatureArr[0].toCharsString());
                }
            } catch (Throwable unused) {
            }
            sb.append(signatureHash);
            source = sb.toString();
        } catch (Throwable unused) {
            // If building the source string throws, the current time is hashed instead, and that
            // code is stored like any other.
            source = String.valueOf(System.currentTimeMillis());
        }
        String hash = sha256Hex(source).toUpperCase();
        String code = hash.substring(0, 4) + "-" + hash.substring(4, 8) + "-" + hash.substring(8, 12) + "-" + hash.substring(12, 16);
        prefs.edit().putString("device_code", code).apply();
        return code;
    }

    /**
     * Numbers are truncated with intValue, so 2.9 becomes 2, and numeric strings are parsed.
     * Anything else, including a missing path, returns defaultValue.
     */
    public static int getConfigInt(Context context, String path, int defaultValue) {
        Object value = lookupPath(path, loadHotConfig(context));
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (Throwable unused) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Only string values are returned; a number or boolean at the path gives defaultValue.
     */
    public static String getConfigString(Context context, String path, String defaultValue) {
        Object value = lookupPath(path, loadHotConfig(context));
        return value instanceof String ? (String) value : defaultValue;
    }

    /**
     * Performs one GET with the same connect and read timeout and reads the Date header as epoch
     * milliseconds, or 0 if it is absent. The body is read only for status 200, with lines joined
     * without separators. Exceptions are logged and the partly filled result is returned, so
     * callers check status instead of catching.
     */
    public static HttpResult httpGet(int timeoutMs, String url) {
        HttpResult httpResult = new HttpResult();
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setConnectTimeout(timeoutMs);
            httpURLConnection.setReadTimeout(timeoutMs);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
            // getResponseCode blocks until the response headers arrive, bounded by the timeouts
            // set above.
            httpResult.status = httpURLConnection.getResponseCode();
            try {
                httpResult.date = httpURLConnection.getHeaderFieldDate("Date", 0L);
            } catch (Throwable unused) {
                httpResult.date = 0L;
            }
            if (httpResult.status == 200) {
                inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    sb.append(readLine);
                }
                httpResult.body = sb.toString();
            }
        } catch (Throwable th) {
            Log.w("XpOnline", "HTTP 失败: " + th.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable unused) {
                }
            }
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                } catch (Throwable unused) {
                }
            }
        }
        return httpResult;
    }

    /**
     * Posts a UTF-8 JSON body, empty for null, with 8-second timeouts. Unlike httpGet, it also
     * reads the error stream for status 400 and above, so error bodies reach the caller.
     */
    public static HttpResult httpPost(String url, String json) {
        HttpResult httpResult = new HttpResult();
        InputStream inputStream = null;
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setConnectTimeout(8000);
            httpURLConnection.setReadTimeout(8000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
            byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            OutputStream outputStream = httpURLConnection.getOutputStream();
            // The output stream is closed on both the failing and the normal path before the
            // response is read.
            try {
                outputStream.write(bytes);
                outputStream.flush();
            } catch (Throwable th) {
                outputStream.close();
                throw th;
            }
            outputStream.close();
            httpResult.status = httpURLConnection.getResponseCode();
            try {
                httpResult.date = httpURLConnection.getHeaderFieldDate("Date", 0L);
            } catch (Throwable unused) {
                httpResult.date = 0L;
            }
            if (httpResult.status >= 400) {
                inputStream = httpURLConnection.getErrorStream();
            } else {
                inputStream = httpURLConnection.getInputStream();
            }
            if (inputStream != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    sb.append(readLine);
                }
                httpResult.body = sb.toString();
            }
        } catch (Throwable th) {
            Log.w("XpOnline", "POST 失败: " + th.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable unused) {
                }
            }
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                } catch (Throwable unused) {
                }
            }
        }
        return httpResult;
    }

    /**
     * True only when uses is 1 or 2 and the current time is before expires_at. A missing file,
     * zero uses or any error gives false.
     */
    public static boolean isTrialActive(Activity activity) {
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("xp_trial", 0);
            int uses = sharedPreferences.getInt("uses", 0);
            long expiresAt = sharedPreferences.getLong("expires_at", 0L);
            if (uses > 0 && uses <= 2) {
                if (System.currentTimeMillis() < expiresAt) {
                    return true;
                }
            }
        } catch (Throwable unused) {
        }
        return false;
    }

    /**
     * Removes one trailing slash from base before appending path, which starts with a slash here.
     * For example, a base ending in "xp/" joined with "/version" ends in "xp/version".
     */
    public static String joinUrl(String base, String path) {
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
    }

    /**
     * Stamps pending_at, which checkLicense reads to allow at most one retry per 10 minutes for an
     * unmatched cached device.
     */
    public static void markPending(Context context) {
        try {
            getLicensePrefs(context).edit().putLong("pending_at", System.currentTimeMillis()).apply();
        } catch (Throwable unused) {
        }
    }

    /**
     * Keeps only hex digits and uppercases them, so dashes, spaces and other letters vanish. For
     * example, "ab12-cd34" becomes "AB12CD34", and null or "xyz" become empty.
     */
    public static String normalizeHex(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < value.length(); i++) {
            char charAt = value.charAt(i);
            if ((charAt >= '0' && charAt <= '9') || ((charAt >= 'A' && charAt <= 'F') || (charAt >= 'a' && charAt <= 'f'))) {
                sb.append(Character.toUpperCase(charAt));
            }
        }
        return sb.toString();
    }

    /**
     * Compares the calling thread's looper with the main looper; if that throws, the call is
     * treated as running off the main thread.
     */
    public static boolean isMainThread() {
        try {
            return Looper.myLooper() == Looper.getMainLooper();
        } catch (Throwable unused) {
            return false;
        }
    }

    /**
     * This is the same preferences file that other methods open directly by the name
     * xp_license_online.
     */
    public static SharedPreferences getLicensePrefs(Context context) {
        return context.getSharedPreferences("xp_license_online", 0);
    }

    /**
     * Lazily builds the EC public key from its built-in X.509 encoding and caches it. On failure
     * it logs, returns null and tries again on the next call.
     */
    public static PublicKey getPublicKey() {
        PublicKey cached = publicKey;
        if (cached != null) {
            return cached;
        }
        try {
            publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEHUjzhj/VHeavrSNQmtEkZzU0wHDnHG75KJaQ84OrtejiamySWtm6MEiH6kqpwJLZtTllJIVly2UkiougCzWDiw==", 0)));
            return publicKey;
        } catch (Throwable th) {
            LogUtil.logWarning(th, new StringBuilder("公钥加载失败: "), "XpOnline");
            return null;
        }
    }

    /**
     * Reads the whole file into memory in 4 KB chunks; an IOException from opening or reading
     * reaches the caller.
     */
    public static byte[] readFile(File file) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = inputStream.read(buffer);
            if (read > 0) {
                byteArrayOutputStream.write(buffer, 0, read);
            } else {
                inputStream.close();
                return byteArrayOutputStream.toByteArray();
            }
        }
    }
}
