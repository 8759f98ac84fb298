/*
 * Stores one episode in Realm, and podcastURL is what finds it again. PodcastService.getPodcast
 * queries by it, BrandedApplication keeps the selected episode as this URL, and the download file
 * name is derived from its hash. Title, show and segment also go into analytics events, and the
 * date is shown through PodcastService.getPodcastFormattedDate.
 */
package com.quarotor.branded.model;

import java.util.Date;

import io.realm.RealmObject;

/**
 * One podcast episode, identified by its audio URL.
 */
public class GenericPodcast extends RealmObject {

    /**
     * Nothing here enforces uniqueness; a lookup by URL takes the first match.
     */
    private String podcastURL;
    private String imageURL;
    private Date date;
    private String title;
    private String summary;
    private String segment;
    private String show;

    public String getPodcastURL() {
        return podcastURL;
    }

    public void setPodcastURL(String podcastURL) {
        this.podcastURL = podcastURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSegment() {
        return segment;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }
}
