// Stand-in for Google Mobile Ads' banner AdView: an empty view whose loads answer on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private AdListener listener = new AdListener();

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // No network is used: failLoadsWith, read here, decides the outcome, a load when negative,
        // else a failure with that code.
        final int error = MobileAds.failLoadsWith;
        final AdListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error < 0) {
                    l.onAdLoaded();
                } else {
                    l.onAdFailedToLoad(error);
                }
            }
        });
    }
}
