/*
 * Reads stations stored in Realm: the first Station found counts as the recent one, and its URL is
 * used, falling back to the configured base URL when no station is stored.
 */
package com.quarotor.branded.helper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Station;

import io.realm.Realm;

/**
 * The stations of the radioPup flavour.
 */
public class StationManager {

    public static Station getRecentStation() {
        Realm realm = Realm.getDefaultInstance();
        Station station = realm.where(Station.class).findFirst();
        realm.close();
        return station;
    }

    public static String getStationUrl() {
        Station station = getRecentStation();
        return station != null ? station.getStationUrl() : Utility.buildBaseUrl(BrandedApplication.getContext());
    }
}
