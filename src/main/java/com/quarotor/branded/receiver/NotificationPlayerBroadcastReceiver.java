/*
 * Picks PodcastService when the application's current player is PODCAST and StreamService
 * otherwise. An intent whose action is BROADCAST_PLAYER_STOP becomes ACTION_PLAYER_STOP, and any
 * other action becomes ACTION_PLAYER_PLAY. For example, the pause button of PodcastService's
 * notification sends BROADCAST_PLAYER_STOP, which reaches PodcastService as a stop.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

/**
 * Turns the play/stop action of a player notification into the same action for the service of
 * the current player.
 */
public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context,
                BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCAST ? PodcastService.class : StreamService.class);
        serviceIntent.setAction(StreamService.BROADCAST_PLAYER_STOP.equals(intent.getAction()) ?
                StreamService.ACTION_PLAYER_STOP : StreamService.ACTION_PLAYER_PLAY);
        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
