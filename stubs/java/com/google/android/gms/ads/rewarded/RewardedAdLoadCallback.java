// Stand-in for Google Mobile Ads' RewardedAdLoadCallback: the load results, empty by default.
package com.google.android.gms.ads.rewarded;

public class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
