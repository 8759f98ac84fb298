/*
 * A Realm record holding a single HLS stream URL, read and written through its getter and setter.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The chosen live stream.
 */
public class StreamingPlayer extends RealmObject {

    private String hlsUrl;

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }
}
