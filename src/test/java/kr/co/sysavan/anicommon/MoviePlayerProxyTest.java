/*
 * Drives MoviePlayerProxy from the game's GL thread inside a started GameActivity, then checks
 * what it reports to native code and how the views change. The shadow of each MediaPlayer created
 * is collected in order, so the newest player is always the last entry. The movie's bytes are read
 * back over HTTP from LocalWebServer and compared with the source. Most tests call into the proxy,
 * make the placeholder's surfaces appear, and then wait on recorded native calls such as
 * prepare-complete or playing-info. tearDown ends the player so the next test starts without one.
 */
package kr.co.sysavan.anicommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.movie.MoviePlayerHelper;
import kr.co.sysavan.webserver.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.Host;
import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerProxyTest {
    /**
     * Filled by the create listener set in setUp; tests read the last entry as the player most
     * recently created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<GameActivity> game;
    private ViewGroup placeHolder;
    private ViewGroup adLayout;

    @Before
    public void setUp() {
        // The device's player learns the movie's length (10 min, longer than the waits below) from the stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Registered before startGame so no player created afterwards is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        game = Host.startGame();
        // The content root's children are taken by index: the first holds movie surfaces, and the
        // third holds the GL view as its first child along with the ad views.
        ViewGroup root = (ViewGroup) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        placeHolder = (ViewGroup) root.getChildAt(0);
        adLayout = (ViewGroup) root.getChildAt(2);
    }

    @After
    public void tearDown() {
        Host.onGL(game.get(), MoviePlayerProxy::endMoviePlayer);
    }

    /**
     * Runs the call on the GL thread, then shows the placeholder's surfaces, because a player is
     * not prepared until its surface appears.
     */
    private void onGL(Runnable call) {
        Host.onGL(game.get(), call);
        Host.showSurfaces(placeHolder);
    }

    /** Starts the player and waits for its local web server, so later commands are not held for it. */
    private void startPlayer() {
        Host.onGL(game.get(), MoviePlayerProxy::startMoviePlayer);
        // Gives up after 10 s instead of failing, so a test that needs the server then fails on
        // its own assertions.
        long end = System.currentTimeMillis() + 10000;
        while (!LocalWebServer.inst().isStarted() && System.currentTimeMillis() < end) {
            Host.idle();
        }
    }

    /** The player was given the URL, and the local web server serves the movie there, as a device's player reads it. */
    private void assertPlayedFrom(String url, byte[] movie) throws Exception {
        assertEquals(DataSource.toDataSource(url), players.get(players.size() - 1).getDataSource());
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(movie, in.readAllBytes());
        }
    }

    private int glColor() {
        // The GL view's background color shows whether the GL layer was made see-through for the
        // movie.
        return ((ColorDrawable) adLayout.getChildAt(0).getBackground()).getColor();
    }

    /** Waits for a playing info with these values (position at least minPosition). */
    private NativeGame.Call awaitInfo(boolean playing, int minPosition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (NativeGame.Call call : NativeGame.calls()) {
                // Args are a flag, the position and the length; any recorded info whose position
                // has reached minPosition matches, so earlier infos at smaller positions are
                // skipped.
                if (call.method.equals("nativeNotifyOnPlayingInfo") && call.args[0].equals(playing) && (int) call.args[1] >= minPosition) {
                    return call;
                }
            }
            Host.idle();
        }
        // Null on timeout, so callers fail through assertNotNull or a mismatch.
        return null;
    }

    private NativeGame.Call lastCall(String method) {
        List<NativeGame.Call> calls = Host.nativeCalls(game.get(), method);
        // Null when the method was never called, which tests compare against to assert that no
        // call happened.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    @Test
    public void assetMoviePlaysToTheEndBehindTheTranslucentGLView() throws Exception {
        onGL(() -> {
            MoviePlayerProxy.startMoviePlayer();
            MoviePlayerProxy.loadMovie("assets/movie/intro.mp4");
            MoviePlayerProxy.play();
        });

        NativeGame.Call prepared = Host.awaitNative("nativeNotifyOnPrepareComplete");
        // Prepare-complete args are a flag, the start position and the 600000 ms length given by
        // the media info provider.
        assertArrayEquals(new Object[] { false, 0, 600000 }, prepared.args);
        // The path assets/movie/intro.mp4 is served under /asset/ without the assets prefix, and
        // the bytes must equal the packaged asset.
        assertPlayedFrom(LocalWebServer.inst().getBaseUrl() + "/asset/movie/intro.mp4",
                game.get().getAssets().open("movie/intro.mp4").readAllBytes());
        assertEquals(true, lastCall("nativeNotifyOnPlayingInfo").args[0]);
        assertEquals(Color.TRANSPARENT, glColor());

        // Advancing the main looper ten minutes runs the player past its 600000 ms length, so it
        // completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertNotNull(Host.awaitNative("nativeNotifyOnMoviePlayerComplete"));

        Host.onGL(game.get(), MoviePlayerProxy::endMoviePlayer);
        assertEquals(0, placeHolder.getChildCount());
        // Ending the player removes the surfaces and gives the GL view its opaque background color
        // again.
        assertEquals(0xff1e3a5f, glColor());
    }

    @Test
    public void npkMovieSendsItsScreenShotAndIsServedFromThePackage() throws Exception {
        File npk = new File(game.get().getFilesDir(), "movies.npk");
        byte[] movie = "movie bytes".getBytes("UTF-8");
        byte[] shot = "first frame".getBytes("UTF-8");
        // Each package entry is a writeUTF name (2-byte length, then the name), a 4-byte
        // big-endian size and the raw bytes; here movie.mp4 and s.jpg hold 11 bytes each.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(npk))) {
            out.writeUTF("movie.mp4");
            out.writeInt(movie.length);
            out.write(movie);
            out.writeUTF("s.jpg");
            out.writeInt(shot.length);
            out.write(shot);
        }

        onGL(() -> {
            MoviePlayerProxy.startMoviePlayer();
            MoviePlayerProxy.loadMovieNPK(npk.getAbsolutePath(), "movie.mp4", "s.jpg");
        });

        // The s.jpg entry reaches the game as its raw bytes.
        assertArrayEquals(shot, (byte[]) Host.awaitNative("nativeNotifyOnScreenShotReceived").args[0]);
        assertArrayEquals(new Object[] { true, 0, 600000 }, Host.awaitNative("nativeNotifyOnPrepareComplete").args);
        // Package movies are served under /file, then the package's absolute path, then @npk/ and
        // the entry name.
        assertPlayedFrom(LocalWebServer.inst().getBaseUrl() + "/file" + npk.getAbsolutePath() + "@npk/movie.mp4", movie);
    }

    @Test
    public void commandsBeforePrepareRunInOrderOncePrepared() {
        // The server is started first so the queued commands below wait only for the surface.
        startPlayer();
        Host.onGL(game.get(), () -> {
            MoviePlayerProxy.loadMovie("intro.mp4");
            MoviePlayerProxy.play();
            MoviePlayerProxy.pause();
            MoviePlayerProxy.seek(1200);
        });
        // No surface has been shown yet, so nothing is prepared and no playing info has been sent.
        assertEquals(null, lastCall("nativeNotifyOnPlayingInfo"));

        Host.showSurfaces(placeHolder);
        assertNotNull(Host.awaitNative("nativeNotifyOnPrepareComplete"));
        // play, pause and seek(1200) run in order after prepare, leaving the movie paused at 1200
        // ms.
        assertArrayEquals(new Object[] { false, 1200, 600000 }, awaitInfo(false, 1200).args);
        assertEquals(false, players.get(players.size() - 1).isReallyPlaying());
    }

    @Test
    public void playerErrorsReachTheGameExceptTheIgnoredOne() {
        onGL(() -> {
            MoviePlayerProxy.startMoviePlayer();
            MoviePlayerProxy.loadMovie("intro.mp4");
        });
        assertNotNull(Host.awaitNative("nativeNotifyOnPrepareComplete"));
        ShadowMediaPlayer player = players.get(players.size() - 1);

        // Error -38 with extra 0 must not reach the game, while an unknown error with an I/O extra
        // must.
        player.invokeErrorListener(-38, 0);
        assertEquals(null, lastCall("nativeNotifyOnMoviePlayerError"));

        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertNotNull(Host.awaitNative("nativeNotifyOnMoviePlayerError"));
    }

    @Test
    public void pauseAndResumeOfTheGameResumeTheMovieWhereItWas() {
        onGL(() -> {
            MoviePlayerProxy.startMoviePlayer();
            MoviePlayerProxy.loadMovie("intro.mp4");
            MoviePlayerProxy.play();
        });
        assertNotNull(Host.awaitNative("nativeNotifyOnPrepareComplete"));
        Host.onGL(game.get(), () -> MoviePlayerProxy.seek(2000));
        assertNotNull(awaitInfo(true, 2000));

        game.pause();
        // Pausing the game releases the player, leaving its shadow in END.
        assertTrue(players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.END);
        // Clearing the recorded calls makes the waits below see only what happens after resume.
        NativeGame.clear();
        game.resume();
        Host.showSurfaces(placeHolder);

        assertNotNull(Host.awaitNative("nativeNotifyOnPrepareComplete"));
        // After resume the movie is prepared again, plays on from at least 2000 ms, and the GL
        // view is see-through again.
        assertNotNull(awaitInfo(true, 2000));
        assertEquals(Color.TRANSPARENT, glColor());
    }

    @Test
    public void aMoviePausedByTheGameStaysPausedOverPauseAndResumeOfTheGame() {
        onGL(() -> {
            MoviePlayerProxy.startMoviePlayer();
            MoviePlayerProxy.loadMovie("intro.mp4");
            MoviePlayerProxy.play();
        });
        assertNotNull(Host.awaitNative("nativeNotifyOnPrepareComplete"));
        Host.onGL(game.get(), () -> {
            MoviePlayerProxy.seek(2000);
            MoviePlayerProxy.pause();
        });
        // A pause issued after the seek leaves the movie stopped at 2000 ms.
        assertNotNull(awaitInfo(false, 2000));

        game.pause();
        NativeGame.clear();
        game.resume();
        Host.showSurfaces(placeHolder);
        assertNotNull(Host.awaitNative("nativeNotifyOnPrepareComplete"));
        // A pause the game asked for survives the game's own pause and resume.
        assertFalse(players.get(players.size() - 1).isReallyPlaying());
    }

    @Test
    public void aMoviePausedAfterPlayIsNotStartedByALoadAtAPosition() {
        startPlayer();
        // Uses MoviePlayerHelper directly, with its own SurfaceView, so loadMovie can be given a
        // start position.
        MoviePlayerHelper helper = new MoviePlayerHelper(game.get());
        SurfaceView view = new SurfaceView(game.get());
        placeHolder.addView(view);
        helper.setSurfaceView(view);
        MoviePlayerHelper.MovieSource movie = MoviePlayerHelper.MovieSource.createFromAssetPath("intro.mp4");
        helper.loadMovie(movie, 0);
        helper.play();
        helper.pause();
        Host.showSurfaces(placeHolder);

        // Reloading at 1000 ms after play then pause must leave the player stopped.
        helper.loadMovie(movie, 1000);
        Host.idle();
        assertFalse(players.get(players.size() - 1).isReallyPlaying());
        // Released here because tearDown only ends the proxy's player.
        helper.release();
    }

    @Test
    public void aMovieThatCannotBeOpenedIsNotPreparedWhenTheSurfaceComes() {
        startPlayer();
        // Setting the data source to the gone.mp4 URL throws IOException, so the player is left
        // without a movie.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LocalWebServer.inst().getBaseUrl() + "/asset/gone.mp4"), new IOException("not found"));
        Host.onGL(game.get(), () -> MoviePlayerProxy.loadMovie("gone.mp4"));
        // as on a device, a player that has no movie refuses to prepare
        players.get(players.size() - 1).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        // With the surface shown, no prepare-complete is reported for a movie that could not be
        // opened.
        Host.showSurfaces(placeHolder);
        assertEquals(null, lastCall("nativeNotifyOnPrepareComplete"));
    }
}
