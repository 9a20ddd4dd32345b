package kr.co.sysavan.ssgamelib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SSMoviePlayer implements SurfaceHolder.Callback {
	private Context mContext = null;
	private MediaPlayer mMediaPlayer = null;
	private SurfaceView mSv = null;
	private SurfaceHolder mSh = null;
	private Boolean mIsSurfaceCreated = false;
	
	Handler mPlayHandler = new Handler();
	
	// 영상이 완전히 종료되었을때 호출되는 콜백입니다.
	private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
	// 영상 재생하기전 미디어 플레이어가 준비이 완료되었을때 호출되는 콜백입니다.
	private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
	// 스트리밍 중에 버퍼 업데이트가 있을때 콜백입니다.
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	// 미디어 플레이어 에러가 발생하였을때 호출되는 콜백입니다.
	private MediaPlayer.OnErrorListener mOnErrorListener = null;

	// 영상 재생이 시작되었을 때 호출되는 콜백입니다.
	public interface OnRenderStartAtFirst {
        void onRenderStartFromFirst();
    }
	
	private OnRenderStartAtFirst mOnRenderStartAtFirst = null;
	private Handler mHandler = null;
	
	/**
	 * Polls from the moment a new player is created until the position moves past 0, then fires
	 * the render-start callback once and stops re-posting itself.
	 */
	private Runnable mCheckerRenderStart = new Runnable(){
		@Override public final void run() {
			// A released player ends the polling chain.
			if(mMediaPlayer != null){
				// 0.1초마다 현재 위치를 체크를 해서 0보다 큰 값이 나오면 현재 재생되고 있다고 판단하고 콜백을 후출 합니다.  
				if(mMediaPlayer.getCurrentPosition() > 0) {
					if(mOnRenderStartAtFirst != null){
						mOnRenderStartAtFirst.onRenderStartFromFirst();
					}
				} else {
					// Re-checks every 100 ms while the position is still 0.
					mHandler.postDelayed(mCheckerRenderStart, 100);
				}
			}
		}
	};
	
	public SSMoviePlayer(Context context, SurfaceView sv) {
		mContext = context;
		mSv = sv;

		mSh = mSv.getHolder();
		mSh.addCallback(this);
		// Older Android versions need push buffers for a surface that shows video. Newer versions
		// ignore this setting.
		mSh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Both handlers post to the looper of the constructing thread, so this class must be built
		// on a thread that has one.
		mHandler = new Handler();
	}
	
	/**
	 * Needs a created surface because the new player is bound to mSh. Any previous player is
	 * released first, so only one exists at a time.
	 */
	private void playInternal() {
		if(mMediaPlayer != null) {
			release();
		}
		
		mMediaPlayer = new MediaPlayer();
		// surfaceview에 영상을 셋팅
		mMediaPlayer.setDisplay(mSh);
		
		// 핸들러로 주기적으로 재생 시작 도중 체크를 합니다. 만약 재생이 시작되었을 경우 외부로 콜백이 호출됩니다.
		mHandler.removeCallbacks(mCheckerRenderStart);
		// Removing any pending check first keeps a single polling chain even when play() is called
		// again before the previous video started.
		mHandler.post(mCheckerRenderStart);
		
		// Event Listener들 생성
		mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			// Listeners are read when each event fires, so the setters may be called before or
			// after play().
			@Override public void onPrepared(MediaPlayer mp) { 
				if(mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mp);
				}
			}
		});
		
		mMediaPlayer
				.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
					@Override public void onBufferingUpdate(MediaPlayer mp,
							int percent) {
						if(mOnBufferingUpdateListener != null) {
							mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
						}
					}
				});

		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override public void onCompletion(MediaPlayer mp) {
				// stream이 종료 되었거나 특별한 이유로 player가 종료되려 할 때 호출 
				mHandler.removeCallbacks(mCheckerRenderStart);
				if(mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(mp);
				}
			}
		});

		// Playback starts here rather than in onPrepared, so play() only prepares the video and it
		// begins once its size is first reported.
		mMediaPlayer
				.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
					@Override public void onVideoSizeChanged(MediaPlayer mp,
							int width, int height) {
						// 영상이 열릴 때 불러옴
						mMediaPlayer.start();
					}
				});

		mMediaPlayer.setOnErrorListener(new OnErrorListener() {
			// MediaPlayer 레벨에서 에러가 났을 때 불린다. 
			@Override public boolean onError(MediaPlayer mp, int what, int extra) {
				mHandler.removeCallbacks(mCheckerRenderStart);
				if(mOnErrorListener != null) {
					mOnErrorListener.onError(mp, what, extra);
				}
				// Returning false tells MediaPlayer the error was not handled, so it goes on to
				// call the completion listener as well.
				return false;
			}
		});
	}
	
	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}
	
	/**
	 * 실행중인 영상을 일시중지 합니다.
	 * @return 성공시 true, 실패시 false
	 */
	public Boolean pause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			return true;
		}
		return false;
	}
	
	/**
	 * res/raw 에 있는 영상을 실행합니다.
	 * @param id res/raw의 영상 id
	 * @return 재생시작 성공시 true, 실패시 false
	 */
	public Boolean play(final int id) {
		if(mIsSurfaceCreated) {
			playInternal();
			try {
				AssetFileDescriptor fd = mContext.getResources().openRawResourceFd(id);
				// A raw resource lies inside the APK, so its offset and length pick the video out
				// of the shared descriptor.
				mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				
				mMediaPlayer.prepare();
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		} else {
			// Until the surface exists, the call is retried every 50 ms and returns false. The
			// retry's own result is discarded, so callers learn of success only through the
			// listeners.
			mPlayHandler.postDelayed(new Runnable() { 
				@Override public void run() { 
					play(id);
				}
			}, 50);
			return false;
		}
	}
	
	/**
	 * assets의 영상을 실행합니다.
	 * @param fd
	 *            실행 할 영상의 AssetFileDescriptor
	 * @return 재생시작 성공시 true, 실패시 false
	 */
	public Boolean play(final AssetFileDescriptor fd) {
		if(mIsSurfaceCreated) {
			playInternal();
			try {
				mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
						fd.getLength());
				
				mMediaPlayer.prepare();
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		} else {
			mPlayHandler.postDelayed(new Runnable() { 
				@Override public void run() { 
					play(fd);
				}
			}, 50);
			return false;
		}
	}
	
	/**
	 * 입력된 FileDescriptor의 영상을 실행합니다.
	 * @param fileDescriptor
	 *            실행할 영상의 FileDescriptor
	 * @return 재생시작 성공시 true, 실패시 false
	 */
	public Boolean play(final FileDescriptor fileDescriptor) {
		if(mIsSurfaceCreated) {
			playInternal();
			try {
				mMediaPlayer.setDataSource(fileDescriptor);

				mMediaPlayer.prepare();
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		} else {
			mPlayHandler.postDelayed(new Runnable() { 
				@Override public void run() { 
					play(fileDescriptor);
				}
			}, 50);
			return false;
		}
	}
	
	/**
	 * 입력된 String의 영상을 실행합니다.
	 * @param path
	 *            실행할 영상의 path
	 * @return 재생시작 성공시 true, 실패시 false
	 */
	public Boolean play(final String path) {
		if(mIsSurfaceCreated) {
			playInternal();
			try {
				mMediaPlayer.setDataSource(path);
				
				mMediaPlayer.prepare();
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		} else {
			mPlayHandler.postDelayed(new Runnable() { 
				@Override public void run() { 
					play(path);
				}
			}, 50);
			return false;
		}
	}
	
	/**
	 * 미디어 플레이어를 release 합니다.
	 */
	public void release() {
		if (mMediaPlayer != null) {
			// Muting before stop() keeps the audio silent while the player shuts down.
			mMediaPlayer.setVolume(0, 0);
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	/**
	 * 일시중지된 영상을 재개합니다.
	 * @return 성공시 true, 실패시 false
	 */
	public Boolean resume() {
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
			return true;
		}
		return false;
	}
	
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}
	
	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}
	
	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}
	
	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnRenderStartAtFirst(OnRenderStartAtFirst l) {
		mOnRenderStartAtFirst = l;
	}
	
	@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override public void surfaceCreated(SurfaceHolder holder) {
		mIsSurfaceCreated = true;
	}

	@Override public void surfaceDestroyed(SurfaceHolder holder) {
		mIsSurfaceCreated = false;
	}

}
