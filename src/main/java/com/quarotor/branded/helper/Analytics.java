/*
 * Wraps FirebaseAnalytics in a lazily created singleton and logs three kinds of event. A "podcast"
 * event carries an action parameter; each player action is logged under its enum constant's name
 * in lower case; a "background" event carries a type. The two podcast kinds share the parameters
 * built by podcastParams.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.GenericPodcast;

/**
 * Logs the app's analytics events.
 */
public class Analytics {

    public enum PodcastPlayerEvent {
        AUDIO_PLAYBACK,
        AUDIO_PAUSE
    }

    private static Analytics instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        // The application context keeps the singleton from holding on to whichever activity
        // created it.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance; the context
     * passed on later calls is ignored.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context);
        }
        return instance;
    }

    /** action: what happened to the podcast ("play", "show details", ...); source may be null. */
    public void trackFirebasePodcastEvent(String action, GenericPodcast podcast, String source, Context context) {
        Bundle params = podcastParams(podcast, source);
        params.putString("action", action);
        firebaseAnalytics.logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, GenericPodcast podcast, Context context) {
        // AUDIO_PLAYBACK is logged as "audio_playback" and AUDIO_PAUSE as "audio_pause".
        firebaseAnalytics.logEvent(event.name().toLowerCase(), podcastParams(podcast, source));
    }

    public void trackFirebaseBackgroundEvent(String type, Context context) {
        Bundle params = new Bundle();
        params.putString("type", type);
        firebaseAnalytics.logEvent("background", params);
    }

    private static Bundle podcastParams(GenericPodcast podcast, String source) {
        Bundle params = new Bundle();
        params.putString("podcast_url", podcast.getPodcastURL());
        params.putString("title", podcast.getTitle());
        params.putString("show", podcast.getShow());
        params.putString("segment", podcast.getSegment());
        // A null source is left out rather than stored as a null value.
        if (source != null) {
            params.putString("source", source);
        }
        return params;
    }
}
