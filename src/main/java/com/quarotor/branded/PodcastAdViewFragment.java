package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The banner ad of the podcast screens.
 */
public class PodcastAdViewFragment extends BrandedFragment {

    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code rather than from a layout, and the first banner is requested at once.
        adView = new AdView(getActivity());
        refreshAd();
        return adView;
    }

    /** Loads a new banner into the view. */
    public void refreshAd() {
        // Does nothing before onCreateView, so it can be called at any time.
        if (adView != null) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }
}
