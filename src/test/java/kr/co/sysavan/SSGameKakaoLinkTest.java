/*
 * Checks the Kakao link bridge. Links are started as ACTION_VIEW intents with kakaolink or
 * storylink URIs whose query holds the message, the app info and a JSON metainfo list built from
 * the rows added in setUp. A link only opens when an app handling the scheme is installed, which
 * the tests simulate through the shadow package manager. The caller's key=value pair is appended
 * to each row's execute URL. A later launch passes that URL to checkAppLaunchData, which yields
 * the value only for the key the last openAppLink used.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import kr.co.sysavan.babysharkjump.base.GameActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SSGameKakaoLinkTest {
    private GameActivity activity;

    @Before
    public void setUp() {
        activity = Host.startGame().get();
        Host.onGL(activity, () -> {
            // The metadata is static, so it is cleared before the two rows are added in a known
            // order.
            SSGameKakaoLink.clearMetaDatas();
            // The fourth argument becomes the row's executeurl. Rows appear in metainfo in the
            // order they were added.
            SSGameKakaoLink.addMetaData("android", "phone", "market://details?id=jump", "babyshark://run");
            SSGameKakaoLink.addMetaData("ios", "pad", "https://apps.example/jump", "babyshark://pad");
        });
    }

    /** Installs an app that opens links of the scheme, as KakaoTalk and KakaoStory do. */
    private void install(String pkg, String scheme) {
        // Both an activity and a VIEW filter for the scheme are needed for scheme lookups to
        // resolve to this package.
        ComponentName link = new ComponentName(pkg, pkg + ".Link");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        // Android matches implicit VIEW intents only against filters that include
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(link);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(link, filter);
    }

    private Uri nextLink() {
        // If no activity was started, intent is null and getAction throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    private static JSONArray metaInfo(Uri link) throws Exception {
        // The metainfo parameter is a JSON object that wraps an array under the same name.
        return new JSONObject(link.getQueryParameter("metainfo")).getJSONArray("metainfo");
    }

    @Test
    public void appLinkCarriesTheAppDataThatTheNextLaunchReadsBack() throws Exception {
        install("com.kakao.talk", "kakaolink");
        // Results leave the GL-thread lambda through an array, because a lambda cannot assign
        // local variables.
        boolean[] installed = new boolean[2];
        Host.onGL(activity, () -> {
            installed[0] = SSGameKakaoLink.getIsInstalled();
            installed[1] = SSGameKakaoLink.getIsStoryInstalled();
            SSGameKakaoLink.openAppLink("Jump Game", "Jump with me!", "stage", "3");
        });
        assertTrue(installed[0]);
        // Only the talk app was installed, so the story check is false.
        assertFalse(installed[1]);
        Uri link = nextLink();
        assertEquals("kakaolink://sendurl", link.getScheme() + "://" + link.getHost());
        assertEquals("2.0", link.getQueryParameter("apiver"));
        assertEquals("app", link.getQueryParameter("type"));
        assertEquals("Jump with me!", link.getQueryParameter("msg"));
        assertEquals("Jump Game", link.getQueryParameter("appname"));
        assertEquals(activity.getPackageName(), link.getQueryParameter("appid"));
        String executeUrl = metaInfo(link).getJSONObject(0).getString("executeurl");
        // stage=3 was appended to the first row's execute URL as a query.
        assertEquals("babyshark://run?stage=3", executeUrl);

        // The friend's game starts from the link; the saved key survives a restart.
        GameActivity again = Host.startGame().get();
        Host.onGL(again, () -> SSGameKakaoLink.checkAppLaunchData(executeUrl));
        // A new activity still reads back 3, so the saved key outlives the activity.
        assertEquals("3", SSGameKakaoLink.getAppLaunchData());
        Host.onGL(again, () -> {
            SSGameKakaoLink.clearAppLaunchData();
            SSGameKakaoLink.checkAppLaunchData("babyshark://run?stage=4");
        });
        // clearAppLaunchData drops the key as well, so stage=4 is not picked up.
        assertEquals("", SSGameKakaoLink.getAppLaunchData());
    }

    @Test
    public void messageBoxOpensTheLinkOnOkOnly() {
        install("com.kakao.talk", "kakaolink");
        Host.onGL(activity, () -> SSGameKakaoLink.openAppLinkWithMsgBox("Jump Game", "Jump!", "", "",
                "Invite", "Send to KakaoTalk?", "OK", "Cancel"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Send to KakaoTalk?", shadowOf(dialog).getMessage().toString());
        // Cancel dismisses the dialog without starting anything; idle() first runs the pending
        // main-looper work.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        Host.onGL(activity, () -> SSGameKakaoLink.openAppLinkWithMsgBox("Jump Game", "Jump!", "", "",
                "Invite", "Send to KakaoTalk?", "OK", "Cancel"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // OK sends the same link that openAppLink would.
        assertEquals("Jump!", nextLink().getQueryParameter("msg"));
    }

    @Test
    public void storyLinkPostsTheUrlInfo() throws Exception {
        install("com.kakao.story", "storylink");
        Host.onGL(activity, () -> {
            // The story info becomes the urlinfo JSON, with the image URL wrapped in the imageurl
            // array.
            SSGameKakaoLink.setStoryUrlInfo("Jump Game", "A jumping game", "https://img.example/icon.png", "app");
            SSGameKakaoLink.openStoryLink("I jumped 100 m!", "https://jump.example");
        });
        Uri link = nextLink();
        assertEquals("storylink", link.getScheme());
        assertEquals("I jumped 100 m!", link.getQueryParameter("post"));
        assertEquals("https://jump.example", link.getQueryParameter("url"));
        JSONObject info = new JSONObject(link.getQueryParameter("urlinfo"));
        assertEquals("A jumping game", info.getString("desc"));
        assertEquals("https://img.example/icon.png", info.getJSONArray("imageurl").getString(0));
    }

    @Test
    public void withoutKakaoNothingOpensAndWithoutAKeyTheMetaDataIsSentAsAdded() throws Exception {
        // Starts at true, so the assert proves getIsInstalled wrote false.
        boolean[] installed = { true };
        Host.onGL(activity, () -> {
            installed[0] = SSGameKakaoLink.getIsInstalled();
            SSGameKakaoLink.openAppLink("Jump Game", "Jump!", "stage", "3");
            SSGameKakaoLink.openAppLinkWithMsgBox("Jump Game", "Jump!", "stage", "3", "Invite", "Send?", "OK", "Cancel");
        });
        assertFalse(installed[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Without the app, not even the message box is shown.
        assertNull(ShadowAlertDialog.getLatestDialog());

        install("com.kakao.talk", "kakaolink");
        Host.onGL(activity, () -> SSGameKakaoLink.openAppLink("Jump Game", "Jump!", "", ""));
        JSONArray metas = metaInfo(nextLink());
        // With an empty key nothing is appended, so both rows keep their execute URLs exactly as
        // added.
        assertEquals("babyshark://run", metas.getJSONObject(0).getString("executeurl"));
        assertEquals("babyshark://pad", metas.getJSONObject(1).getString("executeurl"));
        Host.onGL(activity, () -> SSGameKakaoLink.checkAppLaunchData("babyshark://run?stage=3"));
        // The last link used an empty key, so stage=3 yields nothing.
        assertEquals("", SSGameKakaoLink.getAppLaunchData());
    }
}
