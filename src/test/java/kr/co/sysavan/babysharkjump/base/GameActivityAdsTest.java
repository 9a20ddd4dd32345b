/*
 * Exercises GameActivity's banner, interstitial and rewarded ads through its static calls made on
 * the GL thread, reading from NativeGame's record the game callbacks whose names start with onDid.
 * Loading follows MobileAds.failLoadsWith and RewardedAd's reward fields. These are static and
 * shared across tests, so the After method puts them back to successful loads with a reward of 10
 * coins. Each test starts its own game and checks the order of callbacks, the banner's placement
 * and visibility, and isAdAvailable.
 */
package kr.co.sysavan.babysharkjump.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class GameActivityAdsTest {

    @After
    public void loadsSucceedAgain() {
        // -1 lets loads succeed; failedLoadsTellTheGameWhy sets other values to make the next
        // loads fail with that code.
        MobileAds.failLoadsWith = -1;
        RewardedAd.rewardType = "coins";
        RewardedAd.rewardAmount = 10;
    }

    /** The ad callbacks the game got, in order, as "method(args)". */
    private static List<String> adCalls() {
        List<String> calls = new ArrayList<>();
        for (NativeGame.Call call : NativeGame.calls()) {
            // The onDid prefix keeps only ad callbacks and drops other native calls.
            if (call.method.startsWith("onDid")) {
                calls.add(call.toString());
            }
        }
        return calls;
    }

    @Test
    public void bannerSitsAtTheBottomLoadsShowsAndHides() {
        GameActivity activity = Host.startGame().get();
        Host.onGL(activity, () -> GameActivity.initAdmob("", "", ""));
        // The ad layout is the third child of the content root, and the banner is its last child.
        RelativeLayout adLayout = (RelativeLayout) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        AdView banner = (AdView) adLayout.getChildAt(adLayout.getChildCount() - 1);
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);

        // Hiding before any load still sets the banner to GONE.
        Host.onGL(activity, () -> GameActivity.hideAd("banner"));
        assertEquals(View.GONE, banner.getVisibility());
        // not loaded yet: showAd loads it and shows it when it arrives
        Host.onGL(activity, () -> GameActivity.showAd("banner"));
        // One showAd both loads the banner and makes it visible when onDidReceiveAd fires.
        assertEquals(Arrays.asList("onDidReceiveAd(\"banner\")"), adCalls());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(GameActivity.isAdAvailable("banner"));
    }

    @Test
    public void interstitialIsCachedThenShown() {
        GameActivity activity = Host.startGame().get();
        assertFalse(GameActivity.isAdAvailable("interstitial"));
        Host.onGL(activity, () -> GameActivity.cacheAd("interstitial"));
        assertNotNull(Host.awaitNative("onDidReceiveAd"));
        assertTrue(GameActivity.isAdAvailable("interstitial"));

        Host.onGL(activity, () -> GameActivity.showAd("interstitial"));
        // Showing a cached interstitial starts it and closes it, and then another one is received.
        assertEquals(Arrays.asList("onDidReceiveAd(\"interstitial\")", "onDidStartAd(\"interstitial\")",
                "onDidCloseAd(\"interstitial\")", "onDidReceiveAd(\"interstitial\")"), adCalls());
    }

    @Test
    public void interstitialAskedForBeforeItLoadsIsShownThoughABannerLoadsFirst() {
        GameActivity activity = Host.startGame().get();
        Host.onGL(activity, () -> GameActivity.initAdmob("", "", ""));
        Host.onGL(activity, () -> {
            GameActivity.cacheAd("banner");
            // A banner load that finishes first must not cancel the interstitial show asked for
            // while that interstitial was still loading.
            GameActivity.showAd("interstitial");
        });
        Host.idle();
        assertTrue(adCalls().contains("onDidStartAd(\"interstitial\")"));
    }

    @Test
    public void rewardedIsShownWhenItArrivesAndRewards() {
        RewardedAd.rewardType = "gems";
        RewardedAd.rewardAmount = 5;
        GameActivity activity = Host.startGame().get();
        Host.onGL(activity, () -> GameActivity.showAd("rewarded"));
        assertNotNull(Host.awaitNative("onDidCloseAd"));
        // With nothing cached, showAd loads and shows at once: start comes first, the reward
        // carries its type and its amount as a double (5 becomes 5.0), and a new ad is received
        // after close.
        assertEquals(Arrays.asList("onDidStartAd(\"rewarded\")", "onDidRewardedAd(\"rewarded\", \"gems\", 5.0)",
                "onDidCloseAd(\"rewarded\")", "onDidReceiveAd(\"rewarded\")"), adCalls());
        // The rewarded ad still reports not available even after that last receive.
        assertFalse(GameActivity.isAdAvailable("rewarded"));
    }

    @Test
    public void cacheAdDropsAPendingShow() {
        GameActivity activity = Host.startGame().get();
        Host.onGL(activity, () -> {
            GameActivity.showAd("rewarded");
            GameActivity.cacheAd("rewarded");
        });
        Host.idle();
        // cacheAd right after showAd cancels the show, so both loads only report a receive and
        // nothing starts.
        assertEquals(Arrays.asList("onDidReceiveAd(\"rewarded\")", "onDidReceiveAd(\"rewarded\")"), adCalls());
        assertTrue(GameActivity.isAdAvailable("rewarded"));
    }

    @Test
    public void failedLoadsTellTheGameWhy() {
        GameActivity activity = Host.startGame().get();
        Host.onGL(activity, () -> GameActivity.initAdmob("", "", ""));
        MobileAds.failLoadsWith = AdRequest.ERROR_CODE_NO_FILL;
        Host.onGL(activity, () -> GameActivity.cacheAd("banner"));
        MobileAds.failLoadsWith = AdRequest.ERROR_CODE_NETWORK_ERROR;
        Host.onGL(activity, () -> GameActivity.cacheAd("interstitial"));
        MobileAds.failLoadsWith = AdRequest.ERROR_CODE_INTERNAL_ERROR;
        Host.onGL(activity, () -> GameActivity.showAd("rewarded"));
        MobileAds.failLoadsWith = AdRequest.ERROR_CODE_INVALID_REQUEST;
        Host.onGL(activity, () -> GameActivity.cacheAd("rewarded"));
        MobileAds.failLoadsWith = 99;
        Host.onGL(activity, () -> GameActivity.cacheAd("rewarded"));

        // Banner failures give only the numeric code, while interstitial and rewarded give a
        // prefixed description, which is empty for the unknown code 99.
        assertEquals(Arrays.asList(
                "onDidFailToReceiveAdWithError(\"banner\", \"error code. 3\")",
                "onDidFailToReceiveAdWithError(\"interstitial\", \"interstitial - onAdFailedToLoad (Network Error)\")",
                "onDidFailToReceiveAdWithError(\"rewarded\", \"rewarded - onAdFailedToLoad (Internal error)\")",
                "onDidFailToReceiveAdWithError(\"rewarded\", \"rewarded - onAdFailedToLoad (Invalid request)\")",
                "onDidFailToReceiveAdWithError(\"rewarded\", \"rewarded - onAdFailedToLoad ()\")"), adCalls());
        assertFalse(GameActivity.isAdAvailable("interstitial"));
        assertFalse(GameActivity.isAdAvailable("rewarded"));
    }
}
