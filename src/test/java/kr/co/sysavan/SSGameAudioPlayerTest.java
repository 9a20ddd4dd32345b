/*
 * Drives SSGameAudioPlayer through one lifecycle on the game thread with Host.onGL, and checks the
 * MediaPlayer and file stream it keeps in the static mMediaPlayer and mFileInputStream fields.
 * Robolectric's shadow player does the playback, so the main Looper is idled to move the play
 * position forward. The steps depend on their order: a looping play, then volume and pause, then
 * resume, then a second play that must tear down the first, then a one-shot play, and finally a
 * release that leaves no player.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;

import kr.co.sysavan.babysharkjump.base.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SSGameAudioPlayerTest {

    @Test
    public void playsAFileLoopingOrOnceAndAnswersTimesInSeconds() throws Exception {
        // Every source gets the same 5000 ms duration. That is why the three bytes written below
        // never need to be real audio, and why getTotalPlayTime must return 5000 / 1000 = 5.0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        GameActivity activity = Host.startGame().get();
        File bgm = new File(activity.getFilesDir(), "bgm.ogg");
        Files.write(bgm.toPath(), new byte[] { 1, 2, 3 });

        Host.onGL(activity, () -> SSGameAudioPlayer.playAudio(bgm.getAbsolutePath(), true));
        MediaPlayer player = SSGameAudioPlayer.mMediaPlayer;
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(player).getTheAudioStreamType());
        // Idling 2.5 s advances the shadow player, so the position is at least 2500 ms and the
        // reported time is that position divided by 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(player.getCurrentPosition() >= 2500);
        assertEquals(player.getCurrentPosition() / 1000.0, SSGameAudioPlayer.getCurrentPlayTime(), 0.001);
        assertEquals(5.0, SSGameAudioPlayer.getTotalPlayTime(), 0.001);

        Host.onGL(activity, () -> {
            SSGameAudioPlayer.setVolume(0.5);
            SSGameAudioPlayer.pause();
        });
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.001f);
        assertFalse(player.isPlaying());
        Host.onGL(activity, SSGameAudioPlayer::resume);
        // Six seconds runs past the 5 s end, and the player is still playing only because this
        // play asked for looping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(player.isPlaying());

        // Playing again ends the first player and closes its file.
        FileInputStream first = SSGameAudioPlayer.mFileInputStream;
        Host.onGL(activity, () -> SSGameAudioPlayer.playAudio(bgm.getAbsolutePath(), true));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(first.getFD().valid());

        Host.onGL(activity, () -> {
            SSGameAudioPlayer.release();
            SSGameAudioPlayer.playAudio(bgm.getAbsolutePath(), false);
        });
        // Played once, the same six seconds runs past the end, so this new player stops by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(SSGameAudioPlayer.mMediaPlayer.isPlaying());

        Host.onGL(activity, SSGameAudioPlayer::release);
        // After release the field is null and the current time reads 0 instead of failing on a
        // missing player.
        assertNull(SSGameAudioPlayer.mMediaPlayer);
        assertEquals(0.0, SSGameAudioPlayer.getCurrentPlayTime(), 0);
    }
}
