/*
 * A Realm record with getters only; StationManager takes stationUrl from the first stored Station
 * as the site to use.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A station of the radioPup flavour.
 */
public class Station extends RealmObject {

    private String stationTagline;
    private String stationLogo;
    private String stationUrl;

    public String getStationTagline() {
        return stationTagline;
    }

    public String getStationLogo() {
        return stationLogo;
    }

    public String getStationUrl() {
        return stationUrl;
    }
}
