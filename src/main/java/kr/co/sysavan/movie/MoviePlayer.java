/*
 * Wraps one MediaPlayer bound to a SurfaceView and holds back playback commands until asynchronous
 * preparation finishes. prepare creates a fresh player and sets its data source, and
 * startPreparing issues prepareAsync only once a player exists and the surface is ready, so
 * whichever of prepare or surfaceCreated comes second starts preparation. Calls to play, pause and
 * seekTo made before onPrepared are queued in pendingActions and replayed on the main thread right
 * after onPrepareComplete is delivered. Several callbacks compare the reporting MediaPlayer with
 * the current field, so events from a released player are dropped, and a repeating timer reports
 * progress while playing.
 */
package kr.co.sysavan.movie;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public final class MoviePlayer implements
	MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
	MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
	MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
	
	private static final String TAG = "SSMoviePlayer";
	
	/**
	 * onPrepareComplete and onErrorMediaPlayer are delivered through the main-thread handler,
	 * while onPlayingComplete and onVideoSizeChanged are called directly from the MediaPlayer
	 * callback. onPlayingInfo comes from timer ticks posted to the main thread, or directly on the
	 * thread that called play, pause or seekTo.
	 */
	public interface PlayerListener {
		void onPlayingComplete(final MoviePlayer player, final PlayerInfo info);
		void onPlayingInfo(final MoviePlayer player, final PlayerInfo info);
		void onPrepareComplete(final MoviePlayer player, final PlayerInfo info);
		void onVideoSizeChanged(final MoviePlayer player, final PlayerInfo info, int width, int height);
		void onErrorMediaPlayer(final MoviePlayer player, final PlayerInfo info, int what, int extra);
	}
	
	/**
	 * Static and created by the first constructor, so every instance posts to the same main-looper
	 * handler.
	 */
	private static Handler mainHandler;
	
	/**
	 * Replaced by createMediaPlayer and nulled by releasePlayer; callbacks compare their player
	 * argument against it to tell current events from stale ones.
	 */
	private volatile MediaPlayer mediaPlayer = null;
	
	private SurfaceView surfaceView = null;
	
	// Surface 생성되었는지 여부
	private volatile boolean surfaceReady = false;
	
	// prepareAsync 요청되었는지 여부
	private volatile boolean prepareRequested = false;
	
	// prepare 끝났는지 여부
	private volatile boolean prepared = false;
	
	// Sound 일단 시작되었으면 Renderer까지 연결끝난거
	private volatile boolean renderingStarted = false;
	
	/**
	 * A new instance is made for each MediaPlayer, carrying that player's hashCode as playHashId;
	 * it is null after release, so getPlayerInfo can return null.
	 */
	private PlayerInfo playerInfo;
	
	public final PlayerInfo getPlayerInfo() {
		return playerInfo;
	}
	
	/**
	 * Refreshes the shared info object in place and does nothing without both a player and an info
	 * object; if isPlaying throws, the error is logged and the previous isPlaying value is kept.
	 */
	private void updatePlayerInfo() {
		if (this.playerInfo != null && this.mediaPlayer != null) {
			this.playerInfo.currentPositionMills = this.mediaPlayer.getCurrentPosition();
			this.playerInfo.totalDurationMills = this.mediaPlayer.getDuration();
			
			try {
				this.playerInfo.isPlaying = this.mediaPlayer.isPlaying();
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}
	
	private void notifyPlayingInfo() {
		updatePlayerInfo();
		if (this.listener != null && this.playerInfo != null) {
			this.listener.onPlayingInfo(this, this.playerInfo);
		}
	}
	
	// 외부 통지용
	private PlayerListener listener = null;
	
	// 재생중 Timer
	private Timer progressTimer = new Timer();
	
	/**
	 * Cleared by releasePlayer, so commands queued for one source never run against the next
	 * player.
	 */
	private ArrayList<Runnable> pendingActions = new ArrayList<Runnable>();
	
	/**
	 * Cancels the timer, mutes, stops and releases the player, detaches its listeners, then resets
	 * all flags so the next player can go through startPreparing again.
	 */
	private void releasePlayer() {
		if (this.progressTimer != null) {
			this.progressTimer.cancel();
		}
		this.progressTimer = null;
		
		if (this.mediaPlayer != null) {
			Log.i(TAG, String.format(Locale.US, "removeMediaPlayer() hash: %d", this.mediaPlayer.hashCode()));
			
			this.mediaPlayer.setVolume(0, 0);
			this.mediaPlayer.stop();
			this.mediaPlayer.release();
			
			this.mediaPlayer.setOnBufferingUpdateListener(null);
			this.mediaPlayer.setOnCompletionListener(null);
			this.mediaPlayer.setOnErrorListener(null);
			this.mediaPlayer.setOnInfoListener(null);
			this.mediaPlayer.setOnPreparedListener(null);
			this.mediaPlayer.setOnSeekCompleteListener(null);
			this.mediaPlayer.setOnVideoSizeChangedListener(null);
			
			this.mediaPlayer = null;
		}
		
		this.playerInfo = null;
		
		this.pendingActions.clear();
		
		this.prepareRequested = false;
		this.prepared = false;
		this.renderingStarted = false;
	}
	
	/**
	 * Releases any previous player first, so at most one MediaPlayer is held; the returned id is
	 * what later PlayerInfo objects carry.
	 */
	private int createMediaPlayer() {
		releasePlayer();
		
		this.mediaPlayer = new MediaPlayer();
		this.playerInfo = new PlayerInfo();
		this.playerInfo.playHashId = this.mediaPlayer.hashCode();
		
		Log.i(TAG, String.format(Locale.US, "createMediaPlayer hash : %d", this.mediaPlayer.hashCode()));
		this.mediaPlayer.setOnBufferingUpdateListener(this);
		this.mediaPlayer.setOnCompletionListener(this);
		this.mediaPlayer.setOnErrorListener(this);
		this.mediaPlayer.setOnInfoListener(this);
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnSeekCompleteListener(this);
		this.mediaPlayer.setOnVideoSizeChangedListener(this);
		
		return this.playerInfo.playHashId;
	}
	
	/**
	 * prepareRequested makes prepareAsync run at most once per player, even if surfaceCreated
	 * fires again; surfaceReady is only set after a SurfaceView has been attached, which
	 * setDisplay needs.
	 */
	private void startPreparing() {
		if (this.mediaPlayer != null && this.surfaceReady && this.prepareRequested == false) {
			this.prepareRequested = true;
			this.mediaPlayer.setDisplay(this.surfaceView.getHolder());
			this.mediaPlayer.prepareAsync();
		}
	}
	
	public MoviePlayer() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
	}
	
	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		releasePlayer();
	}
	
	public final MediaPlayer getMediaPlayer() {
		return this.mediaPlayer;
	}
	
	public final boolean isPrepared() {
		return this.prepared;
	}
	
	
	@Override
	public final void onBufferingUpdate(MediaPlayer player, int percent) {
		// 버퍼링 진행률은 사용하지 않음
	}
	
	/**
	 * Runs on the MediaPlayer callback thread, and is also called from the delayed check in play.
	 */
	@Override
	public final void onCompletion(MediaPlayer player) {
		Log.i(TAG, String.format(Locale.US, "onCompletion() hash: %d", player.hashCode()));
		if (player == this.mediaPlayer) {
			updatePlayerInfo();
			
			if (listener != null) {
				listener.onPlayingComplete(MoviePlayer.this, playerInfo);
			}
		}
	}
	
	/**
	 * Returning true marks the error as handled, so MediaPlayer does not go on to call
	 * onCompletion. Code -38 is dropped without notifying the listener; other codes are posted,
	 * and the player is checked again on the main thread because it may have been replaced in
	 * between.
	 */
	@Override
	public final boolean onError(final MediaPlayer player, final int what, final int extra) {
		Log.e(TAG, String.format(Locale.US, "onError(%d,%d)", what, extra));
		if (player == this.mediaPlayer) {
			// -38 은 무시
			if (what == -38) {
				return true;
			} else {
				if (listener != null) {
					mainHandler.post(new Runnable() {
						public void run() {
							if (player == MoviePlayer.this.mediaPlayer) {
								listener.onErrorMediaPlayer(MoviePlayer.this, MoviePlayer.this.playerInfo, what, extra);
							}
						}
					});
				}
			}
		}
		return true;
	}
	
	@Override
	public final boolean onInfo(final MediaPlayer player, final int what, final int extra) {
		Log.i(TAG, String.format(Locale.US, "onInfo(%d,%d)", what, extra));
		
		// LG의 이상한 현상 대응
		if (Build.MODEL.startsWith("LG") && what == MediaPlayer.MEDIA_INFO_UNKNOWN && extra == 9210) {
			// Pauses and reports this info as an error with what MEDIA_ERROR_UNKNOWN and extra 9210,
			// both on the main thread.
			mainHandler.post(new Runnable() {
				public void run() {
					MoviePlayer.this.pause();
					if (listener != null) {
						listener.onErrorMediaPlayer(MoviePlayer.this, 
							playerInfo, 
							MediaPlayer.MEDIA_ERROR_UNKNOWN, 
							9210);
					}
				}
			});
		}

		// The rendering-start flag is only set for the current player; play's delayed check reads
		// it.
		if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && player == mediaPlayer) {
			renderingStarted = true;
		}
		
		return false;
	}
	
	/**
	 * All work is posted to the main thread, and prepared is only set there, so commands issued
	 * before that post runs are still queued. The listener hears onPrepareComplete before any
	 * queued seekTo or play runs.
	 */
	@Override
	public final void onPrepared(final MediaPlayer player) {
		Log.i(TAG, "onPrepared()");
		if (player == this.mediaPlayer) {
			mainHandler.post(new Runnable() {
				public void run() {
					if (player == MoviePlayer.this.mediaPlayer) {
						MoviePlayer.this.prepared = true;
						updatePlayerInfo();
						if (MoviePlayer.this.listener != null && MoviePlayer.this.playerInfo != null) {
							MoviePlayer.this.listener.onPrepareComplete(MoviePlayer.this, MoviePlayer.this.playerInfo);
						}
						
						// The queue is copied and cleared before replaying, so an action that
						// changes pendingActions (for example through reset) does not disturb the
						// loop.
						ArrayList<Runnable> tempActions = new ArrayList<Runnable>(MoviePlayer.this.pendingActions);
						MoviePlayer.this.pendingActions.clear();
						for (Runnable action : tempActions) {
							action.run();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Unlike the other callbacks it does not check the player, and it reports fresh info on the
	 * main thread.
	 */
	@Override
	public final void onSeekComplete(final MediaPlayer player) {
		Log.i(TAG, "onSeekComplete " + player.hashCode() + " " + player.getCurrentPosition()); //$NON-NLS-1$
		mainHandler.post(new Runnable() {
			public void run() {
				notifyPlayingInfo();
			}
		});
	}
	
	@Override
	public final void onVideoSizeChanged(MediaPlayer player, int width, int height) {
		Log.d(TAG, String.format(Locale.US, "onVideoSizeChanged(%d,%d)", width, height));
		if (player == this.mediaPlayer) {
			if (this.listener != null) {
				this.listener.onVideoSizeChanged(MoviePlayer.this, MoviePlayer.this.playerInfo, width, height);
			}
		}
	}
	
	/**
	 * Before preparation each call queues one replay, so repeated calls replay repeatedly. Once
	 * prepared, the timer is stopped only if the player was actually playing, but info is always
	 * reported.
	 */
	public final void pause() {
		if (this.prepared) {
			if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
				try {
					this.mediaPlayer.pause();
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
				
				// 타이머 중단
				if (this.progressTimer != null) {
					this.progressTimer.cancel();
				}
				this.progressTimer = null;
			}
			
			notifyPlayingInfo();
		} else {
			this.pendingActions.add(new Runnable() {
				public void run() {
					pause();
				}
			});
		}
	}
	
	/**
	 * The first timer tick comes after 500 ms and then every 500 ms, each posted to the main
	 * thread. Four seconds after play, if the same player is still playing, is below 700 ms, and
	 * has not reported a rendering start, it is paused and reported as complete; for example, a
	 * position of 300 ms at that point with no render event ends playback through onCompletion.
	 */
	public final void play() {
		if (this.prepared) {
			if (this.mediaPlayer != null && this.mediaPlayer.isPlaying() == false) {
				try {
					this.mediaPlayer.start();
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
			
			notifyPlayingInfo();
			
			// 재생 타이머 실행
			if (this.progressTimer != null) {
				this.progressTimer.cancel();
			}
			this.progressTimer = new Timer();
			this.progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mainHandler.post(new Runnable(){
						public void run() {
							notifyPlayingInfo();
						}
					});
				}
			}, 500, 500);
			
			// Captured so the delayed check ignores a player that was replaced in the meantime.
			final MediaPlayer player = this.mediaPlayer;
			// skip 이슈 처리
			mainHandler.postDelayed(new Runnable() {
				public void run() {
					// 4초 후에도 불구하고 재생 시간이 700 미만인 경우
					if (player == MoviePlayer.this.mediaPlayer && 
							player.isPlaying() &&
							player.getCurrentPosition() < 700 && !renderingStarted) {
						Log.e(TAG, "MediaPlayer Bug!!! Skip Movie");
						try {
							MoviePlayer.this.pause();
							MoviePlayer.this.onCompletion(player);
						} catch(Exception e) {
							Log.e(TAG, "", e);
						}
					}
				}
			}, 4000);
		} else {
			this.pendingActions.add(new Runnable() {
				public void run() {
					play();
				}
			});
		}
	}
	
	/**
	 * Returns the new player's playHashId, or 0 if setting the data source fails. In that case the
	 * player is released and never prepares.
	 */
	public final int prepare(Context context, int resId) {
		int playerHashId = createMediaPlayer();
		
		try {
			AssetFileDescriptor fd = context.getResources().openRawResourceFd(resId);
			this.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			// Preparation starts here only if the surface is already ready; otherwise
			// surfaceCreated starts it later.
			startPreparing();
			return playerHashId;
		} catch (Exception e) {
			e.printStackTrace();
			releasePlayer();
		}
		
		return 0;
	}
	
	/**
	 * The descriptor is not closed here; it stays the caller's to close.
	 */
	public final int prepare(AssetFileDescriptor fd) {
		int playerHashId = createMediaPlayer();
		
		try {
			// AssetResource
			this.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			startPreparing();
			return playerHashId;
		} catch (Exception e) {
			e.printStackTrace();
			releasePlayer();
		}
		
		return 0;
	}
	
	public final int prepare(String path) {
		int playerHashId = createMediaPlayer();
		try {
			this.mediaPlayer.setDataSource(path);
			startPreparing();
			return playerHashId;
		} catch (Exception e) {
			e.printStackTrace();
			releasePlayer();
		}
		
		return 0;
	}
	
	public final void reset() {
		releasePlayer();
	}
	
	/**
	 * Before preparation the seek is queued; afterwards completion is reported through
	 * onSeekComplete.
	 */
	public final void seekTo(final int millis) {
		if (this.prepared) {
			if (this.mediaPlayer != null) {
				try {
					this.mediaPlayer.seekTo(millis);
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
		} else {
			this.pendingActions.add(new Runnable() {
				public void run() {
					seekTo(millis);
				}
			});
		}
	}
	
	public final void setOnSSMoviePlayerListener(PlayerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Readiness is computed from the holder's current surface, because the surface may already
	 * exist before this callback is added, and then surfaceCreated would not fire for it. Passing
	 * null leaves surfaceReady unchanged, and this method never starts preparation itself.
	 */
	public final void setSurfaceView(SurfaceView surfaceView) {
		// 기존에 설정된 것 해제처리
		if (this.surfaceView != null) {
			this.surfaceView.getHolder().removeCallback(this);
			this.surfaceView = null;
		}
		
		this.surfaceView = surfaceView;
		
		// 신규로 설정
		if (this.surfaceView != null) {
			SurfaceHolder holder = this.surfaceView.getHolder();
			holder.addCallback(this);
			// Below Honeycomb the holder must be set to push buffers for MediaPlayer video output.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { 
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			Surface surface = holder.getSurface();
			this.surfaceReady = surface != null && surface.isValid();
		}
	}
	
	
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG, String.format(Locale.US, "surfaceChanged(%d,%d,%d)", format, width, height));
	}
	
	
	/**
	 * On Ice Cream Sandwich and later an invalid surface is rejected; older versions accept it
	 * anyway. Preparation is posted to the main thread.
	 */
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated()");
		Surface surface = holder.getSurface();
		if (surface == null) {
			Log.e(TAG, "surfaceCreated() - holder.getSurface() returned null.");
			return;
		}
		boolean ignoreSanityCheck = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		boolean invalidSurface = !surface.isValid();
		Log.i(TAG, "surfaceCreated() - invalidSurface = " + invalidSurface);
		if (invalidSurface && !ignoreSanityCheck) {
			return;
		}
		
		this.surfaceReady = true;
		mainHandler.post(new Runnable() {
			public void run() {
				startPreparing();
			}
			
		});
		
	}
	
	/**
	 * Only clears the flag; prepareRequested stays set, so a later surfaceCreated does not prepare
	 * the same player again.
	 */
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestoryed()");
		this.surfaceReady = false;
	}
	
	/**
	 * A single mutable object updated in place, so listeners that keep a reference to it see later
	 * values.
	 */
	public static final class PlayerInfo {
		public int playHashId = 0;
		public int currentPositionMills = 0;
		public int totalDurationMills = 0;
		public boolean isPlaying = false;
	}
}
