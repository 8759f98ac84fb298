/*
 * Holds the app-wide playback state and starts the app's libraries. onCreate stores the instance
 * in a static field, initialises the image loader and Realm, and registers itself for activity
 * lifecycle callbacks. On Android O and later it also creates the low-importance channel that
 * player notifications post to. Screens, services and receivers reach the one ExoPlayer, the
 * current player type, the podcast-playing flag and the selected podcast URL through getContext(),
 * so they all read and write the same fields. Started activities are counted through the lifecycle
 * callbacks to tell whether the app is in the background.
 */
package com.quarotor.branded;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.exoplayer2.ExoPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;

public class BrandedApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public enum PlayerType {
        LISTENLIVE,
        PODCAST
    }

    /**
     * Fallback refresh period in milliseconds; 60000 ms is one minute.
     */
    private static final long DEFAULT_AD_REFRESH_FREQUENCY = 60000;

    /**
     * Null until onCreate runs, so every getContext() caller depends on the application having
     * been created first.
     */
    private static BrandedApplication context;
    /**
     * Decides which service NotificationPlayerBroadcastReceiver sends notification actions to;
     * PodcastService.play switches it to PODCAST.
     */
    private PlayerType currentPlayer = PlayerType.LISTENLIVE;
    // The one player of the app, shared by the live stream and the podcasts.
    private ExoPlayer mPlayer;
    /**
     * PodcastService sets this on play and clears it on stop or when playback ends; unlike
     * isPlaying, it tells a podcast apart from the live stream.
     */
    private boolean podcastPlaying = false;
    // Set only by a purchase of the ad-free subscription, which is not configured in this build.
    private boolean adsHidden = false;
    private String externalStreamURL;
    private String selectedPodcastURL;
    /**
     * Incremented on each onActivityStarted and decremented on each onActivityStopped, so it
     * returns to zero once every started activity has stopped.
     */
    private int startedActivities = 0;

    public static BrandedApplication getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Realm must be initialised before getSelectedPodcast or the setting lookups open the
        // default instance.
        Realm.init(this);
        registerActivityLifecycleCallbacks(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // PodcastService passes this same channel id to its notification builder; low
            // importance keeps the ongoing player notification from making a sound.
            NotificationChannel channel = new NotificationChannel(getString(R.string.stream_notification_channel_id),
                    getString(R.string.stream_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public ExoPlayer getmPlayer() {
        return mPlayer;
    }

    public void setmPlayer(ExoPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    /** The app's player exists and is set to play, whether it plays the live stream or a podcast. */
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlayWhenReady();
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public boolean isAdsHidden() {
        return adsHidden;
    }

    public void setAdsHidden(boolean adsHidden) {
        this.adsHidden = adsHidden;
    }

    public String getExternalStreamURL() {
        return externalStreamURL;
    }

    public void setExternalStreamURL(String externalStreamURL) {
        this.externalStreamURL = externalStreamURL;
    }

    public String getSelectedPodcastURL() {
        return selectedPodcastURL;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    public GenericPodcast getSelectedPodcast() {
        // Looked up in Realm on each call, so this is null when no URL is selected or no stored
        // episode has that URL.
        return selectedPodcastURL != null ? PodcastService.getPodcast(selectedPodcastURL) : null;
    }

    /** No activity of the app is started. */
    public boolean isInBackground() {
        return startedActivities == 0;
    }

    /**
     * Milliseconds between banner refreshes: the stored "adRefreshFrequencyListenLive" setting,
     * else one minute.
     */
    public long getAdRefreshFrequencyListenLive() {
        // The setting is parsed as a whole number of milliseconds: a stored "50" gives 50, and
        // with none stored String.valueOf(60000) is parsed back to 60000.
        return Long.parseLong(Utility.getSettingValue("adRefreshFrequencyListenLive", String.valueOf(DEFAULT_AD_REFRESH_FREQUENCY)));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
