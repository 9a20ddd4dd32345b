/*
 * Connects MoviePlayer to MovieSource items served through LocalWebServer, and keeps the play
 * position and paused flag across pause/resume and saved state. Every command goes through
 * runWhenReady, which queues it and drains the queue on the main thread once the local web server
 * reports running and started; the server-start callback drains it again. Loading at position 0
 * resets the player, may first download the source's screenshot image, and then loads again with
 * reset off; that second pass prepares the URL, seeks, and plays unless paused. Player callbacks
 * reach HelperListener only when their playHashId matches the current source's id, so events from
 * an earlier load are dropped.
 */
package kr.co.sysavan.movie;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.LinkedList;

import kr.co.sysavan.webserver.LocalWebServer;
import kr.co.sysavan.sspatcher.DownloadTask;
import kr.co.sysavan.sspatcher.OneThreadExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class MoviePlayerHelper implements MoviePlayer.PlayerListener {

	static final String TAG = "ssmovieplayerhelper";

	/**
	 * Bundle keys written by saveState and read by restoreState.
	 */
	static final String KEY_POSITION = "ssmovieplayerhelperfornpk_current_playing_position";

	static final String KEY_PAUSED = "ssmovieplayerhelperfornpk_paused";

	/**
	 * Static, so screenshot downloads from every helper run one after another on a single thread.
	 */
	private static final OneThreadExecutor taskRunner = new OneThreadExecutor(
			"SSMoviePlayer");

	final static boolean sdkAtLeast11 = Build.VERSION.SDK_INT >= 11;

	protected static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Last known position in ms; it is updated from player info only while prepared, and
	 * relayOnResume reads it to choose between reset and resume.
	 */
	protected int playingPosition = 0;
	private boolean paused = true;

	private MoviePlayer player = new MoviePlayer();

	/**
	 * Guarded by this helper's monitor and drained in FIFO order by runWhenReady.
	 */
	private LinkedList<Runnable> pendingActions = new LinkedList<Runnable>();

	/**
	 * URL last passed to prepare; relayOnPause clears it so the next load prepares again even for
	 * the same source.
	 */
	private String currentUrl = ""; // $NON-NLS-1$

	private HelperListener listener = null;
	
	protected Context appContext = null;
	
	private MovieSource currentSource = null;
	
	/**
	 * Keeps the application context rather than the one passed in, and starts the web server if it
	 * is not running.
	 */
	public MoviePlayerHelper(Context appContext) {
		this.player.setOnSSMoviePlayerListener(this);
		this.appContext = appContext.getApplicationContext();
		ensureWebServer();
	}
	
	public MoviePlayerHelper(Context appContext, Bundle savedInstanceState) {
		this(appContext);
		restoreState(savedInstanceState);
	}

	/**
	 * Captures currentSource when the action is queued, so the action works on that source even if
	 * another is loaded later.
	 */
	private void loadSource(final boolean reset, final int position) {
		Log.i(TAG, "loadMovie - " + reset); //$NON-NLS-1$

		if (this.currentSource != null) {
			final MovieSource source = currentSource;
			runWhenReady(new Runnable() {
				@Override
				public void run() {
					if (reset) {
						player.pause();
						player.reset();
						playingPosition = 0;
						paused = true;

						// for Screenshot
						if (!TextUtils.isEmpty(source.imagePath)) {
							String srcUrl = LocalWebServer.inst().getBaseUrl() + source.imagePath;
							final DownloadTask downloadTask = new DownloadTask(srcUrl);
							downloadTask.setOnDownloadCompleteListener(new DownloadTask.DownloadCompleteListener() {
								public void onComplete(int responseCode, Boolean success, Boolean canceled) {
									Log.i(TAG, "image load onComplete " + responseCode + " " + success+ " " + canceled);
									if (source == currentSource) {
										if (success && responseCode == HttpURLConnection.HTTP_OK) {
											if(listener != null) {
												listener.onScreenShotReceived(
														MoviePlayerHelper.this, 
														source, 
														downloadTask.getHttpByte());
											}
										}
										
										// 무조건 실행
										loadSource(false, 0);
									}
									else {
										Log.d(TAG, "index != mCurrentPlayListItemIndex");
									}
								}
							});
							downloadTask.execute(taskRunner, new Long[0]);
						}
						else {
							loadSource(false, 0);
						}
					} else {
						playingPosition = position;

						String fixedPath = LocalWebServer.inst().getBaseUrl() + source.fullPath;
						if (source.fullPath != null) {
							if (source.fullPath.startsWith("http://")
									|| source.fullPath.startsWith("https://")) {
								fixedPath = source.fullPath;
							}
						}

						// 현재 컨텐츠가 아니거나 아직 prepare되지 않았으면 prepare
						if (!currentUrl.equals(fixedPath) || !player.isPrepared()) {
							Log.i(TAG, "Prepare!!!");
							currentUrl = fixedPath;
							source.playerHashId = player.prepare(currentUrl);

							player.seekTo(playingPosition);
						}

						// paused가 false인 상태에만 play
						if (!paused) {
							play();
						}
					}
				}
			});
		}
	}

	/**
	 * When the server finishes starting, runWhenReady(null) drains the commands that queued up
	 * while it was not ready.
	 */
	private synchronized void ensureWebServer() {
		if (LocalWebServer.inst().isRunningWebServer() == false) {
			Log.i(TAG, "WebServer start "); //$NON-NLS-1$
			LocalWebServer.inst().startWebServer(appContext,

					LocalWebServer.DefaultPort, new LocalWebServer.ServerStartCallback() {
						public void onLocalWebServerStart() {

							runWhenReady(null);
						}
					});
		}
	}

	private synchronized void saveStateLocked(Bundle outState) {
		saveState(outState);
	}

	protected void saveState(Bundle outState) {
		outState.putInt(KEY_POSITION, this.playingPosition);
		outState.putBoolean(KEY_PAUSED, this.paused);
	}

	/**
	 * If the server is not ready, actions stay queued until a later call or the start callback.
	 * The drain always runs on the main thread, so an action that queues more work drains it
	 * through a nested, immediate call.
	 */
	protected final synchronized void runWhenReady(Runnable r) {
		if (r != null) {
			pendingActions.addLast(r);
		}
        Runnable task = new Runnable(){
            public void run() {
                if (LocalWebServer.inst().isRunningWebServer()
                    && LocalWebServer.inst().isStarted()) {
                    synchronized (MoviePlayerHelper.this) {
                        while(!pendingActions.isEmpty()) {
                        	pendingActions.pop().run();
                        }
                    }
                }            	
            }
        };
		
		if (Looper.getMainLooper().equals(Looper.myLooper())) {
			// execute right away
			task.run();
		} else {
			// post
			mainHandler.post(task);
		}
	}

	/**
	 * A saved position above 0 forces paused to false so playback continues; for example, position
	 * 12000 saved with paused true restores as playing from 12000. At 0 the saved paused flag is
	 * used.
	 */
	protected void restoreState(Bundle inState) {
		if (inState != null) {
			this.playingPosition = inState.getInt(KEY_POSITION, 0);
			// 이미 포지션이 들어와있다면 CurrentPosition을 복구해주도록
			if (this.playingPosition > 0) {
				this.paused = false;
			} else {
				this.paused = inState.getBoolean(KEY_PAUSED, this.paused);
			}
		}
	}

	public synchronized MovieSource getCurrentPlayItem() {
		return this.currentSource;
	}

	/**
	 * Position 0 takes the reset path (screenshot, then start from 0); any other position prepares
	 * and seeks directly.
	 */
	public synchronized void loadMovie(MovieSource source, int playingPosition) {
		this.currentSource = source;
		this.loadSource(playingPosition == 0, playingPosition);
	}

	@Override
	public void onErrorMediaPlayer(MoviePlayer player,
			MoviePlayer.PlayerInfo playerInfo, int what, int extra) {
		if (this.listener != null) {
			if (this.currentSource != null) {
				if (playerInfo.playHashId == this.currentSource.playerHashId) {
					this.listener.onPlayingError(this, this.currentSource, playerInfo, what,
							extra);
				}
			}
		}
	}

	@Override
	public void onPlayingComplete(MoviePlayer player,
			MoviePlayer.PlayerInfo playerInfo) {
		if (this.listener != null) {
			if (this.currentSource != null) {
				if (playerInfo.playHashId == this.currentSource.playerHashId) {
					this.listener.onPlayingComplete(this, this.currentSource, playerInfo);
				}
			}
		}
	}

	@Override
	public void onPlayingInfo(MoviePlayer player, MoviePlayer.PlayerInfo playerInfo) {
		if (this.listener != null) {
			if (this.currentSource != null) {
				if (playerInfo.playHashId == this.currentSource.playerHashId) {
					// Only a prepared player's position is recorded, so info reported during
					// preparation does not overwrite the position to resume from.
					if (this.player.isPrepared()) {
						this.playingPosition = playerInfo.currentPositionMills;
					}
					this.listener.onPlayingInfo(this, this.currentSource, playerInfo);
				}
			}
		}
	}

	@Override
	public void onPrepareComplete(MoviePlayer player,
			MoviePlayer.PlayerInfo playerInfo) {
		if (this.listener != null) {
			if (this.currentSource != null) {
				if (playerInfo.playHashId == this.currentSource.playerHashId) {
					// The final flag is true only for a paused load starting at position 0.
					this.listener.onPrepareComplete(this, this.currentSource, playerInfo,
							(this.playingPosition == 0 && this.paused));
				}
			}
		}
	}

	@Override
	public void onVideoSizeChanged(MoviePlayer player,
			MoviePlayer.PlayerInfo playerInfo, int width, int height) {
		if (this.listener != null) {
			if (this.currentSource != null) {
				if (playerInfo.playHashId == this.currentSource.playerHashId) {
					this.listener.onVideoSizeInfo(this, this.currentSource, width, height);
				}
			}
		}
	}

	/**
	 * The flag is set inside the queued action, so a later loadSource sees the paused state in the
	 * order the commands were issued.
	 */
	public synchronized void pause() {
		runWhenReady(new Runnable(){
			public void run() {
				paused = true;

				if (player != null) {
					player.pause();
				}
			}
		});
	}

	public synchronized void play() {
		runWhenReady(new Runnable(){
			public void run() {
				paused = false;
				
				if (player != null) {
					player.play();
				}
			}
		});
	}

	/**
	 * Position and playing state are read before reset, because reset discards the player's info
	 * object.
	 */
	public synchronized void relayOnPause() {
		MoviePlayer.PlayerInfo info = this.player.getPlayerInfo();

		if (info != null) {
			this.playingPosition = info.currentPositionMills;
			this.paused = !info.isPlaying;
		}

		this.player.pause();

		this.player.reset();
		this.currentUrl = "";

		LocalWebServer.inst().stopWebServer();
	}

	/**
	 * Restarts the server and reloads the current source; a saved position of 0 takes the reset
	 * path again.
	 */
	public synchronized void relayOnResume() {
		ensureWebServer();

		runWhenReady(new Runnable(){
			public void run() {
				loadSource(playingPosition == 0, playingPosition);
			}
		});
	}

	/**
	 * After this the player field is null; queued actions check for that before using it.
	 */
	public void release() {
		this.player.pause();
		this.player.reset();

		LocalWebServer.inst().stopWebServer();

		setListener(null);
		setSurfaceView(null);
		this.player = null;
	}

	public synchronized void seekTo(final int playingPosition) {
		runWhenReady(new Runnable(){
			public void run() {
				if (player != null) {
					player.seekTo(playingPosition);
				}
			}
		});
	}

	public synchronized void setListener(HelperListener listener) {
		this.listener = listener;
	}

	public synchronized void setSurfaceView(SurfaceView surfaceView) {
		this.player.setSurfaceView(surfaceView);
	}

	public interface HelperListener {
		void onPlayingComplete(MoviePlayerHelper helper,
				MoviePlayerHelper.MovieSource item, MoviePlayer.PlayerInfo playerInfo);

		void onPlayingError(MoviePlayerHelper helper,
				MoviePlayerHelper.MovieSource item, MoviePlayer.PlayerInfo playerInfo,
				int what, int extra);

		void onPlayingInfo(MoviePlayerHelper helper,
				MoviePlayerHelper.MovieSource item, MoviePlayer.PlayerInfo playerInfo);

		void onPrepareComplete(MoviePlayerHelper helper,
				MoviePlayerHelper.MovieSource item, MoviePlayer.PlayerInfo playerInfo,
				boolean pausedWithPositionZero);

		void onVideoSizeInfo(MoviePlayerHelper helper,
				MoviePlayerHelper.MovieSource item, int width, int height);

		void onScreenShotReceived(MoviePlayerHelper helper, MovieSource item, final byte[] httpByte);
	}

	/**
	 * playerHashId is set by loadSource from MoviePlayer.prepare (0 if that fails) and compared
	 * with PlayerInfo.playHashId to filter callbacks.
	 */
	public static final class MovieSource {

		public static final String ENTITY_MOVIE_NAME_BODLEBOOK = "song.mp4"; //$NON-NLS-1$
		
		public static final String ENTITY_MOVIE_NAME_ANIMATION = "movie.mp4"; //$NON-NLS-1$

		public static final String ENTITY_IMAGE_NAME_BODLEBOOK = "s.jpg"; //$NON-NLS-1$

		int playerHashId = 0;

		public final String fullPath;
		public final String imagePath;
		
		public MovieSource(String fullPath) {
			this.fullPath = fullPath;
			this.imagePath = null;
		}
		
		public MovieSource(String fullPath, String imagePath) {
			this.fullPath = fullPath;
			this.imagePath = imagePath;
		}
		
		/**
		 * optString yields an empty string for missing keys, so a source without imagePath skips
		 * the screenshot step.
		 */
		public MovieSource(JSONObject jsonObj) {
			this.fullPath = jsonObj.optString("fullPath");
			this.imagePath = jsonObj.optString("imagePath");
		}
		
		public static MovieSource createFromAssetPath(String subPath) {
			return new MovieSource(LocalWebServer.convertToAssetPath(subPath));
		}
		
		public static MovieSource createFromFile(File file) {
			return new MovieSource(LocalWebServer.convertToFilePath(file.getAbsolutePath()));
		}
		
		/**
		 * The movie and image paths are both converted against the same archive file.
		 */
		public static MovieSource createFromNPKPath(File npkFile, String path, String imagePath) {
			return new MovieSource(
					LocalWebServer.convertToNPKPath(npkFile.getAbsolutePath(), path),
					LocalWebServer.convertToNPKPath(npkFile.getAbsolutePath(), imagePath));
		}
		
		public static MovieSource createFromNPKPath(File npkFile, String path, String imagePath, int offset, int length, int offsetInNpk, int lengthInNpk) {
			return new MovieSource(
					LocalWebServer.convertToNPKPath(npkFile.getAbsolutePath(), path, offset, length, offsetInNpk, lengthInNpk),
					LocalWebServer.convertToNPKPath(npkFile.getAbsolutePath(), imagePath, offset, length, offsetInNpk, lengthInNpk));
		}
		
		public static MovieSource createFromResource(int resId) {
			return new MovieSource(LocalWebServer.convertToResourcePath(resId));
		}
		
		public static MovieSource createFromUrl(String url) {
			return new MovieSource(url);
		}
		
		public final void serialize(JSONObject jsonObj) throws JSONException {
			jsonObj.put("fullPath", this.fullPath);
			jsonObj.put("imagePath", this.imagePath);
		}
	}
}
