/*
 * Plays the selected podcast and keeps screens and notifications in step. onStartCommand runs play
 * or stop for StreamService's ACTION_PLAYER_PLAY and ACTION_PLAYER_STOP and ignores other actions.
 * play replaces the application's shared ExoPlayer with a new one that this service listens to,
 * and posts an ongoing foreground notification. Every playback state change is rebroadcast as
 * StreamService.BROADCAST_PLAYER_STATE with a "state" extra. The static helpers look episodes up
 * in Realm, format dates, and download an episode on a background thread to a file that play then
 * prefers over the network.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.CompletionHandler;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Plays the selected podcast episode in the app's one player, from its download when there is one.
 */
public class PodcastService extends Service implements Player.Listener {

    public static final int NOTIFICATION_ID = 999998;

    // The player this service created; it is the app's player until something else replaces it.
    private ExoPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (StreamService.ACTION_PLAYER_PLAY.equals(intent.getAction())) {
            play();
        } else if (StreamService.ACTION_PLAYER_STOP.equals(intent.getAction())) {
            stop();
        }
        return START_NOT_STICKY;
    }

    private void play() {
        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // With no selected episode nothing changes and no foreground notification is posted.
        if (podcast == null) {
            return;
        }
        // Set first so that notification actions route to this service from now on.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCAST);
        if (BrandedApplication.getContext().getmPlayer() != null) {
            // Releasing whatever player exists, the live stream's included, keeps one player
            // playing at a time.
            BrandedApplication.getContext().getmPlayer().release();
        }
        File download = getDownloadFile(podcast.getPodcastURL());
        player = new ExoPlayer.Builder(this).build();
        BrandedApplication.getContext().setmPlayer(player);
        player.addListener(this);
        // A finished download is played as a file URI; otherwise the episode URL is streamed.
        player.setMediaItem(MediaItem.fromUri(download.exists() ? Uri.fromFile(download) : Uri.parse(podcast.getPodcastURL())));
        player.prepare();
        player.setPlayWhenReady(true);
        // The flag is set when playback is requested, before the player reports buffering or
        // ready.
        BrandedApplication.getContext().setPodcastPlaying(true);

        Intent intent = new Intent(this, NotificationPlayerBroadcastReceiver.class);
        // The notification's button sends BROADCAST_PLAYER_STOP to
        // NotificationPlayerBroadcastReceiver, which stops whichever player is current.
        intent.setAction(StreamService.BROADCAST_PLAYER_STOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.stream_notification_channel_id))
                .setContentTitle(podcast.getTitle())
                .setContentText(podcast.getShow())
                .setSmallIcon(R.drawable.ic_notification)
                .addAction(R.drawable.notification_pause, "", PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true);
        // Starts in the foreground under NOTIFICATION_ID, so a second play replaces the same
        // notification.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void stop() {
        // Releases only a player this service created that is still the shared one; if another
        // service has since replaced it, that player is left alone.
        if (player != null && BrandedApplication.getContext().getmPlayer() == player) {
            player.release();
            BrandedApplication.getContext().setmPlayer(null);
        }
        player = null;
        BrandedApplication.getContext().setPodcastPlaying(false);
        // Calls the listener directly so screens hear STATE_IDLE even though the player is gone.
        onPlaybackStateChanged(Player.STATE_IDLE);
        stopForeground(true);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED) {
            // When an episode ends on its own the flag is cleared, so compact players show play
            // again.
            BrandedApplication.getContext().setPodcastPlaying(false);
        }
        Intent intent = new Intent(StreamService.BROADCAST_PLAYER_STATE);
        intent.putExtra("state", state);
        // Receivers read the state from the "state" extra.
        sendBroadcast(intent);
    }

    public static GenericPodcast getPodcast(String url) {
        Realm realm = Realm.getDefaultInstance();
        // Returns the first match by URL, or null when none is stored.
        GenericPodcast podcast = realm.where(GenericPodcast.class).equalTo("podcastURL", url).findFirst();
        realm.close();
        return podcast;
    }

    public static String getPodcastFormattedDate(Date date) {
        // Uses US English with the full month name and an unpadded day; a null date gives an empty
        // string.
        return date != null ? new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(date) : "";
    }

    public static boolean isPodcastDownloaded(String url) {
        return getDownloadFile(url).exists();
    }

    private static File getDownloadFile(String url) {
        // The name comes from the unsigned hex of the URL's hashCode: a hash of 255 gives
        // podcast-ff and -1 gives podcast-ffffffff, inside the app's private files directory.
        return new File(BrandedApplication.getContext().getFilesDir(), "podcast-" + Integer.toHexString(url.hashCode()));
    }

    /** Downloads the episode into the app's storage; handler is called on the main thread. */
    public static void downloadPodcast(final String url, final CompletionHandler handler) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // One new thread per call keeps the network work off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean downloaded = download(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded) {
                            handler.onSuccess();
                        } else {
                            handler.onFailure();
                        }
                    }
                });
            }
        }).start();
    }

    private static boolean download(String url) {
        File file = getDownloadFile(url);
        // Written under another name first, so a partial file never counts as downloaded.
        File partial = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both streams close before the rename below, so the file is complete when it is
            // renamed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the body, and each pass writes only the n bytes
                // just read.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            // A false rename is reported as a failed download.
            return partial.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            // An HTTP error status also ends here, since getInputStream throws for it; the partial
            // file is removed.
            partial.delete();
            return false;
        }
    }
}
