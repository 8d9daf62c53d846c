/*
 * Builds a full-screen page in code. The left column holds title, artist and album art; tapping
 * the art closes the page. The right column holds the lyric scroller and a status line that starts
 * hidden. While resumed, the page listens to MediaRepository and runs a self-reposting 300 ms
 * position tick; onPause removes both. onTrackChanged compares a composite key with lastTrackKey.
 * On a change it bumps trackVersion, clears the lines and starts a LyricCheckTask thread with that
 * key and version. Album art reloads on its own, keyed only by title and artist.
 */
package com.welrerio.launcher.lyric;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import albumart.MediaListener;
import albumart.MediaRepository;
import albumart.TrackInfo;
import app.aircon.ui.AlbumArtView;
import app.aircon.ui.LyricScrollView;
import app.launcher.DeferredAction;
import media.AlbumArtLoader;
import model.LyricCheckTask;

import java.util.Collections;
import java.util.List;

/**
 * 全屏歌词页（点桌面唱片或歌词打开）：左侧唱片封面与歌名，右侧整首歌词随进度滚动，
 * 底部状态行显示歌词来源。曲目变化由 MediaRepository 通知，进度每 300ms 刷新。
 */
public class ImmersiveLyricActivity extends Activity implements MediaListener {

    /**
     * Main-looper handler, so the position tick touches views on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public LyricScrollView lyricView;
    public AlbumArtView mLyricView;
    public TextView titleView, artistView, statusView;
    public MediaRepository repository;

    public String lastTrackKey = "";
    /**
     * Incremented on every track change; the current value goes to LyricCheckTask together with
     * the key.
     */
    public long trackVersion;
    public List lyricLines = Collections.emptyList();
    public List lastLyricLines = Collections.emptyList();
    /**
     * Keyed by title|artist only, so a change in duration or player package alone does not reload
     * the art.
     */
    public String mArtKey = "";

    public final Runnable positionTick = new Runnable() {
        @Override public void run() {
            if (repository != null) {
                // Reposts itself every 300 ms while repository is set; removing the callback is
                // the only way the loop stops.
                lyricView.setPosition(MediaRepository.computePosition(repository.track));
                handler.postDelayed(this, 300L);
            }
        }
    };

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        float d = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(0xFF101418);
        // Margins in dp converted to pixels, e.g. with density 2.0, 40 dp gives 80 px.
        root.setPadding((int) (40 * d), (int) (24 * d), (int) (40 * d), (int) (24 * d));

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView = text(28, 0xFFFFFFFF, true);
        artistView = text(16, 0xB3FFFFFF, false);
        mLyricView = new AlbumArtView(this);
        mLyricView.setOnClickListener(v -> finish());
        left.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        left.addView(artistView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the art all the height left after the title and artist
        // rows.
        left.addView(mLyricView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        lyricView = new LyricScrollView(this);
        statusView = text(13, 0x80FFFFFF, false);
        statusView.setVisibility(View.GONE);
        right.addView(lyricView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        right.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        // Weights 1 and 1.2 give the right column 1.2/2.2, about 55%, of the width left after
        // padding and the 32 dp margin.
        LinearLayout.LayoutParams lr = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.2f);
        lr.setMarginStart((int) (32 * d));
        root.addView(right, lr);
        setContentView(root);

        repository = MediaRepository.getInstance(this);
        repository.start();
    }

    /**
     * setTextSize(float) treats the value as sp; each text is one line, centered and ellipsized at
     * the end.
     */
    private TextView text(int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    @Override public void onResume() {
        super.onResume();
        repository.addListener(this);
        // Pushes the current track at once. If its key is unchanged, only the play state and the
        // art key are rechecked.
        onTrackChanged(repository.track);
        // Removing before posting keeps repeated resumes from running two ticks at once.
        handler.removeCallbacks(positionTick);
        handler.post(positionTick);
    }

    @Override public void onPause() {
        // Listener and tick are both dropped, so no updates reach the views while the page is
        // paused.
        repository.listeners.remove(this);
        handler.removeCallbacks(positionTick);
        super.onPause();
    }

    @Override public void onTrackChanged(TrackInfo track) {
        // A track counts only with a non-empty title; a null artist becomes "".
        boolean has = track != null && track.title != null && !track.title.isEmpty();
        String artist = has && track.artist != null ? track.artist : "";
        // Duration in ms becomes whole seconds, e.g. 215000 gives 215; zero or negative gives 0.
        int durSec = has && track.duration > 0 ? (int) (track.duration / 1000) : 0;
        // Includes the package, so the same song from another player counts as a new track, e.g.
        // "pkg|Song|Artist|215000".
        String key = has ? track.packageName + "|" + track.title + "|" + artist + "|" + track.duration : "";
        if (!key.equals(lastTrackKey)) {
            lastTrackKey = key;
            trackVersion++;
            lyricLines = Collections.emptyList();
            lastLyricLines = Collections.emptyList();
            lyricView.setLines(lyricLines);
            statusView.setVisibility(View.GONE);
            if (has) {
                titleView.setText(track.title);
                artistView.setText(artist);
                lyricView.setHint("正在加载歌词…");
                // A new thread is started for each new track key.
                new Thread(new LyricCheckTask(this, key, trackVersion, track.title, artist, durSec), "xp-immersive-lyric").start();
            } else {
                titleView.setText("未播放音乐");
                artistView.setText("");
                lyricView.setHint("播放音乐后显示整首歌词");
            }
        }
        // Runs on every call, even when the key is unchanged, so play and pause reach the art
        // view.
        mLyricView.setPlaying(has && track.isPlaying);
        String akey = has ? track.title + "|" + artist : "";
        if (!akey.equals(mArtKey)) {
            mArtKey = akey;
            if (has) AlbumArtLoader.load(this, artist, track.title, durSec, track.albumArtUrl, track.albumArt,
                    new DeferredAction(0, artist, this, track.title));
            else mLyricView.setAlbumArt(null);
        }
    }
}
