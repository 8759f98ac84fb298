/*
 * Tests the live stream service under Robolectric, which only records service starts. Each test
 * opens MainActivity against a TestSupport server whose live playlist has no segments, so playback
 * keeps buffering. Taps and actions are followed by deliverStartedServices and a main looper idle,
 * because the play or stop they trigger runs only then. Results are read back through the
 * application's flags, the service's last foreground notification, recorded broadcasts, Realm
 * rows, analytics log lines and, by reflection, the media session's internals.
 */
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
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.BrowseResult;

import com.android.volley.RequestQueue;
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
import com.quarotor.branded.model.VolleySingleton;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {

    /**
     * The last test serves "{}" here to produce a now-playing answer without widgets.
     */
    private static final String NOW_PLAYING = "/rest/carbon/api/nowplaying/playertype/wo/";

    private BrandedApplication app;
    private TestSupport host;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = BrandedApplication.getContext();
        // The TestSupport constructor also stores the baseUrl setting, so both it and the player's
        // HLS URL are in Realm before the activity is set up.
        host = new TestSupport();
        // A live playlist with no segment yet: the player keeps buffering.
        host.bodies.put("/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
        // The source=TS-brandedApp query is what the car-mode test expects to see extended with
        // -AndroidAuto.
        TestSupport.store(StreamingPlayer.class, player -> player.setHlsUrl(host.baseUrl + "/live.m3u8?source=TS-brandedApp"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Stopping the server also drops any context a test registered on it, such as the held
        // /app-homepage/ handler.
        host.stop();
    }

    /** Taps the top-bar button and lets the host run the service it starts. */
    private StreamService tapListenLive() throws Exception {
        activity.imageButton.performClick();
        // TestSupport keeps one controller per service class, so a second tap in the same test
        // returns the same StreamService instance.
        StreamService service = (StreamService) host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null", so comparisons fail instead of
        // throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private List<Intent> broadcasts(String action) {
        // Filtering works on its own ArrayList, and the list stays in send order, so the last
        // element is the newest broadcast.
        List<Intent> intents = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        intents.removeIf(intent -> !action.equals(intent.getAction()));
        return intents;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> intents = broadcasts(action);
        return intents.isEmpty() ? null : intents.get(intents.size() - 1);
    }

    private static Metadata frames(String artist, String title) {
        // TPE1 and TIT2 are the ID3 frames for artist and title, each carrying a single value.
        return new Metadata(new TextInformationFrame("TPE1", null, artist), new TextInformationFrame("TIT2", null, title));
    }

    @Test
    public void topBarButtonPlaysTheStreamShowsWhoIsOnAirAndStops() throws Exception {
        StreamService service = tapListenLive();

        // The playing flag and the wifi lock are set during the start command. The playlist
        // request and the on-air text come later, so they are polled.
        assertTrue(app.isPlaying());
        assertTrue(service.wifiLock.isHeld());
        TestSupport.idleUntil(() -> host.requests.contains("/live.m3u8")
                && text(shadowOf(service).getLastForegroundNotification()).equals("On Air: The Morning Show & Friends"));
        Notification playing = shadowOf(service).getLastForegroundNotification();
        // While playing, the first notification action and the top-bar button both show the pause
        // icon. After a stop the action shows play, as checked at the end.
        assertEquals(R.drawable.notification_pause, playing.actions[0].icon);
        assertEquals(R.drawable.notification_pause, shadowOf(activity.imageButton.getDrawable()).getCreatedFromResId());

        // Switching to another stream while one plays releases the first stream's wifi lock.
        // Its on-air answer is held until the user has stopped.
        CountDownLatch stopped = new CountDownLatch(1);
        // This more specific context wins over "/" for the homepage path. Its handler blocks on
        // the latch in the server thread, so this answer can arrive only after the user has
        // stopped.
        host.server.createContext("/app-homepage/", exchange -> {
            byte[] body = "{\"requiredSections\": {\"widget_onair\": {\"articles\": [{\"title\": \"Evening Show\"}]}}}".getBytes(StandardCharsets.UTF_8);
            try {
                stopped.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The first lock is kept in a local, so the check still reads it if the play action
        // replaces the field.
        WifiManager.WifiLock firstLock = service.wifiLock;
        app.setExternalStreamURL(host.baseUrl + "/live.m3u8?source=other");
        // A play action while a stream is playing switches to the external URL.
        app.startService(new Intent(app, StreamService.class).setAction(StreamService.ACTION_PLAYER_PLAY));
        host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(firstLock.isHeld());

        // A second tap while playing stops the stream, clears the player and releases the lock.
        tapListenLive();
        assertFalse(app.isPlaying());
        assertNull(app.getmPlayer());
        assertFalse(service.wifiLock.isHeld());
        stopped.countDown();
        // The late answer is still stored: polling ends once the OnAir row reads Evening Show.
        TestSupport.idleUntil(() -> "Evening Show".equals(Realm.getDefaultInstance().where(OnAir.class).findFirst().getName()));
        assertEquals(R.drawable.notification_play, shadowOf(service).getLastForegroundNotification().actions[0].icon);
    }

    @Test
    public void notificationActionUnpluggedHeadphonesAndTaskRemovalStopTheStream() throws Exception {
        StreamService service = tapListenLive();
        // The notification's action, through the receiver.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        host.deliverStartedServices();
        assertNull(app.getmPlayer());

        tapListenLive();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        host.deliverStartedServices();
        assertNull(app.getmPlayer());

        tapListenLive();
        // Called directly on the service, so the stop takes effect at once without delivering a
        // start.
        service.onTaskRemoved(null);
        assertNull(app.getmPlayer());
        assertFalse(app.isPlaying());
    }

    @Test
    public void carModeThePurchaseAndAnExternalUrlChooseTheStreamAndAPlayingPodcastStopsFirst() throws Exception {
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // In car mode the test expects -AndroidAuto appended to the source value, turning
        // TS-brandedApp into TS-brandedApp-AndroidAuto.
        realm.where(StreamingPlayer.class).findFirst().setHlsUrl(host.baseUrl + "/tsm-aac-hlsc3.m3u8?source=TS-brandedApp");
        realm.commitTransaction();
        tapListenLive();
        // streamURL is static, so it is read without the service instance.
        assertEquals(host.baseUrl + "/tsm-aac-hlsc3.m3u8?source=TS-brandedApp-AndroidAuto", StreamService.streamURL);

        // A podcast plays in the app's player; listen live stops it first and plays a second later.
        GenericPodcast podcast = TestSupport.store(GenericPodcast.class, p -> p.setPodcastURL(host.baseUrl + "/episode.mp3"));
        app.setSelectedPodcastURL(podcast.getPodcastURL());
        // The podcast service is started with the StreamService play action.
        app.startService(new Intent(app, PodcastService.class).setAction(StreamService.ACTION_PLAYER_PLAY));
        host.deliverStartedServices();
        assertTrue(app.isPodcastPlaying());
        // With ads hidden, the expected URL swaps tsm-aac-hlsc3 for tsm-adfreeaac-hlsc3.
        app.setAdsHidden(true);
        tapListenLive();
        // The tap stops the podcast at once and leaves no player. The live play starts only once a
        // further second of main-looper time has passed.
        assertFalse(app.isPodcastPlaying());
        assertNull(app.getmPlayer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(app.isPlaying());
        assertEquals(host.baseUrl + "/tsm-adfreeaac-hlsc3.m3u8?source=TS-brandedApp-AndroidAuto", StreamService.streamURL);
        // The first logged event records the podcast pause, its source and the podcast's URL.
        assertTrue(TestSupport.events().startsWith("audio_pause source=listen live player podcast_url=" + podcast.getPodcastURL()));

        app.setExternalStreamURL(host.baseUrl + "/external.m3u8");
        // The first tap stops the playing stream and the second plays again. The external URL is
        // used as given, without the -AndroidAuto suffix.
        tapListenLive();
        tapListenLive();
        assertEquals(host.baseUrl + "/external.m3u8", StreamService.streamURL);
    }

    @Test
    public void streamMetadataUpdatesTheLabelsAndTheArtBecomesTheNotificationIcon() throws Exception {
        StreamService service = tapListenLive();
        // The earlier count lets the later check count only broadcasts sent from here on.
        int before = broadcasts(StreamService.BROADCAST_PLAYER_META).size();
        service.onMetadata(frames("The Artist", "Song Title"));
        Intent meta = lastBroadcast(StreamService.BROADCAST_PLAYER_META);
        assertEquals("The Artist", meta.getStringExtra("artistName"));
        assertEquals("Song Title", meta.getStringExtra("trackName"));
        // No analytics event is logged for metadata while the activity is in the foreground.
        assertEquals("", TestSupport.events());

        // The art is fetched asynchronously, so the test polls until the notification's large icon
        // has the expected 36-pixel width.
        TestSupport.idleUntil(() -> shadowOf(service).getLastForegroundNotification().getLargeIcon().getBitmap().getWidth() == 36);
        assertEquals(host.baseUrl + "/art/360x360.png", lastBroadcast(StreamService.BROADCAST_PLAYER_ALBUM).getStringExtra("artworkURL"));
        assertEquals("The Artist - Song Title", text(shadowOf(service).getLastForegroundNotification()));

        // In the background, an ad break with its companion; a repeat of it is ignored.
        controller.pause().stop();
        byte[] brk = "{\"in_break\":true,\"companion_url\":\"http://ads/1\"}".getBytes(StandardCharsets.UTF_8);
        // An ID3 PRIV frame with owner "ad" carries the break's JSON. Its in_break flag turns the
        // track label into the commercial-break text and sets the companion URL.
        service.onMetadata(new Metadata(new TextInformationFrame("TIT2", null, "Song Title"), new PrivFrame("ad", brk)));
        // The same ad payload arriving again adds no broadcast, so the count grows by exactly two:
        // one at the first metadata and one at the break.
        service.onMetadata(new Metadata(new PrivFrame("ad", brk)));
        meta = lastBroadcast(StreamService.BROADCAST_PLAYER_META);
        assertEquals(StreamService.commercialBreakString, meta.getStringExtra("trackName"));
        assertEquals("http://ads/1", StreamService.companionAdURL);
        assertEquals(before + 2, broadcasts(StreamService.BROADCAST_PLAYER_META).size());
        assertEquals("background type=radio", TestSupport.events());

        // A song the now-playing answer does not list.
        service.onMetadata(frames("Nobody", "Unknown"));
        // A song missing from the now-playing answer produces an album broadcast flagged as
        // failed.
        TestSupport.idleUntil(() -> lastBroadcast(StreamService.BROADCAST_PLAYER_ALBUM).hasExtra("failed"));
    }

    /** The compat session's implementation: Robolectric's framework session and controller do not carry calls. */
    private static Object session(StreamService service) throws ReflectiveOperationException {
        // mImpl is a private field of MediaSessionCompat, read here by reflection.
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        return impl.get(service.mSession);
    }

    private static MediaMetadataCompat metadata(StreamService service) {
        try {
            Object session = session(service);
            Class<?> api21 = session.getClass();
            // mMetadata is declared on MediaSessionImplApi21, so the search climbs from the
            // runtime class up its superclasses.
            while (!api21.getSimpleName().equals("MediaSessionImplApi21")) {
                api21 = api21.getSuperclass();
            }
            Field metadata = api21.getDeclaredField("mMetadata");
            metadata.setAccessible(true);
            return (MediaMetadataCompat) metadata.get(session);
        } catch (ReflectiveOperationException e) {
            // Wrapping in an unchecked error lets this helper run inside idleUntil's
            // BooleanSupplier lambda.
            throw new AssertionError(e);
        }
    }

    private static MediaSessionCompat.Callback callback(StreamService service) throws ReflectiveOperationException {
        Object session = session(service);
        Method getCallback = session.getClass().getMethod("getCallback");
        getCallback.setAccessible(true);
        return (MediaSessionCompat.Callback) getCallback.invoke(session);
    }

    @Test
    public void mediaSessionPlaysAndStopsAndAndroidAutoBrowsesTheLiveStream() throws Exception {
        StreamService service = tapListenLive();
        MediaControllerCompat session = service.mSession.getController();
        // Polls until the session reports playing and its title holds the on-air show name.
        TestSupport.idleUntil(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && "The Morning Show & Friends".equals(metadata(service).getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        // The session metadata's artist field carries the app's name.
        assertEquals(app.getString(R.string.app_name), metadata(service).getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

        // The callback's stop records a service start. The looper is idled before
        // deliverStartedServices so the session state is STOPPED when checked.
        callback(service).onStop();
        shadowOf(Looper.getMainLooper()).idle();
        host.deliverStartedServices();
        assertNull(app.getmPlayer());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, session.getPlaybackState().getState());
        // Playing from the live media id needs idle, delivery and a second idle before the player
        // reports playing.
        callback(service).onPlayFromMediaId(AndroidAutoService.LIVE_STREAM_MEDIA_ID, null);
        shadowOf(Looper.getMainLooper()).idle();
        host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isPlaying());

        BrowseResult<List<MediaBrowserCompat.MediaItem>> children = new BrowseResult<>();
        // The package name is the one Android Auto's projection app connects with. Browsing its
        // root returns exactly one item, the playable live stream.
        service.onLoadChildren(service.onGetRoot("com.google.android.projection.gearhead", 1, null).getRootId(), children);
        assertEquals(1, children.sent.size());
        assertTrue(children.sent.get(0).isPlayable());
        assertEquals(AndroidAutoService.LIVE_STREAM_MEDIA_ID, children.sent.get(0).getMediaId());
    }

    @Test
    public void audioFocusDucksRaisesStopsAndRestartsTheStreamAndOnlyDucksInTheCar() throws Exception {
        tapListenLive();
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // The listener comes from the focus request made when playback started.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // Transient loss that may duck lowers the volume to 0.05, and gaining focus restores it to
        // 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.05f, app.getmPlayer().getVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, app.getmPlayer().getVolume(), 0);

        // A full loss stops playback but does not abandon focus, so the later gain through the
        // same listener restarts the stream.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.deliverStartedServices();
        assertNull(app.getmPlayer());
        assertNull(audio.getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isPlaying());

        // The user's stop gives the focus back; playing asks for it again.
        tapListenLive();
        // Only the user's stop abandons focus, and it does so with the same listener.
        assertEquals(focus, audio.getLastAbandonedAudioFocusListener());
        tapListenLive();

        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        // In car mode a full loss only ducks to 0.05 and records no service start.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(0.05f, app.getmPlayer().getVolume(), 0);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void formattedArtistIsUpperCasedAndFormattedTrackDecoded() {
        // Both static fields are set directly. The artist is decoded and upper-cased, so "Simon
        // &amp; Garfunkel" becomes "SIMON & GARFUNKEL", while the track is only decoded.
        StreamService.artistName = "Simon &amp; Garfunkel";
        StreamService.trackName = "Rock &amp; Roll";
        assertEquals("SIMON & GARFUNKEL", StreamService.getFormattedArtist());
        assertEquals("Rock & Roll", StreamService.getFormattedTrack());
    }

    @Test
    public void anEmptyOnAirListKeepsTheShowAndANowPlayingAnswerWithoutWidgetsFails() throws Exception {
        // Old Show is stored first, so an empty articles list can be shown to leave it in place.
        TestSupport.store(OnAir.class, onAir -> onAir.setName("Old Show"));
        host.bodies.put("/app-homepage/", "{\"requiredSections\": {\"widget_onair\": {\"articles\": []}}}");
        host.bodies.put(NOW_PLAYING, "{}");
        // A listener on the Volley queue, reached by reflection, collects finished request URLs so
        // the test can wait for the homepage answer.
        Field queue = VolleySingleton.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        List<String> answered = new ArrayList<>();
        ((RequestQueue) queue.get(VolleySingleton.getInstance(app))).addRequestFinishedListener(request -> answered.add(request.getUrl()));
        StreamService service = tapListenLive();
        service.onMetadata(frames("The Artist", "Song Title"));
        TestSupport.idleUntil(() -> answered.stream().anyMatch(url -> url.contains("/app-homepage/")) && lastBroadcast(StreamService.BROADCAST_PLAYER_ALBUM) != null);
        assertTrue(lastBroadcast(StreamService.BROADCAST_PLAYER_ALBUM).hasExtra("failed"));
        // The show on air is kept.
        assertEquals("Old Show", Realm.getDefaultInstance().where(OnAir.class).findFirst().getName());
        // No write transaction was left open.
        TestSupport.store(OnAir.class, onAir -> onAir.setName("Next Show"));
    }
}
