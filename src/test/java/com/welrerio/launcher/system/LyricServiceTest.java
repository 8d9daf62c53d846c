package com.welrerio.launcher.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import albumart.MediaRepository;

import com.welrerio.launcher.lyric.MediaNotificationBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationListenerService;

import standin.StandInPlayer;

/** The notification listener through which the launcher reads another app's media session. */
@RunWith(RobolectricTestRunner.class)
public class LyricServiceTest {

    private static void waitForTitle(String title) throws InterruptedException {
        for (int i = 0; i < 100 && !title.equals(MediaRepository.instance.track.title); i++) Thread.sleep(50);
        assertEquals(title, MediaRepository.instance.track.title);
    }

    @Test public void connectedListenerFollowsThePlayerAndItsMediaNotifications() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MediaRepository.instance = new MediaRepository(ctx); // made at once, so a boot thread can't make it meanwhile
        LyricService.sessionActive = false;
        StandInPlayer player = new StandInPlayer(ctx, "com.music.app", "海边的风|林小舟|200000", "Night Drive|The Ferries|185000")
                .setState(PlaybackState.STATE_PLAYING, 5000);

        // the home screen starts it before the system has connected the listener: a rebind is asked
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        LyricService.start(ctx);
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());

        LyricService svc = Robolectric.setupService(LyricService.class);
        svc.onListenerConnected();
        assertTrue(LyricService.sessionActive);
        waitForTitle("海边的风");

        // with the poll loop stopped, only the player's media notification can bring the next song in
        MediaRepository.instance.started = false;
        Thread.sleep(1200);
        player.controller.getTransportControls().skipToNext();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = new Notification.Builder(ctx, "media")
                .setStyle(new Notification.MediaStyle().setMediaSession(player.session.getSessionToken())).build();
        svc.onNotificationPosted(new StatusBarNotification("com.music.app", "com.music.app", 1, null, Process.myUid(),
                Process.myPid(), n, Process.myUserHandle(), null, System.currentTimeMillis()));
        waitForTitle("Night Drive");

        svc.onListenerDisconnected();
        assertFalse(LyricService.sessionActive);
        assertEquals(rebinds + 2, ShadowNotificationListenerService.getRebindRequestCount());

        // the second listener of the manifest only reports its state
        Robolectric.setupService(MediaNotificationBridge.class).onListenerConnected();
        assertTrue(ShadowLog.getLogsForTag("XpMediaBridge").stream().anyMatch(l -> l.msg.contains("已连接")));
    }
}
