/*
 * Stand-in for the ad network's banner view: ads are not rebuilt here. It shows a plain
 * placeholder that names the banner and counts the ads it was asked to load.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private int loads = 0;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Fetches nothing, unlike the real AdView's network request.
     */
    public void loadAd(AdRequest request) {
        loads++;
        setText("Ad banner (load " + loads + ")");
    }
}
