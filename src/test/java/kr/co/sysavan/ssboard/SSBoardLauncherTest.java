/*
 * Launches SSBoardActivity from a started game with startSSBoardActivity and follows the intent.
 * The request code is kept, the intent resolves to a declared activity, and the built activity
 * loads a URL in its wv_main WebView. The URL's path joins the base URL with the boardset and
 * board uids, and its query carries the title, the player key and Constants.mCmsId as app_id. A
 * close command fed through the WebViewClient finishes the activity.
 */
package kr.co.sysavan.ssboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import kr.co.sysavan.babysharkjump.base.Constants;
import kr.co.sysavan.babysharkjump.base.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SSBoardLauncherTest {

    @Test
    public void boardActivityOpensTheBoardPageAndClosesOnCommand() {
        GameActivity game = Host.startGame().get();
        BoardParams params = new BoardParams().setUrl("https://board.apps.example").setBoardsetUid("s1")
                .setBoardUid("b2").setBoardTitle("News").setPlayerKey("priv-3");
        SSBoardLauncher.startSSBoardActivity(game, 4, params);

        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        // A non-null resolveActivity means the activity is declared in the manifest Robolectric
        // loaded; without it a real launch would fail.
        assertNotNull(game.getPackageManager().resolveActivity(started.intent, 0));
        SSBoardActivity board = Robolectric.buildActivity(SSBoardActivity.class, started.intent).setup().get();

        WebView view = board.findViewById(R.id.wv_main);
        Uri url = Uri.parse(shadowOf(view).getLastLoadedUrl());
        assertEquals("https://board.apps.example/s1/b2", url.buildUpon().clearQuery().build().toString());
        assertEquals("News", url.getQueryParameter("board_title"));
        assertEquals("priv-3", url.getQueryParameter("player_key"));
        assertEquals(Constants.mCmsId, url.getQueryParameter("app_id"));

        // The close URL goes straight to shouldOverrideUrlLoading, as the WebView would pass it on
        // navigation. Its return value is not checked, only that the activity is finishing.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "ssboard://board?action=close");
        assertTrue(board.isFinishing());
    }
}
