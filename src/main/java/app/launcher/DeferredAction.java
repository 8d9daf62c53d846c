/*
 * One callback object serves four flows, and kind decides what owner, first and second hold. As a
 * list callback it builds a task draft from parallel name and code arrays. As an input callback,
 * kind 1 checks a speed of up to three digits, and other kinds add a custom radio station URL to
 * the saved list. As a bitmap callback it applies album art only if the track the art belongs to
 * is still the one shown.
 */
package app.launcher;

import android.content.Context;
import android.graphics.Bitmap;

import albumart.BitmapCallback;
import albumart.TrackInfo;
import app.aircon.ui.InputCallback;
import com.welrerio.launcher.XpTaskSettingsActivity;
import com.welrerio.launcher.lyric.ImmersiveLyricActivity;
import perf.DockState;
import perf.MediaCard;
import radio.ChannelInfo;
import radio.RadioStations;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Shared callback: kind 1 = speed threshold input, kind 2 = album art for the
 * media card; otherwise a custom radio station input or lyric page album art.
 * Picking an item creates a draft from parallel name/code arrays.
 */
public final class DeferredAction implements TaskCallback, InputCallback, BitmapCallback {
    public final int kind;
    public final Object owner;
    /**
     * Cast per use: String arrays for list picks, a title for speed input, a Context for radio,
     * and an artist for album art.
     */
    public final Object first;
    public final Serializable second;

    public DeferredAction(int kind, Serializable second, Object owner, Object first) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    /**
     * first and second must be String arrays long enough for i; the draft gets an empty third
     * value.
     */
    @Override public void onItemPicked(int i) {
        String name = ((String[]) this.first)[i];
        String code = ((String[]) this.second)[i];
        ((XpTaskSettingsActivity) this.owner).createDraft(
            name, code, "");
    }

    @Override public void onInput(String text) {
        switch (kind) {
        case 1:
            // Null counts as empty. The pattern accepts 1 to 3 digits only, so "120" passes while
            // "1200" and "-5" are rejected.
            String speedText = text == null ? "" : text.trim();
            if (!speedText.matches("\\d{1,3}")) {
                ((TaskPickerCallback) this.owner).activity.toast("请输入数字");
            } else {
                XpTaskSettingsActivity self =
                    ((TaskPickerCallback) this.owner).activity;
                // With second set to P and an input of 80, the code is "P 80 km/h", and the bare
                // number is the third value.
                String code = this.second + " " + speedText + " km/h";
                self.createDraft((String) this.first, code, speedText);
            }
            return;
        default:
            Context appCtx = (Context) this.first;
            String url = (String) this.second;
            added: {
                // Locking on the RadioStations class makes loading, the duplicate check, saving
                // and the cache update one step for any code that locks the same class.
                synchronized (RadioStations.class) {
                    String clean = url == null ? null : url.trim();
                    if (clean != null && clean.length() != 0) {
                        if (!clean.startsWith("http://")
                                && !clean.startsWith("https://")) {
                            clean = "http://" + clean;
                        }
                        ArrayList<ChannelInfo> list = RadioStations.load(appCtx);
                        boolean exists = false;
                        for (ChannelInfo c : list) {
                            if (c.url.equals(clean)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            String rawName = text == null ? "" : text.trim();
                            if (rawName.length() == 0) {
                                rawName = clean;
                            }
                            list.add(new ChannelInfo(0, rawName, clean, "自建"));
                            // If saving fails, the error is only logged, and the new list still
                            // replaces RadioStations.cache below.
                            try {
                                String json = RadioStations.toJson(list).toString();
                                appCtx.getSharedPreferences("xp_radio", Context.MODE_PRIVATE).edit()
                                    .putString("custom", json).apply();
                            } catch (Throwable t) {
                                LogUtil.logThrowable(t, new StringBuilder(
                                    "写自建台失败: "), "XpRadio");
                            }
                            RadioStations.cache = list;
                            // Leaving the labelled block skips the failure toast. Reaching that
                            // toast means the URL was empty or already listed.
                            break added;
                        }
                    }
                }
                DockState.showToast(appCtx, "地址无效或已存在");
                return;
            }
            ((DockState) this.owner).reload();
            DockState.showToast(appCtx, "已添加");
            return;
        }
    }

    @Override public void onBitmapReady(Bitmap art) {
        switch (kind) {
        case 2:
            MediaCard holder = (MediaCard) this.owner;
            TrackInfo info = holder.track;
            // Falls back to the session's track when the card has none of its own.
            if (info == null) {
                info = holder.session.track;
            }
            String artist = (info == null || info.artist == null)
                ? "" : info.artist.trim();
            String album = (info == null || info.album == null)
                ? "" : info.album.trim();
            // Art is applied only while first and second still equal the current artist and album
            // after trimming, so a bitmap that arrives after a track change is dropped.
            if (((String) this.first).equals(artist)
                    && ((String) this.second).equals(album)) {
                ((MediaCard) this.owner).view.setAlbumArt(art);
            }
            return;
        default:
            // The lyric page keeps its own artist|album key in mArtKey, and art loaded under an
            // older key is ignored.
            String key = ((String) this.first)
                + "|" + (String) this.second;
            ImmersiveLyricActivity activity =
                (ImmersiveLyricActivity) this.owner;
            if (key.equals(activity.mArtKey)) {
                activity.mLyricView.setAlbumArt(art);
            }
            return;
        }
    }
}
