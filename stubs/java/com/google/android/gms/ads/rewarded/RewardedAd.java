// Stand-in for Google Mobile Ads' RewardedAd: loads answer on the main looper; show opens, rewards and closes at once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedAd {
    /** The reward every shown ad grants; tests may change it. */
    public static volatile String rewardType = "coins";
    public static volatile int rewardAmount = 10;

    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        final int error = MobileAds.failLoadsWith;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error < 0) {
                    loaded = true;
                    callback.onRewardedAdLoaded();
                } else {
                    callback.onRewardedAdFailedToLoad(error);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            callback.onRewardedAdFailedToShow(2); // not ready
            return;
        }
        loaded = false;
        // In this stub, open, reward and close all fire synchronously inside show; the real SDK
        // raises them later, as the user watches and then dismisses the full-screen ad.
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem(rewardType, rewardAmount));
        callback.onRewardedAdClosed();
    }
}
