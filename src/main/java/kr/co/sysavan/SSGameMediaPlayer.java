/*
 * Plays a movie in a full-size SurfaceView added to a host FrameLayout and reports play state to
 * native code. initPlayer, playMovie and releasePlayer only store arguments in static fields and
 * post a command to mHandler. The handler then runs the matching Internal method on the thread
 * that first loaded this class. State events go back through mQueueMessage to
 * onSSGameMediaPlayerPlayState. Call setActivity, setLayoutParent and setQueueMessage first, then
 * initPlayer before playMovie, and releasePlayer when done.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSMoviePlayer;

public class SSGameMediaPlayer
{
	static public interface SSMediaPlayerQueueMessage extends CommonGLQueueMessage {}

	static SSMoviePlayer mMoviePlayer;
	static Activity mActivity;
	static CommonGLQueueMessage mQueueMessage;
	static View mLayoutParent;
	static SurfaceView mSvMovie;
	static boolean mBGMode;
	static String mUrl = "";
	static boolean mFromAsset;
	/**
	 * Descriptor of the asset being played, kept open while it plays and closed on the next asset
	 * play or on release.
	 */
	static AssetFileDescriptor mAfd; 
	static Handler mHandler;
	static {
		mHandler = new Handler() {
		    public final void handleMessage(Message msg) {
		        super.handleMessage(msg);

		        // msg.what is an index into PlayerCommand.valuesArray(): PlayMovie-1 = 1 selects
		        // PlayMovie (2).
		        switch(PlayerCommand.valuesArray()[msg.what]) {
		        case PlayerCommand.InitPlayer:
		        	initPlayerInternal();
		        	break;
		        case PlayerCommand.PlayMovie:
		        	playMovieInternal();
		        	break;
		        case PlayerCommand.ReleasePlayer:
		        	releasePlayerInternal();
		        	break;
		        }
		    }    
		};
	}

    /**
     * Command ids start at 1, so senders subtract 1 to form the message's what index.
     */
    static final class PlayerCommand
    {	//메시지 정의
        public static final int InitPlayer = 1;
        public static final int PlayMovie = 2;
        public static final int ReleasePlayer = 3;
        private static final int[] valuesArray = new int[] { InitPlayer, PlayMovie, ReleasePlayer };
        public static int[] valuesArray () { return valuesArray.clone(); }
    }
    
    /**
     * Codes passed to native code; this class sends only Play and Stop.
     */
    static final class PlayStateEvent
    {	//메시지 정의
        public static final int EventStatePlay = 1;
        public static final int EventStatePause = 2;
        public static final int EventStateResume = 3;
        public static final int EventStateStop = 4;
        private static final int[] valuesArray = new int[] { EventStatePlay, EventStatePause, EventStateResume, EventStateStop };
        public static int[] valuesArray () { return valuesArray.clone(); }
    }

	public static void initPlayer(boolean bgMode) {
		// Returns without posting if the host view or activity is not set yet.
		if ( mLayoutParent == null || mActivity == null ) return;
		mBGMode = bgMode;
		mHandler.sendEmptyMessage(PlayerCommand.InitPlayer-1);
	}
	
	public static void initPlayerInternal() {
		// Re-initializing releases the previous surface and player first, so only one SurfaceView
		// sits in the parent.
		releasePlayerInternal();
		// The host view must be a FrameLayout, or this cast throws.
		FrameLayout layoutParent = (FrameLayout)mLayoutParent;

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		
		mSvMovie = new SurfaceView(mActivity);
		mSvMovie.setLayoutParams(params);
		layoutParent.addView(mSvMovie);
		
		mMoviePlayer = new SSMoviePlayer(mActivity, mSvMovie);
	}
	
	public static native void onSSGameMediaPlayerPlayState(int playState);
	
	public static void playMovie(String url, boolean fromAsset) {
		// The handler reads these fields when it runs, so two calls made before it runs both play
		// the later url.
		mUrl = url;
		mFromAsset = fromAsset;
		mHandler.sendEmptyMessage(PlayerCommand.PlayMovie-1);
	}
	
	/**
	 * Expects initPlayer to have been handled first. An asset's file descriptor stays open in mAfd
	 * until release or the next asset play, and asset errors are dropped silently. Asset playback
	 * reports Play once it is prepared, while URL playback reports Play on every buffering update.
	 */
	public static void playMovieInternal() {
		if ( mFromAsset ) {
			try {
				if ( mAfd != null )
					mAfd.close();
				mAfd = mActivity.getResources().getAssets().openFd(mUrl);
				mMoviePlayer.play(mAfd);
				mMoviePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mQueueMessage.run(new Runnable() {
							@Override
							public void run() {
								onSSGameMediaPlayerPlayState(PlayStateEvent.EventStatePlay);
							}
						});
					}
				});
			} catch ( Exception e ) {
			}
		}
		else {
			mMoviePlayer.play(mUrl);
			mMoviePlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					mQueueMessage.run(new Runnable() {
						@Override
						public void run() {
							onSSGameMediaPlayerPlayState(PlayStateEvent.EventStatePlay);
						}
					});
				}
			});
		}
		
		// Both branches assign no player, so this check matters only if play left mMoviePlayer
		// null.
		if ( mMoviePlayer != null )
			mMoviePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mQueueMessage.run(new Runnable() {
						@Override
						public void run() {
							onSSGameMediaPlayerPlayState(PlayStateEvent.EventStateStop);
						}
					});
				}
			});			
	}
	
	public static void releasePlayer() {
		mHandler.sendEmptyMessage(PlayerCommand.ReleasePlayer-1);
	}
	
	/**
	 * Closes the descriptor, then removes the view, then releases the player, nulling each one. A
	 * repeated call, or a call before init, does nothing.
	 */
	public static void releasePlayerInternal() {
		if ( mAfd != null ) {
			try {
				mAfd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mAfd = null;
		}
		
		if ( mSvMovie != null ) {
			// Uses the current host view, so the parent must stay the same FrameLayout between
			// init and release.
			FrameLayout layoutParent = (FrameLayout)mLayoutParent;
			layoutParent.removeView(mSvMovie);
			mSvMovie = null;
		}

		if ( mMoviePlayer != null ) {
			mMoviePlayer.release();
			mMoviePlayer = null;
		}
	}
	
	public static void setActivity(Activity act) { mActivity = act; }
	public static void setLayoutParent(View layoutParent) { mLayoutParent = layoutParent; }
	public static void setQueueMessage(CommonGLQueueMessage queueMsg) { mQueueMessage = queueMsg; }
}
