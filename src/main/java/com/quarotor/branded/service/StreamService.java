/*
 * Runs the live HLS radio stream as a foreground service. onStartCommand routes play and stop
 * actions; play() picks a URL from the stored StreamingPlayer row or an external override and
 * builds a fresh ExoPlayer, which is kept on the application object, while stop() and
 * releasePlayer() tear it down. While the stream plays, ID3 metadata updates the static
 * artistName, trackName and companionAdURL, which feed UI broadcasts, the media notification and
 * the media session metadata. Album art comes back from a now-playing request as a
 * BROADCAST_PLAYER_ALBUM broadcast to the receiver set up in onCreate, and the on-air show is
 * fetched into Realm and read whenever the notification is built.
 */
package com.quarotor.branded.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.text.Html;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the player listener and the audio focus listener for its own ExoPlayer;
 * createPlayer registers both roles, through addListener and requestAudioFocus.
 */
public class StreamService extends AndroidAutoService implements Player.Listener,
        AudioManager.OnAudioFocusChangeListener{

    /**
     * One fixed ID is used by every startForeground call here and by the cancel in onTaskRemoved,
     * so the playing and stopped notifications replace each other instead of stacking.
     */
    public static final int NOTIFICATION_ID = 999999;
    /**
     * Start-intent actions handled in onStartCommand; other classes and the audio focus and
     * noisy-audio handlers here send them with startForegroundService.
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.laramielive.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.laramielive.ACTION_PLAYER_STOP";
    /**
     * Carries "trackName" and "artistName" extras for the UI labels; it is sent on each new play
     * and on each metadata change.
     */
    public static final String BROADCAST_PLAYER_META = "com.quarotor.laramielive.BROADCAST_PLAYER_META";
    /**
     * Used as actions on the notification button intent sent to
     * NotificationPlayerBroadcastReceiver: the playing notification carries STOP and the stopped
     * one carries PLAY.
     */
    public static final String BROADCAST_PLAYER_STOP = "com.quarotor.laramielive.BROADCAST_PLAYER_STOP";
    public static final String BROADCAST_PLAYER_PLAY = "com.quarotor.laramielive.BROADCAST_PLAYER_PLAY";
    /**
     * Carries the raw ExoPlayer state int under the "state" extra, sent on every playback state
     * change.
     */
    public static final String BROADCAST_PLAYER_STATE = "com.quarotor.laramielive.BROADCAST_PLAYER_STATE";
    /**
     * Carries either an "artworkURL" or a "failed" extra from downloadAlbumArtURL to
     * playerAlbumReceiver.
     */
    public static final String BROADCAST_PLAYER_ALBUM = "com.quarotor.laramielive.BROADCAST_PLAYER_ALBUM";
    public static final String BROADCAST_PLAYER_PROGRESS = "com.quarotor.laramielive.BROADCAST_PLAYER_PROGRESS";

    /**
     * Becomes the track name while the stream reports an ad break, unless breakLabel picks an
     * ad-free label.
     */
    public static final String commercialBreakString = "Commercial Break";
    public static final String adFreeBreakString = "Ad-free content";

    private BroadcastReceiver playerAlbumReceiver;

    /**
     * ID3 text frame ids matched in onMetadata: TIT2 supplies the title and TPE1 the artist.
     */
    private static final String SONG_TITLE_META_KEY = "TIT2";
    private static final String ARTIST_META_KEY = "TPE1";
    /**
     * Appended to the base URL together with a "?<current millis>" query in downloadAlbumArtURL.
     */
    public static final String nowPlayingEndpoint = "/rest/carbon/api/nowplaying/playertype/wo/";
    /**
     * play() swaps these fragments in the stored HLS URL with plain string replace, so they only
     * take effect if the stored URL contains these exact texts. For example,
     * "...aac-hlsc3.m3u8?source=TS-brandedApp" becomes
     * "...adfreeaac-hlsc3.m3u8?source=TS-brandedApp-AndroidAuto" when the app is in car mode with
     * ads hidden.
     */
    protected static final String streamSource = "source=TS-brandedApp";
    protected static final String androidAutoStreamSource = "source=TS-brandedApp-AndroidAuto";
    protected static final String streamFormat = "aac-hlsc3";
    protected static final String adFreeStreamFormat = "adfreeaac-hlsc3";
    /**
     * These are static so getFormattedArtist, getFormattedTrack and other classes can read the
     * current metadata. An empty string means unknown; play() and stop() clear them.
     */
    public static String artistName = "";
    public static String trackName = "";
    public static String companionAdURL = "";
    /**
     * Set when focus is lost while the live stream plays. It keeps stop() from abandoning focus
     * and lets AUDIOFOCUS_GAIN restart the stream; play() clears it.
     */
    private boolean audioInterrupted = false;
    /**
     * Null means no cover is known, and the notification then falls back to the logo; it is reset
     * on every new play and on every new track.
     */
    private Bitmap albumBitmap = null;
    /**
     * The URL the current player was built from. play() compares against it to skip rebuilding
     * while the same stream is already playing, and createPlayer reads it, so it must be set
     * before createPlayer runs.
     */
    public static String streamURL;
    protected WifiManager.WifiLock wifiLock;
    /**
     * The noisy-audio receiver is registered in play() and unregistered in stop(), so unplugged
     * headphones stop the stream only while it runs.
     */
    protected IntentFilter headphonesUnpluggedIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    protected NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
    private DisplayImageOptions options;
    private static String LOG_TAG = "StreamService";

    public static final String xmasStreamURL = "https://live.amperwave.net/manifest/townsquare-tsmchristmasaac-hlsc3.m3u8?" + streamSource;

    @Override
    public void onCreate() {
        super.onCreate();
        // Image loading options
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                        .cacheOnDisk(true).build();

        // Art lookups report back through this broadcast; a loaded image is kept as albumBitmap
        // and the notification is rebuilt with it while the stream plays.
        playerAlbumReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The "failed" check comes first, so a failed lookup leaves albumBitmap as it is,
                // which is null after a track change, and the notification keeps the logo.
                if (intent.hasExtra("failed")) {
                    // do nothing
                }else if( intent.hasExtra("artworkURL")){
                    String url = intent.getStringExtra("artworkURL");

                    // The image loads asynchronously, so isPlaying is checked again on completion;
                    // otherwise a late image could re-post the foreground playing notification
                    // after the stream has stopped.
                    ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            albumBitmap = loadedImage;
                            if (BrandedApplication.getContext().isPlaying()) {
                                sendNotification(true);
                            }
                        }
                    });
                }
            }

        };
        // Stays registered for the whole service lifetime and is unregistered in onDestroy.
        registerReceiver(playerAlbumReceiver, new IntentFilter(BROADCAST_PLAYER_ALBUM));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the two player actions are acted on; any other action falls through with no effect.
        // START_NOT_STICKY stops the system from recreating the service after a kill.
        String action = intent.getAction();
        if( action.equals(StreamService.ACTION_PLAYER_PLAY)) {
            play();
        } else if( action.equals(StreamService.ACTION_PLAYER_STOP) ){
            stop();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // stop() ends in releasePlayer, which posts a stopped notification and detaches it with
        // stopForeground(false). The explicit cancel then removes that leftover notification when
        // the task is swiped away.
        stop();
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Releasing first guarantees that only one ExoPlayer sits on the application object;
     * releasePlayer also posts the stopped notification before createPlayer starts the new player.
     */
    protected void setupMediaPlayer() {
        releasePlayer();

        createPlayer();
    }

    /**
     * The lock only covers scheduling: the body that picks the URL and builds the player runs
     * later in the posted Runnable, outside this synchronized method.
     */
    protected synchronized void play() {
        // Start fresh from the Play button.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);

        // The delay stays 0 unless a podcast is playing; then it becomes 1000 ms, so
        // PodcastService can handle its stop intent before the live player starts.
        int delayInterval = 0;
        if (BrandedApplication.getContext().isPlaying() && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent podcastStopIntent = new Intent(this, PodcastService.class);
            podcastStopIntent.setAction(ACTION_PLAYER_STOP);
            ContextCompat.startForegroundService(this, podcastStopIntent);
            // Delay play for podcast to pause / stop first.
            delayInterval = 1000;
            // Clearing the external URL means the delayed run below uses the stored player URL
            // rather than an override left from before.
            BrandedApplication.getContext().setExternalStreamURL(null);
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Analytics.getInstance(this).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "listen live player", BrandedApplication.getContext().getSelectedPodcast(), this);
            }
        }

        // This is set before the delayed run so the isPlaying && !isPodcastPlaying checks in
        // onAudioFocusChange treat the audio as the live stream.
        BrandedApplication.getContext().setPodcastPlaying(false);

        // new Handler() binds to the looper of the calling thread, which is the main thread when
        // called from onStartCommand, so the Runnable runs there after delayInterval.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Get the most recent stream URL choice.
                Realm realm = Realm.getDefaultInstance();
                String newStreamURL = "";
                // Only the first stored StreamingPlayer row is used. With no rows, newStreamURL
                // stays empty, and only an external URL can start playback.
                RealmResults<StreamingPlayer> players = realm.where(StreamingPlayer.class).findAll();
                if (players != null && players.size() > 0) {
                    StreamingPlayer streamingPlayer = players.first();
                    if (streamingPlayer != null) {
                        newStreamURL = streamingPlayer.getHlsUrl();
                    }

                    // The car-mode and ad-free substitutions apply to the stored URL only; an
                    // external URL set below replaces it and is used exactly as given.
                    if (Utility.isCarUiMode(StreamService.this)) {
                        newStreamURL = newStreamURL.replace(streamSource, androidAutoStreamSource);
                    }

                    if (BrandedApplication.getContext().isAdsHidden()) {
                        newStreamURL = newStreamURL.replace(streamFormat, adFreeStreamFormat);
                    }
                }
                realm.close();

                // An external stream URL, when set, takes precedence.
                if (BrandedApplication.getContext().getExternalStreamURL() != null && !BrandedApplication.getContext().getExternalStreamURL().isEmpty()) {
                    newStreamURL = BrandedApplication.getContext().getExternalStreamURL();
                }


                // Then we check that I have a Stream URL.
                if (newStreamURL != null &&  !newStreamURL.isEmpty() && (!newStreamURL.equals(streamURL) || !BrandedApplication.getContext().isPlaying())) {
                    streamURL = newStreamURL;

                    artistName = "";
                    trackName = "";
                    // Old metadata and art are cleared so the UI and notification show a loading
                    // state instead of the previous stream's track.
                    albumBitmap = null;

                    // Show player loading
                    Intent newIntent = new Intent(BROADCAST_PLAYER_META);
                    newIntent.putExtra("trackName", trackName);
                    newIntent.putExtra("artistName", artistName);
                    sendBroadcast(newIntent);

                    // Enable the player if the selected stream has changed.
                    System.out.println("STREAM SERVICE PLAYING: " + streamURL);

                    setupMediaPlayer();

                    audioInterrupted = false;
                    // createPlayer, reached through setupMediaPlayer just above, has just created
                    // a new lock, so this acquires the lock for the new player.
                    if (wifiLock != null) {
                        wifiLock.acquire();
                    }

                    // Fetches the on-air show on every (re)start; the response stores it in Realm
                    // and refreshes the notification if the stream is still playing.
                    downloadOnAirInfo();

                    if (noisyAudioStreamReceiver != null && headphonesUnpluggedIntentFilter != null) {
                        registerReceiver(noisyAudioStreamReceiver, headphonesUnpluggedIntentFilter);
                    }
                }

                // Runs whether or not the player was rebuilt, so the notification always reflects
                // the playing state after a play request.
                sendNotification(true);
            }
        }, delayInterval);
    }

    /**
     * The teardown steps only run while something is playing, but releasePlayer runs in every
     * case, so a stop always releases the player and switches the notification to its play button.
     */
    protected synchronized void stop() {
        if (BrandedApplication.getContext().isPlaying()) {
            // Stops the player without releasing resources.
            BrandedApplication.getContext().getmPlayer().stop();

            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }

            if (noisyAudioStreamReceiver != null) {
                // Android throws IllegalArgumentException for a receiver that is not registered;
                // it is caught here because registration happens only on the rebuild path of
                // play().
                try {
                    unregisterReceiver(noisyAudioStreamReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // Focus is kept after an interruption, so AUDIOFOCUS_GAIN can restart the stream.
            if (!audioInterrupted) {
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
            }

            // Reset the meta data.
            artistName = "";
            trackName = "";
        }
        releasePlayer();
    }

    /**
     * Publishes the new player on the application object first, because the later steps and the
     * listener callbacks all reach it through getmPlayer().
     */
    protected void createPlayer(){
        BrandedApplication.getContext().setmPlayer(new ExoPlayer.Builder(this).build());
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        // Builds an HLS source over a default HTTP data source from the static streamURL set in
        // play().
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(streamURL)));

        // A new lock object replaces the previous one on each player creation, after a held one is
        // released; play() acquires it only after this returns.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Requests permanent focus on the music stream with this service as listener; later focus
        // changes arrive in onAudioFocusChange.
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // The listener is added before prepare so the first state changes and metadata reach this
        // service.
        BrandedApplication.getContext().getmPlayer().addListener(this);
        BrandedApplication.getContext().getmPlayer().setMediaSource(mediaSource);
        BrandedApplication.getContext().getmPlayer().prepare();
        // Playback starts by itself once enough is buffered; progress is reported through
        // onPlaybackStateChanged.
        BrandedApplication.getContext().getmPlayer().setPlayWhenReady(true);
    }

    /**
     * The null check makes this safe to call when no player exists, as on the first play.
     * sendNotification(false) posts the stopped notification through startForeground, then
     * stopForeground(false) leaves foreground mode but keeps that notification visible.
     */
    protected void releasePlayer(){
        if( BrandedApplication.getContext().getmPlayer() != null ){
            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }

        sendNotification(false);
        stopForeground(false);
    }

    /**
     * Builds the playing or stopped notification from the static metadata and the stored on-air
     * show. isPlaying picks the text, large icon, button action and ongoing flag. Every call also
     * pushes metadata to the media session.
     */
    protected void sendNotification( boolean isPlaying ){
        // On versions below JELLY_BEAN nothing is posted and the session metadata is not updated.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
            PendingIntent pendingIntent;
            // From M onward the tap intent is marked immutable; both branches open MainActivity
            // with request code 0.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }else{
                Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            Bitmap resultLogo = BitmapFactory.decodeResource(getResources(), R.drawable.notification_logo);

            // Get the current On air show.
            Realm realm = Realm.getDefaultInstance();
            RealmResults<OnAir> onAirs = realm.where(OnAir.class).findAll();
            // The default label is "On Air", or "On Air: <name>" from the first stored OnAir row;
            // while playing, metadata can override it below.
            String notificationLabel = "On Air";
            if( onAirs != null && onAirs.size() > 0 ){
                OnAir onAir = onAirs.first();
                notificationLabel = "On Air: " + onAir.getName();
            }
            realm.close();


            PendingIntent pending;
            Intent intent = new Intent(this, NotificationPlayerBroadcastReceiver.class);
            String tickerTitle;
            // With artist "A" and track "T", both texts become "A - T". With only a track, both
            // become "T". With neither, the ticker is empty and the label keeps the on-air text;
            // an artist alone is never shown.
            if (isPlaying) {
                if (!artistName.isEmpty() && !trackName.isEmpty()) {
                    tickerTitle = artistName + " - " + trackName;
                    notificationLabel = artistName + " - " + trackName;
                } else if (!trackName.isEmpty()) {
                    tickerTitle = trackName;
                    notificationLabel = trackName;
                }else {
                    tickerTitle = "";
                }

                // In Radiopup mode the station tagline replaces the label whatever the metadata
                // says; without a recent station the label is kept.
                if (Utility.isRadiopup()) {
                    Station station = StationManager.getRecentStation();
                    if (station != null) {
                        notificationLabel = station.getStationTagline();
                    }
                }

                intent.setAction(BROADCAST_PLAYER_STOP);
            }else{
                tickerTitle = "";
                notificationLabel = "";
                intent.setAction(BROADCAST_PLAYER_PLAY);
            }

            // From S onward a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is set
            // there; older versions pass no flags.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                pending = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pending = PendingIntent.getBroadcast(this, 0, intent, 0);
            }

            // Compact view shows action index 0, the single play or pause button added below, and
            // the media style is tied to the session token.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.stream_notification_channel_id))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(tickerTitle)
                    .setContentText(notificationLabel)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendingIntent)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0)
                            .setMediaSession(mSession.getSessionToken()))
                    .setShowWhen(false);

            if (isPlaying) {
                // Album art takes priority over the bundled logo; if both are null, no large icon
                // is set.
                if (albumBitmap != null) {
                    builder.setLargeIcon(albumBitmap);
                }else if (resultLogo != null) {
                    builder.setLargeIcon(resultLogo);
                }

                builder.addAction(R.drawable.notification_pause, "",
                        pending);
                // Marked ongoing only while playing, so the user cannot swipe it away during
                // playback.
                builder.setOngoing(true);
                // Exceptions from startForeground are printed and swallowed, so playback continues
                // even if the foreground start is refused.
                try {
                    startForeground(
                            NOTIFICATION_ID,
                            builder.build()
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                if (resultLogo != null) {
                    builder.setLargeIcon(resultLogo);
                }
                builder.addAction(R.drawable.notification_play, "",
                        pending);
                try {
                    // The stopped state also goes through startForeground; releasePlayer follows
                    // with stopForeground(false), which keeps this notification on screen.
                    startForeground(
                            NOTIFICATION_ID,
                            builder.build()
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Pushes the current statics to the media session on every call, so the session always
            // matches the notification.
            updateMediaMetaData(trackName, artistName, albumBitmap);
        }
    }

    /**
     * Fills missing fields before publishing. Outside Radiopup mode, an empty artist becomes the
     * app name and an empty title becomes the stored on-air name, so track "" and artist "" give
     * title "<show>" and artist "<app name>". In Radiopup mode the title is "artist - track" or
     * "radioPup", and the artist is the station tagline.
     */
    private void updateMediaMetaData(String track, String artistName, Bitmap bitmap)
    {
        // If bitmap is null display logo.
        Bitmap artwork = bitmap;
        if (artwork == null) {
            artwork = BitmapFactory.decodeResource(getResources(), R.drawable.station_image);
        }
        String finalTitle = track;
        String finalArtistName = artistName;
        if (!Utility.isRadiopup()) {
            if (finalArtistName.isEmpty()) {
                finalArtistName = getString(R.string.app_name);
            }

            if (finalTitle.isEmpty()) {
                Realm realm = Realm.getDefaultInstance();
                RealmResults<OnAir> onAirs = realm.where(OnAir.class).findAll();
                if( onAirs != null && onAirs.size() > 0 ){
                    OnAir onAir = onAirs.first();
                    finalTitle = onAir.getName();
                }
                realm.close();
            }
        }else {
            Station station = StationManager.getRecentStation();
            String stationOnAir = finalArtistName;
            if (station != null && station.isValid()) {
                stationOnAir = station.getStationTagline();
            }

            String radiopupTitle;
            if (!finalArtistName.isEmpty() && !finalTitle.isEmpty()) {
                radiopupTitle = finalArtistName + " - " + finalTitle;
            }else {
                radiopupTitle = "radioPup";
            }

            // Without artwork, retry once the station logo has loaded.
            if (bitmap == null && station != null && station.isValid()) {
                String finalTitle1 = finalTitle;
                String finalArtistName1 = finalArtistName;
                ImageLoader.getInstance().loadImage(station.getStationLogo(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                        updateMediaMetaData(finalTitle1, finalArtistName1, loadedBitmap);
                    }
                });
            }

            finalTitle = radiopupTitle;
            finalArtistName = stationOnAir;
        }

        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, finalTitle);
        metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, finalArtistName);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);

        mSession.setMetadata(metadataBuilder.build());
    }

    @Override
    public void onMetadata(Metadata metadata) {
        // Each batch starts from empty values, so a field missing from a batch clears the stored
        // one. Entries are applied in order, so a TIT2 frame after a break frame in the same batch
        // overwrites the break label.
        String newTrack = "";
        String newArtist = "";
        String newCompanionURL = "";
        for (int i = 0; i < metadata.length(); ++i) {
            Metadata.Entry entry = metadata.get(i);
            if( entry instanceof TextInformationFrame){
                TextInformationFrame textInformationFrame = (TextInformationFrame) entry;
                // Get artist name.
                if (textInformationFrame.id.equals(ARTIST_META_KEY)) {
                    // Html.fromHtml turns HTML entities in the frame value into plain text, for
                    // example "&amp;" into "&".
                    newArtist = Html.fromHtml(textInformationFrame.value).toString();
                }

                // Get song title
                if (textInformationFrame.id.equals(SONG_TITLE_META_KEY)) {
                    newTrack = Html.fromHtml(textInformationFrame.value).toString();
                }

            }else if(entry instanceof PrivFrame){
                PrivFrame privFrame = (PrivFrame) entry;
                try {
                    // The private frame payload is read as UTF-8 JSON; a payload that is not JSON
                    // is printed and skipped, and the other entries still apply.
                    String privateData = new String(privFrame.privateData, "UTF-8");
                    JSONObject json = new JSONObject(privateData);

                    if( json.has("in_break") ){
                        // A break sets the track label but keeps whatever artist came from TPE1. A
                        // companion URL is only taken during a break, so it becomes empty again
                        // when the next batch has no break.
                        if( json.getBoolean("in_break")) {
                            newTrack = breakLabel();
                            if( json.has("companion_url") ){
                                newCompanionURL = json.getString("companion_url");
                                System.out.println("COMPANION AD URL: " + newCompanionURL);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only the track and the companion URL are compared, so a batch that changes just the
        // artist under the same title counts as a duplicate and is ignored.
        if (newTrack.equals(trackName) && newCompanionURL.equals(companionAdURL)) {
            // do nothing.  This is a duplicate meta.
        }else{
            artistName = newArtist;
            trackName = newTrack;
            companionAdURL = newCompanionURL;

            // Reset the album art
            albumBitmap = null;

            System.out.println("ARTIST: " + artistName);
            System.out.println("SONG: " + trackName);

            // Update labels.
            Intent newIntent = new Intent(BROADCAST_PLAYER_META);
            newIntent.putExtra("trackName", trackName);
            newIntent.putExtra("artistName", artistName);
            sendBroadcast(newIntent);

            // An art lookup needs both fields, so break labels with no artist never trigger one.
            if (!trackName.isEmpty() && !artistName.isEmpty()) {
                downloadAlbumArtURL(artistName, trackName, this);
            }
            // This always rebuilds the playing-style notification, because metadata only arrives
            // from a live player.
            sendNotification(true);

            // Send an Analytics event.
            if (BrandedApplication.getContext().isInBackground()) {
                Analytics.getInstance(this).trackFirebaseBackgroundEvent("radio", this);
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // The raw ExoPlayer state is broadcast before the switch, so the UI sees every state,
        // including any that the switch ignores.
        Intent newIntent = new Intent(BROADCAST_PLAYER_STATE);
        newIntent.putExtra("state", state);
        sendBroadcast(newIntent);

        switch (state) {
            // Buffering and ready mark the media session as playing; ended and idle mark it as
            // stopped. toggleMediaPlaybackState comes from the parent service.
            case Player.STATE_BUFFERING:
                System.out.println("PLAYER BUFFERING");
                toggleMediaPlaybackState(true);
                break;
            case Player.STATE_READY:
                System.out.println("PLAYER READY");
                toggleMediaPlaybackState(true);
                break;
            case Player.STATE_ENDED:
                System.out.println("PLAYER ENDED");
                toggleMediaPlaybackState(false);
                break;
            case Player.STATE_IDLE:
                System.out.println("PLAYER IDLE");
                toggleMediaPlaybackState(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Errors are only logged; nothing here retries or stops the service.
        System.out.println("PLAYER ERROR: " + error);
    }

    @Override
    public void onAudioFocusChange(int focusState) {
        //Invoked when the audio focus of the system is updated.
        switch (focusState) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                System.out.println("AUDIO FOCUS GAIN");

                // Restart the stream after an interruption, outside car mode only.
                if (audioInterrupted && !Utility.isCarUiMode(this)) {
                    audioInterrupted = false;

                    if (BrandedApplication.getContext().getmPlayer() == null) {
                        try {
                            Intent intent = new Intent(this, StreamService.class);
                            intent.setAction(StreamService.ACTION_PLAYER_PLAY);
                            ContextCompat.startForegroundService(this, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (BrandedApplication.getContext().getmPlayer() != null) {
                    System.out.println("ANDROID AUTO SHOULD RAISE VOLUME");
                    // A volume of 1.0 undoes the 0.05 set when focus was ducked or lost in car
                    // mode.
                    BrandedApplication.getContext().getmPlayer().setVolume(1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing.
                // at a reduced volume.
                if( BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying() ) {
                    System.out.println("AUDIO FOCUS LOSS DUCK");

                    // Lower volume.   For Live Radio just lower the volume, don't stop.
                    System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");

                    audioInterrupted = true;
                    BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
                }
                break;
            // Transient and permanent loss are handled alike. Outside car mode the stop goes
            // through a start intent to onStartCommand, and because audioInterrupted is true,
            // stop() keeps focus so a later gain can restart the stream.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus: stop playback, or lower the volume in car mode.
                System.out.println("AUDIO FOCUS LOSS");
                if( BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying() ) {
                    audioInterrupted = true;
                    if (!Utility.isCarUiMode(this)) {
                        try {
                            Intent intent = new Intent(this, StreamService.class);
                            intent.setAction(StreamService.ACTION_PLAYER_STOP);
                            ContextCompat.startForegroundService(this, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");
                        BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
                    }
                }
                break;
        }
    }

    /**
     * Stops the stream through the normal stop action when audio output becomes noisy, such as
     * when headphones are unplugged, but only while something is playing.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && BrandedApplication.getContext().isPlaying()) {
                Intent stopIntent = new Intent(context, StreamService.class);
                stopIntent.setAction(StreamService.ACTION_PLAYER_STOP);
                ContextCompat.startForegroundService(context, stopIntent);
            }
        }
    }

    /**
     * This method is static, so it can be called with any context. It requests the now-playing
     * list, finds the entry matching the given artist and song, and broadcasts its art URL, or a
     * failure, to playerAlbumReceiver. The current millis are appended as a query, so every
     * request URL differs.
     */
    public static void downloadAlbumArtURL(String songArtist, String songTrack, Context context) {
        long timeStamp = (new Date()).getTime();
        String baseUrl = Utility.buildBaseUrl(context);
        String apiURL;
        if (Utility.isRadiopup()) {
            // In Radiopup mode the station URL replaces the app base URL as the request host.
            apiURL = StationManager.getStationUrl();
        }else {
            apiURL  = baseUrl;
        }
        apiURL = apiURL + nowPlayingEndpoint + "?" + timeStamp;
        BrandedJsonObjectRequest jsonObjReq = new BrandedJsonObjectRequest(context, Request.Method.GET, apiURL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String urlString = "";
                            Intent newIntent = new Intent(BROADCAST_PLAYER_ALBUM);
                            // Expected path: widgets.now-playing.dataDetails.wo.track[]. "failed"
                            // is set when widgets is missing or no track matches. When a deeper
                            // key is missing, the intent is sent with neither extra, and the
                            // receiver ignores it.
                            if( response.has("widgets") ){
                                JSONObject widgets = response.getJSONObject("widgets");
                                if( widgets.has("now-playing")){
                                    JSONObject nowPlaying = widgets.getJSONObject("now-playing");
                                    if( nowPlaying.has("dataDetails")) {
                                        JSONObject dataDetails = nowPlaying.getJSONObject("dataDetails");
                                        if( dataDetails.has("wo")) {
                                            JSONObject trackArt = dataDetails.getJSONObject("wo");
                                            if( trackArt.has("track")) {
                                                JSONArray trackResults = trackArt.getJSONArray("track");

                                                boolean songFound = false;
                                                for (int i = 0; i < trackResults.length(); ++i) {
                                                    JSONObject track = trackResults.getJSONObject(i);
                                                    if (track.has("song") && track.has("artist") && track.has("art")) {
                                                        String song = track.getString("song");
                                                        String artist = track.getString("artist");
                                                        JSONObject art = track.getJSONObject("art");

                                                        // Matching is case-insensitive, after trimming, and
                                                        // uses contains. Metadata artist "The Band feat. X"
                                                        // matches response artist "the band", and an empty
                                                        // song or artist in the response matches any
                                                        // metadata. The first match wins.
                                                        if (songArtist.toLowerCase().trim().contains(artist.toLowerCase().trim()) && songTrack.toLowerCase().trim().contains(song.toLowerCase().trim())) {
                                                            songFound = true;

                                                            if (art.has("medium")) {
                                                                urlString = art.getString("medium");
                                                            }

                                                            break;
                                                        }
                                                    }
                                                }

                                                if (!songFound || urlString.isEmpty()) {
                                                    // Let receiever know file download failed.
                                                    albumArtFailed (newIntent);
                                                }else {
                                                    // Swaps the size text in the URL, turning
                                                    // ".../100x100.jpg" into ".../360x360.jpg"; a URL
                                                    // without "100x100" is sent unchanged.
                                                    newIntent.putExtra("artworkURL", urlString.replace("100x100", "360x360"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }else{
                                // Let receiever know file download failed.
                                albumArtFailed (newIntent);
                            }

                            if (context != null) {
                                // The broadcast reaches playerAlbumReceiver, which loads the image
                                // and refreshes the notification if the stream is still playing.
                                context.sendBroadcast(newIntent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        if (context != null) {
            VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq);
        }
    }

    /**
     * Marks the result intent so playerAlbumReceiver's first check skips loading.
     */
    private static void albumArtFailed (Intent intent) {
        // Let receiever know file download failed.
        intent.putExtra("failed", true);
    }

    /**
     * Replaces every stored OnAir row with one built from the first article of the app-homepage
     * widget_onair section. sendNotification and updateMediaMetaData later read that row for their
     * labels.
     */
    protected void downloadOnAirInfo()
    {
        BrandedJsonObjectRequest jsonObjReq = new BrandedJsonObjectRequest(getApplicationContext(), Request.Method.GET,
                Utility.buildBaseUrl(this) + "/app-homepage/",
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Realm realm = Realm.getDefaultInstance();
                        if( realm != null ) {
                            try {
                                if( response.has("requiredSections") ){
                                    JSONObject requiredSections = response.getJSONObject("requiredSections");
                                    if( requiredSections.has("widget_onair") ){
                                        JSONObject widgetOnAir = requiredSections.getJSONObject("widget_onair");
                                        if( widgetOnAir.has("articles") ){
                                            JSONArray articles = widgetOnAir.getJSONArray("articles");

                                            // Only the first article is stored; an empty array
                                            // throws JSONException here, before any transaction
                                            // opens, so the stored show is kept.
                                            JSONObject article = articles.getJSONObject(0);

                                            // The delete commits in its own transaction before the
                                            // new row is created, so a reader in between sees no
                                            // row and shows just "On Air".
                                            realm.beginTransaction();
                                            RealmResults<OnAir> onAirs = realm.where(OnAir.class).findAll();
                                            onAirs.deleteAllFromRealm();
                                            realm.commitTransaction();

                                            realm.beginTransaction();


                                            OnAir onAir = realm.createObject(OnAir.class);
                                            // The name is the HTML-decoded title; the phone is
                                            // taken only when on_air is present and has a phone
                                            // field.
                                            if( article.has("title") ) {
                                                String title = Html.fromHtml(article.getString("title")).toString();
                                                onAir.setName(title);
                                            }

                                            if( article.has("on_air") ) {
                                                JSONObject on_air = article.getJSONObject("on_air");

                                                if (on_air.has("phone")) {
                                                    onAir.setPhone(on_air.getString("phone"));
                                                }
                                            }

                                            realm.commitTransaction();

                                            // Set player notification to show current on air name,
                                            // unless the stream stopped before this answer came.
                                            System.out.println(realm.where(OnAir.class).findAll());
                                            if (BrandedApplication.getContext().isPlaying()) {
                                                sendNotification(true);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            realm.close();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                System.out.println(error);
            }
        });

        // Adding request to request queue
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjReq);
    }

    /**
     * The ad-free choice applies only when a configured key string resource is non-empty and ads
     * are hidden. Then the stored adFreeFillLabel setting is used if exactly one row exists,
     * otherwise "Ad-free content"; in all other cases the label is "Commercial Break". Two
     * matching rows, for example, fall back to "Ad-free content".
     */
    private String breakLabel() {
        String breakString = commercialBreakString;

        if (!getString(R.string.revenuecat_api_key).isEmpty() && BrandedApplication.getContext().isAdsHidden()) {
            Realm realm = Realm.getDefaultInstance();
            try {
                RealmResults<Setting> settingRealmResults = realm.where(Setting.class).equalTo("settingName", "adFreeFillLabel").findAll();
                if (settingRealmResults.size() == 1) {
                    return settingRealmResults.first().getSettingValue();
                }
                breakString = adFreeBreakString;
            } finally {
                realm.close();
            }
        }
        return breakString;
    }

    /**
     * Outside Radiopup mode this is the HTML-decoded artist in upper case; in Radiopup mode it is
     * the recent station's tagline, or empty when there is no station.
     */
    public static String getFormattedArtist() {
        String output = "";
        if (!Utility.isRadiopup()) {
            output = Html.fromHtml(StreamService.artistName).toString().toUpperCase();
        }else {

            Station station = StationManager.getRecentStation();
            if (station!= null) {
                output = station.getStationTagline();
            }
        }
        return output;
    }

    /**
     * In Radiopup mode the raw artist and track are joined with " - " even when both are empty,
     * which gives " - ".
     */
    public static String getFormattedTrack() {
        String output = "";
        if (!Utility.isRadiopup()) {
            output = Html.fromHtml(StreamService.trackName).toString();
        } else {
            output = StreamService.artistName + " - " + StreamService.trackName;
        }
        return output;
    }

    /**
     * The player is released directly rather than through releasePlayer, so no stopped
     * notification is posted, and stopForeground(true) removes the current one. Focus is abandoned
     * unconditionally. The noisy receiver is unregistered inside a catch because it is only
     * registered while the stream plays.
     */
    @Override
    public void onDestroy() {
        System.out.println("SERVICE STOPPED");
        if( BrandedApplication.getContext().getmPlayer() != null ) {
            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }

        stopForeground(true);
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        try {
            unregisterReceiver(noisyAudioStreamReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (mSession != null) {
            mSession.release();
        }
        if( playerAlbumReceiver != null){
            unregisterReceiver(playerAlbumReceiver);
        }
    }
}
