/*
 * Gives Android Auto one media session and a one-item browse tree. onCreate creates the session,
 * sets its callback, hands its token to the browser service, and marks it stopped and active.
 * Session play, play-from-media-id and stop start the concrete subclass with StreamService's
 * ACTION_PLAYER_PLAY or ACTION_PLAYER_STOP, so playback is handled in that subclass's
 * onStartCommand. Subclasses report playback through toggleMediaPlaybackState.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The media session and the browse tree that Android Auto sees: one playable item, the live
 * stream. The session's play and stop reach the service as its own ACTION_PLAYER_PLAY/STOP.
 */
public abstract class AndroidAutoService extends MediaBrowserServiceCompat {

    private static final String MEDIA_ROOT_ID = "root";
    /**
     * The media id of the only playable item in the tree.
     */
    public static final String LIVE_STREAM_MEDIA_ID = "live";

    protected MediaSessionCompat mSession;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "AndroidAutoService");
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                startSelf(StreamService.ACTION_PLAYER_PLAY);
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // Every media id plays the live stream, the only item offered.
                onPlay();
            }

            @Override
            public void onStop() {
                startSelf(StreamService.ACTION_PLAYER_STOP);
            }
        });
        // The token is set in onCreate so that connecting browser clients can reach the session.
        setSessionToken(mSession.getSessionToken());
        // The session starts as stopped, which offers the play action to the head unit.
        toggleMediaPlaybackState(false);
        mSession.setActive(true);
    }

    private void startSelf(String action) {
        // getClass() is the concrete subclass, so the intent reaches this same service's
        // onStartCommand.
        Intent intent = new Intent(this, getClass());
        intent.setAction(action);
        ContextCompat.startForegroundService(this, intent);
    }

    protected void toggleMediaPlaybackState(boolean playing) {
        // While playing, only stop is offered; while stopped, play and play-from-media-id are
        // offered. The position is unknown for a live stream and the speed is 1.0.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(playing ? PlaybackStateCompat.ACTION_STOP
                        : PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .build());
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // Only the root has children, namely the live item titled with the app name; any other
        // parent id gets an empty list, which is still sent so the browse request completes.
        if (MEDIA_ROOT_ID.equals(parentId)) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(LIVE_STREAM_MEDIA_ID)
                    .setTitle(getString(R.string.app_name))
                    .build();
            items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }
}
