/*
 * Shows one podcast episode, looked up by the "url" argument, with play/pause and download
 * buttons, an embedded compact player and a banner ad that refreshes on a timer. The play button
 * reads and changes playback state held on the shared BrandedApplication object (selected URL,
 * playing flag) and sends play or stop actions to PodcastService. While the fragment is resumed, a
 * broadcast receiver turns player state changes into play or pause icons through onStateChanged.
 * onResume registers that receiver and starts the ad refresh timer, and onPause undoes both; the
 * Realm opened in onAttach is closed in onDestroy.
 */
package com.quarotor.branded;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.Player;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.model.CompletionHandler;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import java.util.Timer;
import java.util.TimerTask;

public class PodcastDetailsFragment extends BrandedFragment {

    /**
     * Null when there is no "url" argument or the lookup finds nothing; every action that uses it
     * checks for null first.
     */
    private GenericPodcast podcast;
    private ImageButton playButton;
    private ImageButton downloadButton;
    private ProgressBar downloadProgressBar;
    private TextView dateTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView segmentTextView;
    private TextView showTextView;
    private TextView brandTextView;
    private ImageView podcastImage;
    private Realm realm;
    private View parentView;
    /**
     * A new receiver is created and registered in each onResume and unregistered in onPause, so
     * broadcasts only arrive while the fragment is resumed.
     */
    private BroadcastReceiver playerStateReceiver;
    /**
     * Stays null unless a "navbarTitle" argument is given, in which case onResume passes null to
     * changeTitle.
     */
    private String navbarTitle = null;
    private FrameLayout compactPlayerContainerView;
    private FrameLayout adView;
    private PodcastAdViewFragment podcastAdViewFragment;
    /**
     * Non-null only between onResume and onPause. onPause sets it back to null after cancelling,
     * because a cancelled Timer cannot schedule again and onResume only builds a new one when this
     * is null.
     */
    private Timer bannerAdRefreshTimer;
    private TimerTask bannerAdRefreshTimerTask;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the data
     * comes from arguments instead.
     */
    public PodcastDetailsFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_podcast_details, container, false);

        playButton = parentView.findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback. If the app is playing and the selected URL is this episode's,
                // it stops; otherwise this episode is selected and play is sent. For example,
                // while episode A plays, tapping play on B's page fails the URL match, so B is
                // selected and started.
                if (podcast != null) {
                    if (BrandedApplication.getContext().isPodcastPlaying() &&
                            BrandedApplication.getContext().getSelectedPodcastURL().equals(podcast.getPodcastURL())) {
                        stopStreamService();
                        updatePlayButton(R.drawable.podcast_play_small);

                        if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                            Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("pause",
                                    BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());

                            Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE,
                                    "details view", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
                        }
                    } else {
                        // The shared selection is updated before the play intent is sent and
                        // before the analytics calls below read getSelectedPodcast.
                        BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                        startStreamService();
                        // The icon is switched right away; later player state broadcasts can still
                        // change it through onStateChanged.
                        updatePlayButton(R.drawable.podcast_pause_small);
                        if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                            Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("play",
                                    BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());

                            Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK,
                                    "details view", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
                        }
                    }
                }

                // Passing true shows the compact player even when nothing is playing yet, and this
                // also runs after a stop or when podcast is null.
                showCompactPlayerView(true);
            }
        });
        downloadButton = parentView.findViewById(R.id.downloadButton);
        downloadProgressBar = parentView.findViewById(R.id.downloadProgressBar);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });

        podcastImage = parentView.findViewById(R.id.podcastImage);
        dateTextView = parentView.findViewById(R.id.dateTextView);
        titleTextView = parentView.findViewById(R.id.titleTextView);
        descriptionTextView = parentView.findViewById(R.id.descriptionTextView);
        segmentTextView = parentView.findViewById(R.id.segmentTextView);
        showTextView = parentView.findViewById(R.id.showTextView);
        brandTextView = parentView.findViewById(R.id.brandTextView);

        PodcastPlayerCompactFragment podcastPlayerCompactFragment = new PodcastPlayerCompactFragment();
        compactPlayerContainerView = parentView.findViewById(R.id.compactPlayerView);
        // Compact player is added as a child fragment once; one kept from the back stack or
        // restored after recreation is reused.
        if (getChildFragmentManager().findFragmentByTag("tag") == null) {
            getChildFragmentManager().beginTransaction().add(R.id.compactPlayerView, podcastPlayerCompactFragment, "tag").commit();
        }

        adView = parentView.findViewById(R.id.adView);

        if (getArguments() != null) {
            if (getArguments().containsKey("url")) {
                // Episodes are looked up by their URL, the same key used for the selected podcast
                // and for downloads.
                podcast = PodcastService.getPodcast(getArguments().getString("url"));
                loadData();
                updateDownloadButton();
            }

            if (getArguments().containsKey("navbarTitle")) {
                navbarTitle = getArguments().getString("navbarTitle");
            }
        }


        // The first icon reflects the shared playback state: pause only when this episode is the
        // one playing.
        if (podcast != null && BrandedApplication.getContext().isPodcastPlaying() &&
                BrandedApplication.getContext().getSelectedPodcastURL().equals(podcast.getPodcastURL())) {
            updatePlayButton(R.drawable.podcast_pause_small);
        } else {
            updatePlayButton(R.drawable.podcast_play_small);
        }


        return parentView;
    }


    private void startStreamService() {
        Intent intent = new Intent(getActivity(), PodcastService.class);
        intent.setAction(StreamService.ACTION_PLAYER_PLAY);
        // ContextCompat.startForegroundService calls startForegroundService on API 26 and above,
        // where the service must then call startForeground, and plain startService below that.
        ContextCompat.startForegroundService(getActivity(), intent);

        // The intent is handled by the service later, so this reads the shared playing flag as it
        // was when the intent was sent.
        if (BrandedApplication.getContext().isPodcastPlaying()) {
            updatePlayButton(R.drawable.podcast_pause_small);
        }
    }

    private void stopStreamService() {
        // Stopping also goes through startForegroundService, which will create the service if it
        // is not already running.
        Intent intent = new Intent(getActivity(), PodcastService.class);
        intent.setAction(StreamService.ACTION_PLAYER_STOP);
        ContextCompat.startForegroundService(getActivity(), intent);
    }

    private void loadData() {
        if (podcast == null) {
            return;
        }

        // The station image stands in while loading, for an empty URL and on failure. RGB_565 uses
        // 2 bytes per pixel instead of 4, and EXACTLY scales the bitmap to the target view size.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.station_image)
                .showImageForEmptyUri(R.drawable.station_image)
                .showImageOnFail(R.drawable.station_image)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(podcast.getImageURL(), podcastImage, options);

        // The formatted date is shown in upper case.
        dateTextView.setText(PodcastService.getPodcastFormattedDate(podcast.getDate()).toUpperCase());
        titleTextView.setText(podcast.getTitle());
        descriptionTextView.setText(podcast.getSummary());
        segmentTextView.setText(podcast.getSegment());
        showTextView.setText(podcast.getShow());
        brandTextView.setText(getString(R.string.app_name));
    }

    /**
     * Each call builds a new ad fragment and replaces whatever is in the ad container; onResume
     * calls it every time. commitAllowingStateLoss lets the commit go through even after the state
     * is saved, in which case the change may be lost on recreation.
     */
    private void setupAdView() {
        if (!isAdded() || adView == null) {
            return;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        this.podcastAdViewFragment = new PodcastAdViewFragment();
        transaction.replace(R.id.adView, this.podcastAdViewFragment);
        transaction.commitAllowingStateLoss();
    }

    private void refreshAdView() {
        // Does nothing before setupAdView has created an ad fragment.
        if (this.podcastAdViewFragment != null) {
            this.podcastAdViewFragment.refreshAd();
        }
    }

    private void updateDownloadButton() {
        // The isAdded check matters because download callbacks can arrive after the fragment is
        // detached.
        if (podcast == null || !isAdded()) {
            return;
        }

        // Both branches show the button again and hide the spinner; only the icon differs, a plain
        // downloaded icon or the download icon tinted in link_color.
        if (PodcastService.isPodcastDownloaded(podcast.getPodcastURL())) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadProgressBar.setVisibility(View.GONE);

            downloadButton.setImageDrawable(ContextCompat.getDrawable(BrandedApplication.getContext(), R.drawable.podcast_downloaded));
        } else {
            downloadButton.setVisibility(View.VISIBLE);
            downloadProgressBar.setVisibility(View.GONE);


            // Below Lollipop the drawable is tinted through DrawableCompat. Drawables and colours
            // are read through ContextCompat, as Context.getDrawable/getColor are API 21/23 methods.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Drawable downloadDrawable = ContextCompat.getDrawable(BrandedApplication.getContext(), R.drawable.podcast_download);
                // SRC_IN keeps the drawable's shape and alpha and fills it with link_color.
                downloadDrawable.setColorFilter(ContextCompat.getColor(BrandedApplication.getContext(), R.color.link_color), PorterDuff.Mode.SRC_IN);
                downloadButton.setImageDrawable(downloadDrawable);
            } else {
                Drawable downloadDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(BrandedApplication.getContext(), R.drawable.podcast_download));
                DrawableCompat.setTint(downloadDrawable, ContextCompat.getColor(BrandedApplication.getContext(), R.color.link_color));
                downloadButton.setImageDrawable(DrawableCompat.unwrap(downloadDrawable));
            }
        }
    }

    /**
     * Tints any play or pause drawable in link_color, with the same per-API-level split as the
     * download icon.
     */
    private void updatePlayButton(int drawableResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable playDrawable = ContextCompat.getDrawable(BrandedApplication.getContext(), drawableResId);
            playDrawable.setColorFilter(ContextCompat.getColor(BrandedApplication.getContext(), R.color.link_color), PorterDuff.Mode.SRC_IN);
            playButton.setImageDrawable(playDrawable);
        } else {
            Drawable playDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(BrandedApplication.getContext(), drawableResId));
            DrawableCompat.setTint(playDrawable, ContextCompat.getColor(BrandedApplication.getContext(), R.color.link_color));
            playButton.setImageDrawable(DrawableCompat.unwrap(playDrawable));
        }
    }

    /**
     * The button is hidden and the spinner shown until PodcastService reports back. Success and
     * failure both call updateDownloadButton, which picks the icon from isPodcastDownloaded, so a
     * failed download shows the download icon again.
     */
    private void download() {
        if (podcast != null) {
            // Show spinner while downloading
            downloadButton.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.VISIBLE);

            PodcastService.downloadPodcast(podcast.getPodcastURL(), new CompletionHandler() {
                @Override
                public void onSuccess() {
                    updateDownloadButton();
                }

                @Override
                public void onFailure() {
                    updateDownloadButton();
                }
            });
        }
    }


    /**
     * Nothing is written to outState; on recreation the fragment reads the url and title again
     * from its arguments, which the framework keeps.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Only broadcasts about the selected podcast count, and only when that is this episode. READY
     * shows pause only when the player will play when ready, so a paused but ready player shows
     * play. ENDED and IDLE show play, BUFFERING shows pause, and any other state leaves the icon
     * unchanged.
     */
    private void onStateChanged(int state) {
        if (podcast != null && BrandedApplication.getContext().getSelectedPodcastURL() != null && BrandedApplication.getContext().getSelectedPodcastURL().equals(podcast.getPodcastURL())) {
            if (state == Player.STATE_ENDED) {
                // If content is complete, update buttons to allow content to be played again
                updatePlayButton(R.drawable.podcast_play_small);
            } else if (state == Player.STATE_BUFFERING) {
                updatePlayButton(R.drawable.podcast_pause_small);
            } else if (state == Player.STATE_READY) {
                if (BrandedApplication.getContext().getmPlayer() != null && BrandedApplication.getContext().getmPlayer().getPlayWhenReady()) {
                    updatePlayButton(R.drawable.podcast_pause_small);
                } else {
                    updatePlayButton(R.drawable.podcast_play_small);
                }
            } else if (state == Player.STATE_IDLE) {
                updatePlayButton(R.drawable.podcast_play_small);
            }
        }
    }

    /**
     * The fade-in only runs while the container's alpha is exactly 0. Setting alpha to 1 first
     * makes later calls skip it. The animation goes from 0.2 to 1 over 600 ms, and fillAfter keeps
     * the last frame.
     */
    private void showCompactPlayerView(boolean forcePlayerToShow) {
        if (BrandedApplication.getContext().isPodcastPlaying() || forcePlayerToShow) {
            if (compactPlayerContainerView.getAlpha() == 0) {
                compactPlayerContainerView.setVisibility(View.VISIBLE);
                AlphaAnimation animation = new AlphaAnimation(0.2f, 1.0f);
                animation.setDuration(600);
                animation.setFillAfter(true);

                compactPlayerContainerView.setAlpha(1);
                compactPlayerContainerView.startAnimation(animation);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (navbarTitle != null) {
            ((MainActivity)getActivity()).changeTitle(navbarTitle);
        } else {
            ((MainActivity)getActivity()).changeTitle(null);
        }

        ((MainActivity)getActivity()).imageButton.setAlpha(0.0f);

        setupAdView();

        // The same value is used as both the first delay and the period, in milliseconds. With
        // 30000 the ad first refreshes after 30 seconds and then every 30 seconds until onPause
        // cancels the timer.
        if (bannerAdRefreshTimer == null) {
            bannerAdRefreshTimer = new Timer();
            bannerAdRefreshTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so the refresh is moved to the UI
                    // thread before it touches the ad fragment.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshAdView();
                        }
                    });
                }
            };
            bannerAdRefreshTimer.schedule(bannerAdRefreshTimerTask, BrandedApplication.getContext().getAdRefreshFrequencyListenLive(), BrandedApplication.getContext().getAdRefreshFrequencyListenLive());
        }

        playerStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without a "state" extra are ignored, so the -1 default is never passed
                // on.
                if (intent.hasExtra("state")) {
                    int state = intent.getIntExtra("state", -1);
                    onStateChanged(state);
                }
            }
        };
        getActivity().registerReceiver(playerStateReceiver, new IntentFilter(StreamService.BROADCAST_PLAYER_STATE));

        // False here: the compact player only appears on resume when something is playing.
        showCompactPlayerView(false);

        // Track on firebase
        if (podcast != null) {
            Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("show details", podcast,null, getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity)getActivity()).imageButton.setAlpha(1.0f);

        // Removes the receiver registered in onResume, so the activity holds no receiver while
        // this fragment is paused.
        if (playerStateReceiver != null) {
            getActivity().unregisterReceiver(playerStateReceiver);
        }

        // Track on firebase
        if (podcast != null) {
            Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("hide details", podcast,null, getActivity());
        }

        if (bannerAdRefreshTimer != null) {
            bannerAdRefreshTimer.cancel();
            bannerAdRefreshTimer = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the inflated layout once the view is destroyed.
        parentView = null;
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realm instance opened in onAttach; each getDefaultInstance call needs a
        // matching close.
        realm.close();
    }
}
