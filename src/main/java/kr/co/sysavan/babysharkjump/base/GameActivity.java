/*
 * Hosts the Cocos2d-x game view backed by the native "game" library, connects the game's helper
 * modules to this activity and the GL thread, and runs Google Mobile Ads banner, interstitial and
 * rewarded ads. Native code calls the static entry points, which post work to the UI thread
 * through mHandler and act on the stored instance; ad listeners report back through the native
 * callback methods. The instance and appContext statics are set in onCreate, so the static entry
 * points depend on onCreate having run. The banner view exists only after initAdmob, so it must
 * precede any banner load or show. A show request for an ad that is not ready is held in
 * pendingShow until that ad's load listener fires.
 */
package kr.co.sysavan.babysharkjump.base;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kr.co.sysavan.SSGameAppLaunch;
import kr.co.sysavan.SSGameBoard;
import kr.co.sysavan.SSGameContentProxy;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.SSGameIServiceAPI;
import kr.co.sysavan.SSGameImagePicker;
import kr.co.sysavan.SSGameKakaoLink;
import kr.co.sysavan.SSGameLocalPush;
import kr.co.sysavan.SSGameMediaPlayer;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.SSGameProperty;
import kr.co.sysavan.SSGamePush;
import kr.co.sysavan.SSGameUtils;
import kr.co.sysavan.anicommon.MoviePlayerProxy;
import kr.co.sysavan.ssboard.SSBoardLauncher;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.sspatcher.WebLog;
import kr.co.sysavan.sspermission.PermissionDialog;
import kr.co.sysavan.sspermission.PermissionManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends Cocos2dxActivity implements Cocos2dxHelper.Cocos2dxHelperListener
{

    static {
        // Runs once when the class is initialized, before any native method below can be called,
        // because those methods bind to symbols in this library.
        System.loadLibrary("game");
    }

    /**
     * Log tag for the ad loading and failure messages.
     */
    private static final String logTag = "admob";

    private static final String activityTag = Cocos2dxActivity.class.getSimpleName();
    private static final String appToken = "YOUR_APP_TOKEN";

    /**
     * Set in onCreate; each static entry point dereferences it, so a call made before onCreate
     * throws NullPointerException.
     */
    private static GameActivity instance 	= null;

    /**
     * Set to this activity in onCreate and returned by getContext.
     */
    private static Context appContext = null;

    /**
     * Replaced with a new object on every interstitial load; a show only goes ahead when this
     * object reports isLoaded.
     */
    private InterstitialAd interstitialAd	= null;
    /**
     * Replaced with a new object on every rewarded load, so an earlier load's callback no longer
     * refers to the ad that gets shown.
     */
    private RewardedAd rewardedAd			= null;

    /**
     * Created in init to hold the GL view; initBannerView later adds the banner on top of it.
     */
    private RelativeLayout adLayout			= null;
    private AdView bannerAd					= null;

    PermissionDialog permissionDialog = null;

    /**
     * Becomes true only when the banner listener reports a load, and is reset by initBannerView;
     * showAdInternal makes the banner visible only while this is true.
     */
    private boolean bannerLoaded 			= false;
    /**
     * Ad type whose show was requested before it had loaded; the load listeners show it when the
     * matching type arrives, and loadAd or a successful show clears it.
     */
    private String pendingShow				= null;

    /**
     * Start of the current foreground session in epoch milliseconds, or 0 when no session is open.
     */
    public static long elapsedTime = 0;

    /**
     * Callbacks implemented in the native library; the ad listeners call them directly rather than
     * posting them to the GL thread.
     */
    public native void	onDidCloseAd(String type);
    public native void	onDidFailToReceiveAdWithError(String type, String message);
    public native void	onDidReceiveAd(String type);
    public native void	onDidStartAd(String type);

    public native void	onDidRewardedAd(String type, String rewardType, double amount);

    /**
     * Result hooks for the wall post, app request and permission flows; requestPermissions is the
     * shown caller of onConfirmPermissions.
     */
    public static native void onPostWall(boolean success, String errMsg);

    public static native void onAppReqResult(boolean success, String requestID);

    public static native void onConfirmPermissions(boolean result);

    public static native void nativeOnWindowFocus();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both window flags are added before super.onCreate so the layout can extend over the full
        // screen when the activity builds its views.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // The Cocos2d-x base builds the view tree here through init, so mSurfaceViewPlaceHolder
        // exists before the proxies below receive it.
        super.onCreate(savedInstanceState);
        try {
            // Logs a Base64 SHA digest of each signing certificate under the "KeyHash:" tag; a
            // missing package or digest algorithm only skips the logging.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for(Signature signature : info.signatures){
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }

        // Both statics are set before any module is wired, because the static entry points read
        // them.
        appContext = this;
        instance = this;

        Application application = this.getApplication();
        // Shared adapter that sends module callbacks to the GL thread, so they reach native game
        // code on the renderer thread; modules with their own queue interface get separate
        // adapters below that do the same thing.
        CommonGLQueueMessage glQueueMsg = new CommonGLQueueMessage()
        {
            @Override
            public void run(Runnable runnable)
            {
                GameActivity.this.runOnGLThread(runnable);
            }
        };

        ShareHelper.setQueueMessage(glQueueMsg);
        ShareHelper.setActivity(this);

        SSGamePatcher.setActivity(this);
        SSGamePatcher.setApplication(application);
        SSGamePatcher.setQueueMessage(new SSGamePatcher.SSGamePatcherQueueMessage()
        {
            @Override
            public void run(Runnable runnable)
            {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        SSGameContentProxy.setApplication(application);
        SSGameContentProxy.setQueueMessage(new SSGameContentProxy.SSGameContentProxyQueueMessage()
        {
            @Override
            public void run(Runnable runnable)
            {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        SSGameProperty.setApplication(application);
        SSGameProperty.setEncryptMode(true);

        // The movie player, camera and media player all draw into the placeholder created in init.
        MoviePlayerProxy.setPlaceHolder(mSurfaceViewPlaceHolder);
        MoviePlayerProxy.setQueueMessage(glQueueMsg);

        CameraProxy.setPlaceHolder(mSurfaceViewPlaceHolder);
        CameraProxy.setQueueMessage(glQueueMsg);

        SSGameImagePicker.setActivity(this);
        SSGameImagePicker.setQueueMessage(glQueueMsg);

        SSGameMediaPlayer.setActivity(this);
        SSGameMediaPlayer.setLayoutParent(mSurfaceViewPlaceHolder);
        SSGameMediaPlayer.setQueueMessage(glQueueMsg);

        SSGameAppLaunch.setApplication(application);
        SSGameAppLaunch.setQueueMessage(new SSGameAppLaunch.SSGameAppLaunchQueueMessage()
        {
            @Override
            public void run(Runnable runnable)
            {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        SSGameUtils.setApplication(application);
        SSGameUtils.setActivity(this);

        SSGameLocalPush.setApplication(application);

        SSGamePush.setApplication(application);
        SSGamePush.setBadgeCnt(0);

        SSGameIAP.setApplication(application);
        SSGameIAP.setActivity(this);
        SSGameIAP.initIAP("YOUR_BASE64_PUBLIC_KEY", Constants.mPublishingStore);
        SSGameIAP.setQueueMessage(new CommonGLQueueMessage()
        {
            @Override
            public void run(Runnable runnable)
            {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        SSGameKakaoLink.setActivity(this);

        SSGameMsgBox.setActivity(this);
        SSGameMsgBox.setQueueMessage(new SSGameMsgBox.SSGameMsgBoxQueueMessage()
        {
            @Override
            public void run(Runnable runnable)
            {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        SSGameIServiceAPI.setActivity(this);
        SSGameIServiceAPI.setQueueMessage(new SSGameIServiceAPI.SSGameIServiceAPIQueueMessage()
        {
            @Override
            public void run(Runnable runnable)
            {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        // CouponManager and SSBoardLauncher are set up with the CMS id before their GL-facing
        // wrappers receive the activity and queue.
        CouponManager.initialize(this, Constants.mCmsId, Constants.mCouponExternalPath);
        SSGameCoupon.setActivity(this);
        SSGameCoupon.setQueueMessage(new SSGameCoupon.SSGameCouponQueueMessage()
        {
            @Override
            public void run(Runnable runnable)
            {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        SSBoardLauncher.initialize(this, Constants.mCmsId);
        SSGameBoard.setActivity(this);
        SSGameBoard.setQueueMessage(new SSGameBoard.SSGameBoardQueueMessage()
        {
            @Override
            public void run(Runnable runnable)
            {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        // The ads SDK is started last; no ad is requested here, because ads are loaded only
        // through cacheAd or showAd.
        MobileAds.initialize(GameActivity.this);
    }

    @Override
    public void init() {

        // Builds the tree root FrameLayout containing the placeholder, the edit text and adLayout;
        // FrameLayout draws later children on top, so adLayout with the GL view sits above the
        // placeholder and edit text.
        ViewGroup.LayoutParams framelayout_params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout framelayout = new FrameLayout(this);
        framelayout.setLayoutParams(framelayout_params);

        mSurfaceViewPlaceHolder = new FrameLayout(this);
        framelayout.addView(mSurfaceViewPlaceHolder, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        ViewGroup.LayoutParams edittext_layout_params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        Cocos2dxEditText edittext = new Cocos2dxEditText(this);
        edittext.setLayoutParams(edittext_layout_params);

        // ...add to FrameLayout
        framelayout.addView(edittext);

        // adLayout wraps the GL view so initBannerView can later add a banner anchored to its
        // bottom edge.
        adLayout = new RelativeLayout(this);

        // Cocos2dxGLSurfaceView
        mGLSurfaceView = this.onCreateView();

        // the GL view sits in the ad layout so banners can be drawn above it
        this.adLayout.addView(mGLSurfaceView);
        framelayout.addView(this.adLayout);

        // The renderer receives the environment JSON built by getEnvJson.
        this.mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer(this.getEnvJson()));
        this.mGLSurfaceView.setCocos2dxEditText(edittext);

        // Set framelayout as the content view
        setContentView(framelayout);
    }

    @Override
    public DesignedOrientation getDesignedOrientation() {
        return DesignedOrientation.Landscape;
    }

    @Override
    public JSONObject getEnvJson() {
        // Returns whatever was put before a JSONException, so a failure on the second put still
        // yields an object holding cmsid.
        JSONObject env = new JSONObject();
        try {
            env.put("cmsid", Constants.mCmsId);
            env.put("marketid", Constants.mStore);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return env;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the session timer that onPause closes, then relays the resume to the movie and
        // camera proxies.
        useTimeLog(true);
        MoviePlayerProxy.relayOnResume();
        CameraProxy.relayOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the session timer and logs its length before relaying the pause to the proxies.
        useTimeLog(false);
        MoviePlayerProxy.relayOnPause();
        CameraProxy.relayOnPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed to both the image picker and the share helper after the
        // base class handles it.
        SSGameImagePicker.onSSGameImagePickerActivityResult(requestCode, resultCode, data);
        ShareHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    static void requestGift() {
        // TODO: GIFT REQUEST
    }

    static void shareOnWall() {
        //TODO: SHARE ON WALL
    }

    private static void onNoopEvent() {
    }

    private static void onNoopEventAlt() {
    }

    public static Context getContext() {
        return GameActivity.appContext;
    }

    public static String getCmsId(){
        return Constants.mCmsId;
    }

    public static String getPkgName() {
        return GameActivity.instance.getPackageName();
    }

    public static String getAppId(){
        return Constants.mAppId;
    }

    public static String getStore(){
        return Constants.mStore;
    }

    /**
     * Native entry point that posts requestGift to the UI thread.
     */
    public static void appRequestGift(String[] targets, String title, String message, String data) {
        instance.mHandler.post(new Runnable() {
            public void run() {
                GameActivity.requestGift();
            }
        });
    }

    /**
     * Native entry point that posts shareOnWall to the UI thread.
     */
    public static void postOnWall(String baseUrl, String accessToken, String token, String dbKey) {
        instance.mHandler.post(new Runnable() {
            public void run() {
                GameActivity.shareOnWall();
            }
        });
    }

    /**
     * The permission dialog is built on the UI thread, so the native call only posts
     * requestPermissions.
     */
    public static void confirmPermissions() {

        instance.mHandler.post(new Runnable() {
            public void run() {
                instance.requestPermissions();
            }
        });
    }

    /**
     * Reports true to native on each of its three paths: when checkLanguage is false, when the
     * dialog is not due to be shown, or after the user taps the dialog, which also clears the show
     * flag so later calls take the second path.
     */
    private void requestPermissions()
    {
        PermissionManager.inst().setActivity(GameActivity.this);
        PermissionManager.inst().initPermissionList();

        if (PermissionManager.inst().checkLanguage() == false) {
            GameActivity.onConfirmPermissions(true);
            return;
        }

        if (PermissionManager.inst().showPermissonDialog() == false) {
            GameActivity.onConfirmPermissions(true);
            return;
        }

        this.permissionDialog = new PermissionDialog(GameActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionManager.inst().setShowPermissonDialog(false);

                permissionDialog.dismiss();
                GameActivity.onConfirmPermissions(true);
            }
        });

        // The dialog cannot be cancelled, so the tap handler is the only way this path reaches
        // onConfirmPermissions.
        this.permissionDialog.setCancelable(false);
        this.permissionDialog.show();
    }

    /**
     * Posts banner creation to the UI thread; loadBanner does nothing until this has run.
     */
    public static void initAdmob(String items, String token, String itemsCount) {
        instance.mHandler.post(new Runnable() {
            public void run() {
                instance.initBannerView();
            }
        });
    }

    /**
     * Adds a bottom-centered banner to adLayout and brings it in front of the GL view; the banner
     * starts unloaded, so showAdInternal keeps it hidden until its listener reports a load.
     */
    private void initBannerView() {
        this.bannerAd = new AdView(GameActivity.instance);
        if (this.bannerAd != null) {
            this.bannerAd.setAdSize(AdSize.BANNER); // 광고 크기 옵션 설정
            bannerAd.setAdUnitId(getString(R.string.banner_ad_unit_id)); // 배너용 광고 아이디 설정
            RelativeLayout.LayoutParams param =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            param.bottomMargin = 0;
            param.addRule(RelativeLayout.CENTER_HORIZONTAL);
            this.bannerAd.setLayoutParams(param);

            this.adLayout.addView(this.bannerAd);
            this.adLayout.bringChildToFront(this.bannerAd);
        }
        bannerLoaded = false;
    }

    /**
     * Repeats the module wiring from onCreate, except CameraProxy, SSGameImagePicker,
     * SSGameMediaPlayer and MobileAds.
     */
    private void initSdks() {
        Application application = getApplication();
        CommonGLQueueMessage glQueueMsg = new CommonGLQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                runOnGLThread(runnable);
            }
        };

        ShareHelper.setQueueMessage(glQueueMsg);
        ShareHelper.setActivity(this);

        SSGamePatcher.setActivity(this);
        SSGamePatcher.setApplication(application);
        SSGamePatcher.setQueueMessage(new SSGamePatcher.SSGamePatcherQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                runOnGLThread(runnable);
            }
        });

        SSGameContentProxy.setApplication(application);
        SSGameContentProxy.setQueueMessage(new SSGameContentProxy.SSGameContentProxyQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                runOnGLThread(runnable);
            }
        });

        SSGameProperty.setApplication(application);
        SSGameProperty.setEncryptMode(true);

        MoviePlayerProxy.setPlaceHolder(mSurfaceViewPlaceHolder);
        MoviePlayerProxy.setQueueMessage(glQueueMsg);

        SSGameAppLaunch.setApplication(application);
        SSGameAppLaunch.setQueueMessage(new SSGameAppLaunch.SSGameAppLaunchQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                runOnGLThread(runnable);
            }
        });

        SSGameUtils.setApplication(application);
        SSGameUtils.setActivity(this);

        SSGameLocalPush.setApplication(application);

        SSGamePush.setApplication(application);
        SSGamePush.setBadgeCnt(0);

        SSGameIAP.setApplication(application);
        SSGameIAP.setActivity(this);
        SSGameIAP.initIAP("YOUR_BASE64_PUBLIC_KEY", Constants.mPublishingStore);
        SSGameIAP.setQueueMessage(new CommonGLQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                runOnGLThread(runnable);
            }
        });

        SSGameKakaoLink.setActivity(this);

        SSGameMsgBox.setActivity(this);
        SSGameMsgBox.setQueueMessage(new SSGameMsgBox.SSGameMsgBoxQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                runOnGLThread(runnable);
            }
        });

        SSGameIServiceAPI.setActivity(this);
        SSGameIServiceAPI.setQueueMessage(new SSGameIServiceAPI.SSGameIServiceAPIQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                runOnGLThread(runnable);
            }
        });

        CouponManager.initialize(this, Constants.mCmsId, Constants.mCouponExternalPath);
        SSGameCoupon.setActivity(this);
        SSGameCoupon.setQueueMessage(new SSGameCoupon.SSGameCouponQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                runOnGLThread(runnable);
            }
        });

        SSBoardLauncher.initialize(this, Constants.mCmsId);
        SSGameBoard.setActivity(this);
        SSGameBoard.setQueueMessage(new SSGameBoard.SSGameBoardQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                runOnGLThread(runnable);
            }
        });

    }

    /**
     * Same rules as isAdAvailable: "banner" counts as loaded whether or not it has arrived, and
     * unknown types or missing ad objects give false.
     */
    private boolean isAdLoaded(String type) {
        if (type.equals("banner")) {
            return true;
        }
        if (type.equals("interstitial")) {
            if (interstitialAd != null) {
                return interstitialAd.isLoaded();
            }
        } else if (type.equals("rewarded") && rewardedAd != null) {
            return rewardedAd.isLoaded();
        }
        return false;
    }

    /**
     * Native query: "banner" returns true unconditionally, interstitial and rewarded return their
     * ad object's isLoaded, or false if no load has started, and any other type returns false.
     */
    public static boolean isAdAvailable(String type) {
        if (type.equals("banner")) {
            return true;
        }

        if (type.equals("interstitial")) {
            boolean ret = false;
            if (instance.interstitialAd != null) {
                ret = instance.interstitialAd.isLoaded();
            }
            return ret;
        }

        if (type.equals("rewarded")) {
            boolean ret = false;
            if (instance.rewardedAd != null) {
                ret = instance.rewardedAd.isLoaded();
            }
            return ret;
        }
        return false;
    }

    /**
     * Native entry point that posts loadAd for the given type to the UI thread.
     */
    public static void cacheAd(final String type) {
        instance.mHandler.post(new Runnable() {
            @Override
            public void run() {
                instance.loadAd(type);
            }
        });
    }

    /**
     * Unknown types load nothing. pendingShow is cleared on every call, so a plain cache request
     * cancels an earlier deferred show: showAd("rewarded") before it loads sets pendingShow to
     * "rewarded", a following cacheAd("interstitial") clears it, and the rewarded ad then loads
     * without being shown.
     */
    private void loadAd(String type) {
        if (type.equals("banner")) {
            loadBanner();
        } else if (type.equals("interstitial")) {
            loadInterstitial();
        } else if (type.equals("rewarded")) {
            loadRewarded();
        }
        pendingShow = null;
    }

    /**
     * Only acts when initAdmob has created the banner; otherwise no request is made and native
     * code receives no callback.
     */
    private void loadBanner() {
        if (this.bannerAd != null) {
            this.bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The flag is set before showAdInternal runs, so a deferred banner show passes
                    // its loaded check.
                    bannerLoaded = true;
                    if ("banner".equals(pendingShow)) {
                        showAdInternal("banner");
                    }
                    onDidReceiveAd("banner");
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    Log.d(logTag, "error code. " + error);
                    onDidFailToReceiveAdWithError("banner", "error code. " + error);
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                }
            });

            AdRequest newAdRequest = new AdRequest.Builder().build();
            this.bannerAd.loadAd(newAdRequest);

        }
    }

    /**
     * Each call replaces the interstitial with a new object and starts a load, and closing a shown
     * interstitial calls this again so the next one is preloaded.
     */
    private void loadInterstitial() {
        interstitialAd = new InterstitialAd(GameActivity.instance);
        if (interstitialAd != null) {
            interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(logTag, "interstitial - onAdLoaded");
                    if ("interstitial".equals(pendingShow)) {
                        showAdInternal("interstitial");
                    }
                    onDidReceiveAd("interstitial");
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    // errorMessage gives an empty string for unmapped codes, so such a failure
                    // reads "interstitial - onAdFailedToLoad ()".
                    final String msg = String.format("interstitial - onAdFailedToLoad (%s)", errorMessage(error));
                    Log.d(logTag, msg);
                    onDidFailToReceiveAdWithError("interstitial", msg);
                }

                @Override
                public void onAdOpened() {
                    onDidStartAd("interstitial");
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    onDidCloseAd("interstitial");
                    // The reload happens after native code has been told of the close.
                    loadInterstitial();
                }
            });

            AdRequest newAdRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(newAdRequest);
        } else {
            Log.d(logTag, "error init admob(interstitial)");
        }
    }

    private void loadRewarded() {
        Log.d(logTag, "internalLoadRewardedAd");

        // A new rewarded object is made per load; showAdInternal attaches the reward and close
        // callbacks only when it shows this ad.
        rewardedAd = new RewardedAd(GameActivity.instance, getString(R.string.rewarded_ad_unit_id));
        if (rewardedAd != null) {
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {

                @Override
                public void onRewardedAdLoaded() {
                    if ("rewarded".equals(pendingShow)) {
                        showAdInternal("rewarded");
                    }
                    onDidReceiveAd("rewarded");
                }

                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    final String msg = String.format("rewarded - onAdFailedToLoad (%s)", errorMessage(errorCode));
                    Log.d(logTag, msg);
                    onDidFailToReceiveAdWithError("rewarded", msg);
                }
            };

            AdRequest newAdRequest = new AdRequest.Builder().build();
            rewardedAd.loadAd(newAdRequest, adLoadCallback);
        }
    }

    /**
     * Native entry point that posts hideBanner to the UI thread.
     */
    public static void hideAd(final String type) {
        instance.mHandler.post(new Runnable() {
            @Override
            public void run() {
                instance.hideBanner(type);
            }
        });
    }

    /**
     * Only the banner can be hidden; other types are ignored. GONE leaves the banner loaded, so a
     * later banner show makes it visible again at once.
     */
    private void hideBanner(String type) {
        if (type.equals("banner")) {
            if (bannerAd != null) {
                bannerAd.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens an SMS composer with the message prefilled. A device with no messaging app, such as a
     * tablet, opens nothing.
     */
    public static void sendInvitationWithSMS(final String message) {
        // Posted to the UI thread because native code calls this method and the activity is
        // started from here.
        GameActivity.instance.mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("sms_body", message);
                intent.setType("vnd.android-dir/mms-sms");
                try {
                    GameActivity.instance.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
    }

    /**
     * Entering stores the start time; leaving with an open session logs its whole seconds and
     * resets the start to 0, so a second pause without a resume logs nothing. Example: resumed at
     * 10000 ms and paused at 12500 ms gives 2500 ms, runTime 2, and a "tts" entry with stime 2; a
     * session of 800 ms gives runTime 0 and logs nothing, though the timer is still reset.
     */
    public static void useTimeLog(boolean enter) {
        if (enter) {
            GameActivity.elapsedTime = System.currentTimeMillis();
        } else if (enter == false && elapsedTime > 0) {

            long calcTime = System.currentTimeMillis() - GameActivity.elapsedTime;
            GameActivity.elapsedTime = 0;
            long runTime = calcTime / 1000;

            if (runTime > 0) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("event", "tts");
                    jsonObject.put("time", WebLog.getStringTime());
                    jsonObject.put("stime", runTime);
                    WebLog.inst().addLog(jsonObject.toString());
                } catch (JSONException e) {
                    // An entry that fails to build as JSON is dropped; the timer was already reset
                    // above.
                    return;
                }
            }
        }
    }

    /**
     * Maps the four AdRequest error codes to readable text; any other code yields an empty string.
     */
    private static String errorMessage(int errorCode) {
        String errStr = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errStr = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errStr = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errStr = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errStr = "No fill";
                break;
        }
        return errStr;
    }

    /**
     * Native entry point that posts showAdInternal to the UI thread.
     */
    public static void showAd(final String type) {
        GameActivity.instance.mHandler.post(new Runnable() {
            @Override
            public void run() {
                instance.showAdInternal(type);
            }
        });
    }

    /**
     * Shows the ad if it has loaded; otherwise it starts a load and records the type so the load
     * listener shows it. Example: showAd("interstitial") before any load finds interstitialAd
     * null, calls loadInterstitial, and sets pendingShow to "interstitial"; onAdLoaded then calls
     * back in, finds isLoaded true, shows the ad and clears pendingShow.
     */
    private void showAdInternal(String type) {
        boolean bannerShown = false;
        boolean adShown = false;
        if (type.equals("banner")) {
            if (bannerAd != null) {
                if (bannerLoaded) {
                    bannerAd.setVisibility(View.VISIBLE);
                    bannerShown = true;
                }
            }
        } else if (type.equals("interstitial")) {
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    adShown = true;
                    interstitialAd.show();
                }
            }
        } else if (type.equals("rewarded")) {
            if (rewardedAd != null) {
                if (rewardedAd.isLoaded()) {
                    adShown = true;
                    // The reward, open and close events go to native code only through this
                    // callback, which is attached at show time rather than at load time.
                    RewardedAdCallback adCallback = new RewardedAdCallback() {

                        @Override
                        public void onRewardedAdClosed() {
                            onDidCloseAd("rewarded");
                        }

                        @Override
                        public void onUserEarnedReward(@NonNull final RewardItem rewardItem) {
                            onDidRewardedAd("rewarded", rewardItem.getType(), rewardItem.getAmount());
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                        }

                        @Override
                        public void onRewardedAdOpened() {
                            onDidStartAd("rewarded");
                        }
                    };
                    rewardedAd.show(GameActivity.instance, adCallback);
                }
            }
        }

        // Each unsuccessful show starts a fresh load, replacing the current ad object even if a
        // load is already in progress.
        if (adShown || bannerShown) {
            pendingShow = null;
        } else {
            // not ready yet: start loading and show once it arrives
            loadAd(type);
            // Must come after loadAd, which clears pendingShow; reversing the two lines would lose
            // the deferred show. For a banner that initAdmob never created, loadAd does nothing
            // and the value stays set.
            pendingShow = type;
        }
    }

    /**
     * Id 1 gives a spinner dialog that cannot be cancelled; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingDialog.setMessage("AD Loading...Please Wait...");
                loadingDialog.setCancelable(false);
                return loadingDialog;
        }
        return null;
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The plain GL view returned here is placed inside adLayout by init, below any banner.
        return new Cocos2dxGLSurfaceView(this);
    }

}
