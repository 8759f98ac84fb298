package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.StreamingPlayer;

import io.realm.Realm;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {

    private static final String NOW_PLAYING = "/rest/carbon/api/nowplaying/playertype/wo/";

    private BrandedApplication app;
    private TestSupport host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = BrandedApplication.getContext();
        host = new TestSupport();
        host.bodies.put("/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nsegment.aac\n");
        TestSupport.store(StreamingPlayer.class, player -> player.setHlsUrl(host.baseUrl + "/live.m3u8?source=TS-brandedApp"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Taps the top-bar button and lets the host run the service it starts. */
    private StreamService tapListenLive() throws Exception {
        activity.imageButton.performClick();
        StreamService service = (StreamService) host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private Intent lastBroadcast(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        return null;
    }

    private static Metadata frames(String artist, String title) {
        return new Metadata(new TextInformationFrame("TPE1", null, artist), new TextInformationFrame("TIT2", null, title));
    }

    @Test
    public void topBarButtonPlaysTheStreamShowsWhoIsOnAirAndStops() throws Exception {
        StreamService service = tapListenLive();

        assertTrue(app.isPlaying());
        assertTrue(service.wifiLock.isHeld());
        TestSupport.idleUntil(() -> host.requests.contains("/live.m3u8")
                && text(shadowOf(service).getLastForegroundNotification()).equals("On Air: The Morning Show & Friends"));
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.notification_pause, playing.actions[0].icon);
        assertEquals(R.drawable.notification_pause, shadowOf(activity.imageButton.getDrawable()).getCreatedFromResId());

        tapListenLive();
        assertFalse(app.isPlaying());
        assertNull(app.getmPlayer());
        assertFalse(service.wifiLock.isHeld());
        assertEquals(R.drawable.notification_play, shadowOf(service).getLastForegroundNotification().actions[0].icon);
    }

    @Test
    public void notificationActionUnpluggedHeadphonesAndTaskRemovalStopTheStream() throws Exception {
        StreamService service = tapListenLive();
        // The notification's action, through the receiver.
        Intent action = shadowOf(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        new com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver().onReceive(app, action);
        host.deliverStartedServices();
        assertNull(app.getmPlayer());

        tapListenLive();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        host.deliverStartedServices();
        assertNull(app.getmPlayer());

        tapListenLive();
        service.onTaskRemoved(null);
        assertNull(app.getmPlayer());
        assertFalse(app.isPlaying());
    }
}
