/*
 * Plays one audio file at a time through a single MediaPlayer held in static fields. playAudio
 * releases any earlier player before building a new one from the file's descriptor. The control
 * methods do nothing and the time queries return 0 while no player exists, including after a
 * failed start.
 */
package kr.co.sysavan;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

public class SSGameAudioPlayer {
	static FileInputStream mFileInputStream = null;
	static MediaPlayer mMediaPlayer = null;
	static int mLatestPos;
	
	public static void playAudio(String path, boolean repeat) {
		// Releasing first drops the previous player and its stream, so at most one track is ever
		// playing.
		release();
		mMediaPlayer = new MediaPlayer();
		
		try {
			mFileInputStream = new FileInputStream(path);
	        mMediaPlayer.setDataSource(mFileInputStream.getFD());
	        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        mMediaPlayer.setLooping(repeat);
	        mMediaPlayer.prepare();
	        mMediaPlayer.seekTo(0);
	        mMediaPlayer.start();
		} catch(Exception e) {
			e.printStackTrace();
			release();
		}
	}
	
	public static void setVolume(double volume) {
		if (mMediaPlayer == null)
		{
			return;
		}
        mMediaPlayer.setVolume((float) volume, (float) volume);
	}
	
	public static void resume() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}
	
	public static void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}

	/**
	 * The stream is closed only when a player existed, and the stream field keeps its reference
	 * after closing.
	 */
	public static void release() {
		if (mMediaPlayer != null)
		{
			mMediaPlayer.reset();
			mMediaPlayer.release();
			if (mFileInputStream != null) {
				try {
					mFileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		mMediaPlayer = null;

	}

	public static double getCurrentPlayTime() {
		
		double currentPlayTime = 0;
		if (mMediaPlayer != null)
		{
			// The position is in milliseconds, so dividing by 1000 gives seconds: 2500 becomes
			// 2.5.
			currentPlayTime = mMediaPlayer.getCurrentPosition() / 1000.0f;
		}

		return currentPlayTime;
	}

	public static double getTotalPlayTime() {
		double totalPlayTime = 0;
		if (mMediaPlayer != null)
		{
			totalPlayTime = mMediaPlayer.getDuration() / 1000.0f;
		}
		return totalPlayTime;
	}
	
}
