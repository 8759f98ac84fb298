/*
 * Hosts the app's screens under a top bar with a title and a listen-live play/stop button. The
 * button toggles StreamService, judged by isLiveRadioPlaying. A receiver registered from onCreate
 * to onDestroy refreshes the button's icon on every StreamService.BROADCAST_PLAYER_STATE, so the
 * icon also tracks changes made while the activity is stopped. When started with a "url" extra,
 * the activity adds a PodcastDetailsFragment into R.id.container and passes all the intent's
 * extras as its arguments.
 */
package com.quarotor.branded.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.PodcastDetailsFragment;
import com.quarotor.branded.R;
import com.quarotor.branded.service.StreamService;

public class MainActivity extends FragmentActivity {

    // The top bar's listen-live play/stop button.
    public ImageButton imageButton;
    private TextView navbarTitleTextView;
    private BroadcastReceiver playerStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        navbarTitleTextView = findViewById(R.id.navbarTitleTextView);
        // The bar shows the app name until a screen sets a title.
        changeTitle(null);

        imageButton = findViewById(R.id.imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, StreamService.class);
                // While a podcast plays this sends ACTION_PLAYER_PLAY, because a podcast does not
                // count as live radio.
                intent.setAction(isLiveRadioPlaying() ? StreamService.ACTION_PLAYER_STOP : StreamService.ACTION_PLAYER_PLAY);
                ContextCompat.startForegroundService(MainActivity.this, intent);
            }
        });

        // Opened for a podcast: show its details.
        if (savedInstanceState == null && getIntent().hasExtra("url")) {
            // Skipped when recreating, since the fragment manager restores the fragment it already
            // holds; adding it again would show two.
            PodcastDetailsFragment fragment = new PodcastDetailsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }

        playerStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateImageButton();
            }
        };
        registerReceiver(playerStateReceiver, new IntentFilter(StreamService.BROADCAST_PLAYER_STATE));
        updateImageButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(playerStateReceiver);
    }

    /** Shows title in the top bar, or the app name when title is null. */
    public void changeTitle(String title) {
        navbarTitleTextView.setText(title != null ? title : getString(R.string.app_name));
    }

    private boolean isLiveRadioPlaying() {
        // True only when the shared player is set to play and the podcast flag is clear, so a
        // playing podcast leaves this button showing play.
        return BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying();
    }

    private void updateImageButton() {
        imageButton.setImageResource(isLiveRadioPlaying() ? R.drawable.notification_pause : R.drawable.notification_play);
    }
}
