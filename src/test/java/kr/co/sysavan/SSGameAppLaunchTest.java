/*
 * Robolectric tests for how the game's app-launch bridge finds and starts other apps. Each test
 * starts the game through Host and fakes installed apps in the shadow package manager with
 * install. It then calls SSGameAppLaunch or AppLauncher and reads back the intent that was
 * started. start() drains the activities opened during startup, so getNextStartedActivity returns
 * only what the test itself caused.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.utils.AppLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SSGameAppLaunchTest {
    private GameActivity activity;
    private Application app;
    private ShadowPackageManager packages;

    @Before
    public void start() {
        activity = Host.startGame().get();
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
        // The loop body is empty on purpose: each call pops one started activity until none are
        // left.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start opened is not the launcher's
        }
    }

    /** Installs an app with one activity answering the filter. */
    private void install(String pkg, IntentFilter filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        packages.installPackage(info);
        // The single activity is named package + ".Main", the component the tests later expect to
        // start.
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
    }

    private static IntentFilter viewing(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }

    private static IntentFilter launcher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    /** Calls the bridge from the GL thread as the game does, and lets what it queued there run. */
    private Intent launched(Runnable call) {
        Host.onGL(activity, call);
        Host.onGL(activity, () -> { });
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void installAppOpensTheStorePageWithTheReferrer() {
        // The referrer is expected percent-encoded as one parameter, with the third argument as
        // utm_medium and the fourth as utm_campaign.
        Intent store = launched(() -> SSGameAppLaunch.installApp("sysavan.co.kr_other_android_googlemarket",
                "com.example.other", "banner", "spring"));
        assertEquals("market://details?id=com.example.other&referrer=" + Uri.encode(
                "utm_source=app_babysharkjump.googlemarket&utm_medium=banner&utm_campaign=spring"), store.getDataString());
    }

    @Test
    public void installedAppIsFoundByPackageOrByScheme() {
        install("com.example.other", viewing("otherapp"));
        // A name differing only in case resolves to the installed spelling; an uninstalled package
        // falls back to the app whose filter takes the URL's scheme, and with neither the result
        // is empty.
        assertEquals("com.example.other", SSGameAppLaunch.getProperPkgName("Com.Example.Other", ""));
        assertTrue(SSGameAppLaunch.isInstalled("com.example.other", ""));
        assertEquals("com.example.other", SSGameAppLaunch.getProperPkgName("com.example.gone", "otherapp://open"));
        assertFalse(SSGameAppLaunch.isInstalled("com.example.gone", "noneapp://open"));
        assertEquals("", SSGameAppLaunch.getProperPkgName("com.example.gone", ""));
    }

    @Test
    public void anInstalledPackageKeepsItsCaseAndStarts() {
        install("com.example.MixedCase", launcher());
        assertEquals("com.example.MixedCase", SSGameAppLaunch.getProperPkgName("com.example.MixedCase", ""));
        // AppLauncher.Run is called on the test thread, not through launched, and its start is
        // read right after.
        assertTrue(AppLauncher.Run("sysavan.co.kr_other_android_googlemarket", "com.example.MixedCase", "", "com.example.MixedCase"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.MixedCase", "com.example.MixedCase.Main"), started.getComponent());
    }

    @Test
    public void runAppTriesPackageWithUrlThenPackageThenUrl() {
        install("com.example.deep", viewing("deepapp"));
        install("com.example.plain", launcher());

        // com.example.deep handles deepapp, so the URL goes to that package with its data kept.
        Intent deep = launched(() -> SSGameAppLaunch.runApp("deepapp://stage/3", "com.example.deep"));
        assertEquals("deepapp://stage/3", deep.getDataString());
        assertEquals("com.example.deep", deep.getPackage());

        // com.example.plain has only a launcher filter, so its main activity starts and the URL is
        // dropped.
        Intent plain = launched(() -> SSGameAppLaunch.runApp("plainapp://stage/3", "com.example.plain"));
        assertEquals(new ComponentName("com.example.plain", "com.example.plain.Main"), plain.getComponent());
        assertEquals(Intent.ACTION_MAIN, plain.getAction());

        // An uninstalled package leaves the intent without a package, so any handler of the
        // deepapp scheme may take it.
        Intent byUrl = launched(() -> SSGameAppLaunch.runApp("deepapp://stage/4", "com.example.gone"));
        assertEquals("deepapp://stage/4", byUrl.getDataString());
        assertNull(byUrl.getPackage());

        // With neither the package nor a handler for the scheme, nothing is started.
        assertNull(launched(() -> SSGameAppLaunch.runApp("noneapp://stage/4", "com.example.gone")));
    }
}
