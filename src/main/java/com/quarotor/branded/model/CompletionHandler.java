/*
 * PodcastService.downloadPodcast calls exactly one of these methods, on the main thread.
 */
package com.quarotor.branded.model;

public interface CompletionHandler {
    void onSuccess();

    void onFailure();
}
