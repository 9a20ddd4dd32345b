/*
 * Checks the board dialog that SSGameBoard.showBoardPage opens: the page URL it loads into the
 * wv_main WebView, and the commands its WebViewClient intercepts. The page URL is built from the
 * set and post ids plus a query of player, board, user and device fields. Commands arrive as
 * navigations to the board's own scheme. Closing by the close command, by the error page's OK
 * button or by the back key must dismiss the dialog and call the game's onSSGameBoardViewClose.
 * Each test starts the game fresh and logs the player out afterwards, because the API instance
 * keeps the player between tests.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.HashSet;

import kr.co.sysavan.babysharkjump.base.Constants;
import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.ssboard.R;
import kr.co.sysavan.sspatcher.SysaVanApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class SSGameBoardTest {
    private GameActivity activity;

    @Before
    public void start() {
        activity = Host.startGame().get();
    }

    @After
    public void logout() {
        SysaVanApi.inst().playerLogout();
    }

    /**
     * Always uses set1, post2 and fixed image URLs, so only the page kind, board title and user
     * name vary between tests. The dialog must already be showing before a test goes on.
     */
    private Dialog openBoard(boolean writePage, String title, String userName) {
        Host.onGL(activity, () -> SSGameBoard.showBoardPage("set1", "post2", title, "http://img.example/b.png",
                writePage, userName, "Captain", "http://img.example/u.png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static WebView web(Dialog dialog) {
        return dialog.findViewById(R.id.wv_main);
    }

    private static void navigate(Dialog dialog, String url) {
        WebView view = web(dialog);
        // True means the client took the URL itself instead of letting the WebView load it; both
        // commands and plain links reach the board code this way.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
    }

    @Test
    public void boardPageLoadsTheBoardAndCloseCommandTellsTheGame() {
        SysaVanApi.inst().setPlayer("realm", "priv-1", "pub-1", "Shark");
        Dialog dialog = openBoard(true, "Free Board", "Baby");

        Uri url = Uri.parse(shadowOf(web(dialog)).getLastLoadedUrl());
        // Clearing the query leaves the base URL, and a write page appends /write to the set and
        // post path.
        assertEquals("https://board.apps.example/set1/post2/write", url.buildUpon().clearQuery().build().toString());
        // The key set must match exactly, so an added or renamed parameter breaks this check.
        assertEquals(new HashSet<>(Arrays.asList("player_key", "board_title", "name", "title", "image_url",
                "board_image_url", "os", "os_ver", "app_ver", "app_id")), url.getQueryParameterNames());
        // The player_key sent is the second setPlayer argument, not the third.
        assertEquals("priv-1", url.getQueryParameter("player_key"));
        assertEquals("Free Board", url.getQueryParameter("board_title"));
        assertEquals("Baby", url.getQueryParameter("name"));
        assertEquals("Captain", url.getQueryParameter("title"));
        assertEquals("http://img.example/u.png", url.getQueryParameter("image_url"));
        assertEquals("http://img.example/b.png", url.getQueryParameter("board_image_url"));
        assertEquals("android", url.getQueryParameter("os"));
        assertEquals("35", url.getQueryParameter("os_ver"));
        assertEquals("1.0", url.getQueryParameter("app_ver"));
        assertEquals(Constants.mCmsId, url.getQueryParameter("app_id"));

        navigate(dialog, "ssboard://board?action=close");
        // The game's close callback must arrive, and the dialog must then be gone.
        assertNotNull(Host.awaitNative("onSSGameBoardViewClose"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void errorPageOkAndBackCloseTheBoard() {
        Dialog dialog = openBoard(false, "t", null);
        WebView view = web(dialog);
        // A host lookup failure on the loaded page must show the loading-failed panel instead of
        // leaving a blank WebView.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", shadowOf(view).getLastLoadedUrl());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rl_loading_failed).getVisibility());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertNotNull(Host.awaitNative("onSSGameBoardViewClose"));
        assertFalse(dialog.isShowing());

        // Clearing the recorded calls makes the next await see only the close from the back key,
        // not the earlier one from the OK button.
        NativeGame.clear();
        Dialog second = openBoard(false, "t", null);
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(Host.awaitNative("onSSGameBoardViewClose"));
        assertFalse(second.isShowing());
    }

    @Test
    public void queryDropsNullKeyAndEncodesValues() {
        SysaVanApi.inst().playerLogout();
        // The player is logged out and the name is empty, so both player_key and name must be left
        // out of the query, not sent with empty values.
        Dialog dialog = openBoard(false, "Q&A 게시판", "");

        String loaded = shadowOf(web(dialog)).getLastLoadedUrl();
        Uri url = Uri.parse(loaded);
        assertEquals("https://board.apps.example/set1/post2", url.buildUpon().clearQuery().build().toString());
        // The ampersand in the title must be escaped as %26 so it cannot split the query, and the
        // space is sent as a plus.
        assertTrue(loaded, loaded.contains("board_title=Q%26A+%EA%B2%8C%EC%8B%9C%ED%8C%90"));
        assertFalse(loaded, loaded.contains("player_key"));
        assertNull(url.getQueryParameter("name"));
    }

    @Test
    public void sameCommandWithinTwoSecondsIsSkipped() {
        Dialog dialog = openBoard(false, "t", null);
        String board = shadowOf(web(dialog)).getLastLoadedUrl();

        navigate(dialog, "ssboard://board?action=none");
        assertEquals(board, shadowOf(web(dialog)).getLastLoadedUrl());
        // The upper-case form counts as the same command sent again within two seconds, so it is
        // skipped and the page stays put.
        navigate(dialog, "ssboard://board?action=NONE");
        assertEquals(board, shadowOf(web(dialog)).getLastLoadedUrl());
        // A normal https link is still intercepted, but the client loads it into the same view and
        // keeps the dialog open.
        navigate(dialog, "https://board.apps.example/set1/post3");
        assertEquals("https://board.apps.example/set1/post3", shadowOf(web(dialog)).getLastLoadedUrl());
        assertTrue(dialog.isShowing());
    }
}
