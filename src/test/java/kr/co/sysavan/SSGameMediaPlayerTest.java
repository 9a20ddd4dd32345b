/*
 * Robolectric tests that drive the movie player the way the native game does, calling
 * SSGameMediaPlayer on the GL thread, then check the states the game hears through
 * onSSGameMediaPlayerPlayState and the views left in the layout. setUp gives every media source
 * the same fixed duration, so a known stretch of main-looper time runs a movie to its end.
 * tearDown releases the player after each test so its static player state does not reach the next
 * one. Call play before reading a player, because mMoviePlayer is read only after the surface has
 * been shown and the looper has idled.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import kr.co.sysavan.babysharkjump.base.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SSGameMediaPlayerTest {
    private GameActivity activity;
    private ViewGroup placeHolder;

    @Before
    public void setUp() {
        // Every source reports a 5000 ms duration and no preparation delay, so five seconds of
        // looper time reach completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        activity = Host.startGame().get();
        // The placeholder is the first child of the content frame's first child. play expects the
        // movie's SurfaceView as its first child, and releasePlayer must leave it empty.
        placeHolder = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @After
    public void tearDown() {
        Host.onGL(activity, SSGameMediaPlayer::releasePlayer);
    }

    /** Starts the movie and returns its player once the surface is shown. */
    private MediaPlayer play(String url, boolean fromAsset) {
        Host.onGL(activity, () -> {
            SSGameMediaPlayer.initPlayer(false);
            SSGameMediaPlayer.playMovie(url, fromAsset);
        });
        assertTrue(placeHolder.getChildAt(0) instanceof SurfaceView);
        // The surfaces are shown and the looper idled before mMoviePlayer is read, so the player
        // exists and has been handed its source.
        Host.showSurfaces(placeHolder);
        Host.idle();
        return SSGameMediaPlayer.mMoviePlayer.getMediaPlayer();
    }

    /**
     * Keeps only the first argument of each play-state callback, in the order the game received
     * them.
     */
    private List<Object> states() {
        return Host.nativeCalls(activity, "onSSGameMediaPlayerPlayState").stream().map(call -> call.args[0]).collect(Collectors.toList());
    }

    @Test
    public void assetMoviePlaysInTheLayoutParentFromItsVideoSizeToTheEnd() {
        MediaPlayer player = play("movie/intro.mp4", true);
        // An asset movie reports state 1 without any buffering update.
        assertEquals(1, Host.awaitNative("onSSGameMediaPlayerPlayState").args[0]);

        // A device's player reports the video size once it has opened the video.
        ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(player, "mOnVideoSizeChangedListener")
                .onVideoSizeChanged(player, 640, 360);
        assertTrue(player.isPlaying());
        // Five seconds equals the duration set in setUp, so playback ends and the game has heard
        // exactly 1 and then 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of(1, 4), states());

        Host.onGL(activity, SSGameMediaPlayer::releasePlayer);
        // Releasing the player also removes its surface from the placeholder.
        assertEquals(0, placeHolder.getChildCount());
    }

    @Test
    public void urlMovieReportsPlayWhileItBuffers() {
        MediaPlayer player = play("http://127.0.0.1/movie/intro.mp4", false);
        assertEquals(DataSource.toDataSource("http://127.0.0.1/movie/intro.mp4"), shadowOf(player).getDataSource());
        // No state is sent before the first buffering update arrives.
        assertEquals(List.of(), states());

        // Calling the listener kept in the player's field delivers a 30 percent buffering update,
        // as a device would, and that alone produces state 1.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
                .onBufferingUpdate(player, 30);
        assertEquals(1, Host.awaitNative("onSSGameMediaPlayerPlayState").args[0]);
    }
}
