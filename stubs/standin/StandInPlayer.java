/*
 * Stand-in for another app's music player: a MediaSession made in this process under the player's
 * package name, registered with the MediaSessionManager as an active session. Robolectric's
 * controller neither reads the session's metadata and state nor carries transport calls to it, so
 * this stand-in mirrors what the player publishes into its controller (telling its callbacks) and
 * carries the controller's play/pause/next/previous/media-button calls to the session's callback,
 * which plays, pauses and skips through its own small track list and records each call.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class StandInPlayer {
    public final String pkg;
    public final MediaSession session;
    public final MediaController controller;
    /** Each command the player received, in order: play, pause, next, previous, key:CODE. */
    public final List<String> calls = new ArrayList<>();
    private final List<String[]> tracks = new ArrayList<>();
    private int index;
    private long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
    private int state = PlaybackState.STATE_PAUSED;
    private long position;

    /** tracks: "title|artist|durationMs" each, optionally "|mediaId". */
    public StandInPlayer(Context ctx, String pkg, String... tracks) {
        this.pkg = pkg;
        for (String t : tracks) this.tracks.add(t.split("\\|", -1));
        session = new MediaSession(ctx, pkg);
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { calls.add("play"); setState(PlaybackState.STATE_PLAYING, position); }
            @Override public void onPause() { calls.add("pause"); setState(PlaybackState.STATE_PAUSED, position); }
            @Override public void onSkipToNext() { calls.add("next"); skip(1); }
            @Override public void onSkipToPrevious() { calls.add("previous"); skip(-1); }
            @Override public boolean onMediaButtonEvent(Intent i) {
                KeyEvent k = i.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (k != null) calls.add("key:" + k.getKeyCode() + (k.getAction() == KeyEvent.ACTION_DOWN ? "down" : "up"));
                return true;
            }
        });
        session.setActive(true);
        controller = session.getController();
        shadowOf(controller).setPackageName(pkg);
        wireTransport();
        publish();
        shadowOf((MediaSessionManager) ctx.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
    }

    /** Which transport actions the player advertises (PlaybackState.ACTION_*). */
    public StandInPlayer actions(long a) { actions = a; publish(); return this; }

    /** position -1 = the player reports no position (0), as some players do. */
    public StandInPlayer setState(int s, long pos) {
        state = s;
        position = pos;
        publish();
        return this;
    }

    public String title() { return tracks.isEmpty() ? "" : tracks.get(index)[0]; }

    private void skip(int d) {
        if (tracks.isEmpty()) return;
        index = Math.floorMod(index + d, tracks.size());
        position = 0;
        publish();
    }

    private void publish() {
        MediaMetadata.Builder b = new MediaMetadata.Builder();
        if (!tracks.isEmpty()) {
            String[] t = tracks.get(index);
            if (t[0].length() > 0) b.putString(MediaMetadata.METADATA_KEY_TITLE, t[0]);
            if (t.length > 1 && t[1].length() > 0) b.putString(MediaMetadata.METADATA_KEY_ARTIST, t[1]);
            if (t.length > 2 && t[2].length() > 0) b.putLong(MediaMetadata.METADATA_KEY_DURATION, Long.parseLong(t[2]));
            if (t.length > 3) b.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, t[3]);
        }
        MediaMetadata md = b.build();
        PlaybackState ps = new PlaybackState.Builder().setActions(actions)
                .setState(state, Math.max(position, 0), 1f, SystemClock.elapsedRealtime()).build();
        session.setMetadata(md);
        session.setPlaybackState(ps);
        // as the real controller does, its registered callbacks hear of each change
        shadowOf(controller).executeOnMetadataChanged(md);
        shadowOf(controller).executeOnPlaybackStateChanged(ps);
    }

    /** Points the controller's session binder at this session's callback stub. */
    private void wireTransport() {
        try {
            Field cbf = MediaSession.class.getDeclaredField("mCbStub");
            cbf.setAccessible(true);
            Object stub = cbf.get(session);
            Class<?> ctl = Class.forName("android.media.session.ISessionController");
            Object binder = Proxy.newProxyInstance(ctl.getClassLoader(), new Class<?>[] {ctl}, (p, m, a) -> {
                String n = m.getName();
                List<String> plain = Arrays.asList("play", "pause", "stop", "next", "previous");
                if (plain.contains(n)) {
                    String cb = "on" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
                    Method target = stub.getClass().getMethod(cb, String.class, int.class, int.class);
                    target.invoke(stub, a[0], 0, 0);
                    return null;
                }
                if ("sendMediaButton".equals(n)) {
                    Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1]);
                    Method target = stub.getClass().getMethod("onMediaButton", String.class, int.class, int.class,
                            Intent.class, int.class, android.os.ResultReceiver.class);
                    target.invoke(stub, a[0], 0, 0, i, 0, null);
                    return true;
                }
                if ("asBinder".equals(n)) return null;
                Class<?> r = m.getReturnType();
                return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : null;
            });
            Field bf = MediaController.class.getDeclaredField("mSessionBinder");
            bf.setAccessible(true);
            bf.set(controller, binder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
