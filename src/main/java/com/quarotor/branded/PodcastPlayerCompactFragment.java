/*
 * Shows the selected podcast's title and a play/pause button that toggles PodcastService. A click
 * sends ACTION_PLAYER_STOP when BrandedApplication reports a podcast playing, else
 * ACTION_PLAYER_PLAY, as a foreground-service start. Between onResume and onPause, a receiver for
 * StreamService.BROADCAST_PLAYER_STATE calls update, which re-reads the selected podcast and the
 * podcast-playing flag.
 */
package com.quarotor.branded;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

/**
 * A one-line player of the selected podcast: its title and a play/pause button.
 */
public class PodcastPlayerCompactFragment extends BrandedFragment {

    private ImageButton playButton;
    private TextView titleTextView;
    private BroadcastReceiver playerStateReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_podcast_player_compact, container, false);
        titleTextView = view.findViewById(R.id.compactTitleTextView);
        playButton = view.findViewById(R.id.compactPlayButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PodcastService.class);
                intent.setAction(BrandedApplication.getContext().isPodcastPlaying() ? StreamService.ACTION_PLAYER_STOP : StreamService.ACTION_PLAYER_PLAY);
                ContextCompat.startForegroundService(getActivity(), intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh receiver is made on each resume and paired with the unregister in onPause, so no
        // broadcast reaches the views while paused.
        playerStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update();
            }
        };
        getActivity().registerReceiver(playerStateReceiver, new IntentFilter(StreamService.BROADCAST_PLAYER_STATE));
        // Refreshes once now, because state changes broadcast while paused were not received.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(playerStateReceiver);
    }

    private void update() {
        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // The title is empty when no podcast is selected or the selected URL has no stored
        // episode.
        titleTextView.setText(podcast != null ? podcast.getTitle() : "");
        // The icon follows the podcast-playing flag, not the broadcast's state extra.
        playButton.setImageResource(BrandedApplication.getContext().isPodcastPlaying() ? R.drawable.podcast_pause_small : R.drawable.podcast_play_small);
    }
}
