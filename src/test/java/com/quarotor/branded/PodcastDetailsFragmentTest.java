/*
 * Drives MainActivity under Robolectric as if it were opened for an episode, so it shows
 * PodcastDetailsFragment. The tests check what the details screen shows, playing and stopping
 * through PodcastService, the compact player, downloading, the banner refresh period and the
 * logged analytics events. Each test stores an episode in Realm whose URLs point at a TestSupport
 * host that records the paths requested and serves the bodies it is given. Services started by
 * clicks run only when host.deliverStartedServices is called, and background work is awaited with
 * TestSupport.idleUntil.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastDetailsFragmentTest {

    private BrandedApplication app;
    private TestSupport host;
    private GenericPodcast podcast;

    @Before
    public void setUp() throws Exception {
        // Set by BrandedApplication.onCreate when Robolectric creates the application.
        app = BrandedApplication.getContext();
        host = new TestSupport();
        // bodies maps a request path to the body the host serves; only the episode audio is given
        // one here.
        host.bodies.put("/episode.mp3", "episode audio");
        // All the episode's URLs point at the host, so image and audio requests show up in
        // host.requests.
        podcast = TestSupport.store(GenericPodcast.class, p -> {
            p.setPodcastURL(host.baseUrl + "/episode.mp3");
            p.setImageURL(host.baseUrl + "/art/360x360.png");
            p.setDate(new GregorianCalendar(2026, Calendar.MARCH, 5).getTime());
            p.setTitle("Episode 12");
            p.setSummary("What happened this week");
            p.setSegment("Interview");
            p.setShow("The Morning Show");
        });
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static ActivityController<MainActivity> open(String url) {
        // setup() takes the activity through create, start and resume. The url extra makes
        // MainActivity add the details fragment, and navbarTitle is passed on in its arguments.
        Intent intent = new Intent(BrandedApplication.getContext(), MainActivity.class).putExtra("url", url).putExtra("navbarTitle", "Podcasts");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(MainActivity activity, int id) {
        // The resource id the button's drawable was created from, used to compare icons.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailsShowTheStoredEpisodeUnderTheNavbarTitle() throws Exception {
        ActivityController<MainActivity> controller = open(podcast.getPodcastURL());
        MainActivity activity = controller.get();
        // The navbarTitle extra replaces the app name in the top bar.
        assertEquals("Podcasts", text(activity, R.id.navbarTitleTextView));
        // The formatted date is expected in upper case.
        assertEquals("MARCH 5, 2026", text(activity, R.id.dateTextView));
        assertEquals("Episode 12", text(activity, R.id.titleTextView));
        assertEquals("What happened this week", text(activity, R.id.descriptionTextView));
        assertEquals("Interview", text(activity, R.id.segmentTextView));
        assertEquals("The Morning Show", text(activity, R.id.showTextView));
        assertEquals(app.getString(R.string.app_name), text(activity, R.id.brandTextView));
        // The artwork is fetched from the host in the background.
        TestSupport.idleUntil(() -> host.requests.contains("/art/360x360.png"));
        // The listen-live button is hidden while the details are resumed and shown again after
        // pause.
        assertEquals(0f, activity.imageButton.getAlpha(), 0);
        controller.pause();
        assertEquals(1f, activity.imageButton.getAlpha(), 0);

        // Recreated after a rotation, the screen keeps one compact player.
        activity = controller.recreate().get();
        // After recreation savedInstanceState is not null, so MainActivity does not add a second
        // details fragment and only one compact player is present.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.compactPlayerView)).getChildCount());
    }

    @Test
    public void anUnknownEpisodeLeavesTheScreenEmptyAndItsButtonsInert() {
        // No stored episode has this URL, and no navbarTitle is passed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("url", host.baseUrl + "/unknown.mp3")).setup().get();
        // So the bar keeps the app name that onCreate set with changeTitle(null).
        assertEquals(app.getString(R.string.app_name), text(activity, R.id.navbarTitleTextView));
        assertEquals("", text(activity, R.id.titleTextView));
        activity.findViewById(R.id.playButton).performClick();
        activity.findViewById(R.id.downloadButton).performClick();
        // Neither button started a service, and the spinner never appeared.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(View.GONE, activity.findViewById(R.id.downloadProgressBar).getVisibility());
    }

    @Test
    public void playButtonPlaysAndStopsTheEpisodeAndItsIconFollowsThePlayer() throws Exception {
        MainActivity activity = open(podcast.getPodcastURL()).get();
        assertEquals(R.drawable.podcast_play_small, icon(activity, R.id.playButton));
        activity.findViewById(R.id.playButton).performClick();
        // Runs the PodcastService started by the click and returns it.
        PodcastService service = (PodcastService) host.deliverStartedServices();
        assertTrue(app.isPodcastPlaying());
        // The episode is not downloaded, so the player streams the episode URL itself.
        assertEquals(podcast.getPodcastURL(), app.getmPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        // The notification title comes from the episode title set in PodcastService.play.
        assertEquals("Episode 12", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        assertEquals(R.drawable.podcast_pause_small, icon(activity, R.id.playButton));
        assertEquals(1f, activity.findViewById(R.id.compactPlayerView).getAlpha(), 0);
        TestSupport.idleUntil(() -> host.requests.contains("/episode.mp3"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Once the player has requested the audio, the last state it broadcast is buffering.
        assertEquals(Player.STATE_BUFFERING, broadcasts.get(broadcasts.size() - 1).getIntExtra("state", 0));

        // These broadcasts do not pass through PodcastService, so isPodcastPlaying stays true and
        // the details button follows the state extra alone.
        app.sendBroadcast(new Intent(StreamService.BROADCAST_PLAYER_STATE).putExtra("state", Player.STATE_ENDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.podcast_play_small, icon(activity, R.id.playButton));
        app.sendBroadcast(new Intent(StreamService.BROADCAST_PLAYER_STATE).putExtra("state", Player.STATE_BUFFERING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.podcast_pause_small, icon(activity, R.id.playButton));
        // The compact player reads the flag, which is still true, so it shows pause.
        assertEquals("Episode 12", text(activity, R.id.compactTitleTextView));
        assertEquals(R.drawable.podcast_pause_small, icon(activity, R.id.compactPlayButton));

        // A second click stops playback: PodcastService releases the player it created, which is
        // still the shared one, and clears the flag.
        activity.findViewById(R.id.playButton).performClick();
        host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isPodcastPlaying());
        assertNull(app.getmPlayer());
        assertEquals(R.drawable.podcast_play_small, icon(activity, R.id.playButton));
        // The compact player's button plays it again.
        activity.findViewById(R.id.compactPlayButton).performClick();
        // With the flag clear, the compact button sent ACTION_PLAYER_PLAY.
        host.deliverStartedServices();
        assertTrue(app.isPodcastPlaying());
    }

    @Test
    public void downloadShowsTheSpinnerThenTheDownloadedIconAndTheEpisodePlaysFromTheFile() throws Exception {
        MainActivity activity = open(podcast.getPodcastURL()).get();
        activity.findViewById(R.id.downloadButton).performClick();
        // While downloading, the spinner replaces the download button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloadProgressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.downloadButton).getVisibility());
        // The button comes back once the completion handler runs on the main thread.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.downloadButton).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.downloadProgressBar).getVisibility());
        assertTrue(PodcastService.isPodcastDownloaded(podcast.getPodcastURL()));
        assertEquals(R.drawable.podcast_downloaded, icon(activity, R.id.downloadButton));

        activity.findViewById(R.id.playButton).performClick();
        host.deliverStartedServices();
        // The downloaded file exists, so play uses a file URI instead of the host URL.
        assertEquals("file", app.getmPlayer().getCurrentMediaItem().localConfiguration.uri.getScheme());
    }

    @Test
    public void aFailedDownloadShowsTheDownloadIconAgain() throws Exception {
        // Stored with only a URL, on a path the host has no body for.
        GenericPodcast missing = TestSupport.store(GenericPodcast.class, p -> p.setPodcastURL(host.baseUrl + "/missing.mp3"));
        MainActivity activity = open(missing.getPodcastURL()).get();
        activity.findViewById(R.id.downloadButton).performClick();
        // Waits for the failure handler to bring the button back.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.downloadButton).getVisibility() == View.VISIBLE);
        // download() deleted its partial file and wrote nothing under the final name.
        assertFalse(PodcastService.isPodcastDownloaded(missing.getPodcastURL()));
        assertEquals(R.drawable.podcast_download, icon(activity, R.id.downloadButton));
    }

    @Test
    public void bannerIsRefreshedEveryPeriodOnlyWhileTheScreenIsResumed() throws Exception {
        TestSupport.store(Setting.class, setting -> {
            setting.setSettingName("adRefreshFrequencyListenLive");
            // getAdRefreshFrequencyListenLive parses this to 50, a refresh every 50 ms.
            setting.setSettingValue("50");
        });
        ActivityController<MainActivity> controller = open(podcast.getPodcastURL());
        shadowOf(Looper.getMainLooper()).idle();
        TextView banner = (TextView) ((ViewGroup) controller.get().findViewById(R.id.adView)).getChildAt(0);
        // The third load means two refreshes after the first, 50 ms apart.
        TestSupport.idleUntil(() -> banner.getText().toString().equals("Ad banner (load 3)"));
        // After pause no more refreshes may run.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = banner.getText().toString();
        // 200 ms covers four periods of 50 ms, so a running timer would have changed the text.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, banner.getText().toString());
    }

    @Test
    public void screenAndButtonEventsAreLoggedWithTheEpisode() throws Exception {
        ActivityController<MainActivity> controller = open(podcast.getPodcastURL());
        controller.get().findViewById(R.id.playButton).performClick();
        host.deliverStartedServices();
        // The flag is now set, so this click counts as pause; its service start is never
        // delivered.
        controller.get().findViewById(R.id.playButton).performClick();
        // Pausing the screen logs hide details.
        controller.pause();
        // The parameters each podcast event carries for this episode.
        String episode = " podcast_url=" + podcast.getPodcastURL() + " show=The Morning Show title=Episode 12 segment=Interview";
        // The expected order is show details on open, play then audio_playback, pause then
        // audio_pause, and hide details on pause; the player events carry the details view source.
        assertEquals(String.join("\n", "podcast action=show details" + episode, "podcast action=play" + episode,
                "audio_playback source=details view" + episode, "podcast action=pause" + episode,
                "audio_pause source=details view" + episode, "podcast action=hide details" + episode), TestSupport.events());
    }
}
