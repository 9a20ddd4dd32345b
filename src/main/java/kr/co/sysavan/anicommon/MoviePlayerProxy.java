/*
 * Static bridge between native code and one on-screen movie player. Most calls are posted to a
 * main-looper Handler, so they run on the UI thread in the order posted. startMoviePlayer has to
 * run first, because every other posted action does nothing while mMoviePlayerHelper is null. It
 * also needs setPlaceHolder and setQueueMessage beforehand. Player events return to native code
 * through mQueueMessage and the nativeNotify methods. The helper, video view, placeholder and view
 * mode are static state shared by all methods.
 */
package kr.co.sysavan.anicommon;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.lang.ref.WeakReference;

import kr.co.sysavan.movie.MoviePlayer;
import kr.co.sysavan.movie.MoviePlayerHelper;
import kr.co.sysavan.movie.VideoLayoutView;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SsLogger;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MoviePlayerProxy {

	private static MoviePlayerHelper mMoviePlayerHelper;
	private static VideoLayoutView mVideoView;
	/**
	 * Held weakly so the container is not kept alive; it starts empty, so startMoviePlayer does
	 * nothing until setPlaceHolder supplies a container.
	 */
	private static WeakReference<ViewGroup> mPlaceHolder = new WeakReference<ViewGroup>(
			null);
	/**
	 * Must be set before any player event fires, since the listener calls run on it directly.
	 */
	private static CommonGLQueueMessage mQueueMessage = null;
	private static Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Kept so each newly built VideoLayoutView, in startMoviePlayer or relayOnResume, gets the
	 * last requested mode.
	 */
	private static int mViewMode = 0;

	/**
	 * Restores the opaque GL surface format, releases the helper and empties the placeholder;
	 * mVideoView is cleared even when no helper exists.
	 */
	public static void endMoviePlayer() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mMoviePlayerHelper != null) {
					Cocos2dxGLSurfaceView.setFormatOpaque();
					mMoviePlayerHelper.release();
					mMoviePlayerHelper = null;

					ViewGroup viewGroup = mPlaceHolder.get();
					if (viewGroup != null) {
						viewGroup.removeAllViews();
					}
				}
				mVideoView = null;
			}
		});
	}

	public static void loadMovie(final String url) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mMoviePlayerHelper != null) {
					String path = url;
					// Strips one "assets/" prefix, so "assets/intro.mp4" becomes "intro.mp4"
					// before createFromAssetPath.
					if (path.startsWith("assets/")) {
						path = path.substring("assets/".length());
					}
					SsLogger.debug("PlayMovie>> " , path);
					mMoviePlayerHelper.loadMovie(
							MoviePlayerHelper.MovieSource
									.createFromAssetPath(path), 0);
				}
			}
		});
	}

	/**
	 * zipPath is wrapped in a File, and name and xorKey are passed unchanged to createFromNPKPath.
	 */
	public static void loadMovieNPK(final String zipPath, final String name, final String xorKey) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMoviePlayerHelper != null) {
                    mMoviePlayerHelper.loadMovie(MoviePlayerHelper.MovieSource
                            .createFromNPKPath(new File(zipPath), name, xorKey), 0);
                }
            }
        });
	}
	
	public static void pause() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mMoviePlayerHelper != null) {
					mMoviePlayerHelper.pause();
				}
			}
		});
	}

	public static void play() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mMoviePlayerHelper != null) {
					mMoviePlayerHelper.play();
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread, unlike the posted methods.
	 */
	public static void relayOnPause() {
		if (mMoviePlayerHelper != null) {
			mMoviePlayerHelper.relayOnPause();
		}
	}

	/**
	 * Runs on the caller's thread. It switches the GL surface to translucent and detaches the old
	 * surface first. Then it replaces the placeholder's child with a new VideoLayoutView, attaches
	 * that view's surface and reapplies the view mode before resuming. It expects the placeholder
	 * container to still be alive.
	 */
	public static void relayOnResume() {
		if (mMoviePlayerHelper != null) {
			Cocos2dxGLSurfaceView.setFormatTranslucent();
			mMoviePlayerHelper.setSurfaceView(null);
		}
		if (mMoviePlayerHelper != null) {
			ViewGroup viewGroup = mPlaceHolder.get();

			viewGroup.removeAllViews();
			mVideoView = new VideoLayoutView(viewGroup.getContext());
			viewGroup.addView(mVideoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mMoviePlayerHelper.setSurfaceView(mVideoView.getSurfaceView());
			mVideoView.setViewMode(mViewMode);

			mMoviePlayerHelper.relayOnResume();
		}
	}

	/**
	 * positionInMills is passed to seekTo unchanged.
	 */
	public static void seek(final int positionInMills) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mMoviePlayerHelper != null) {
					mMoviePlayerHelper.seekTo(positionInMills);
				}
			}
		});
	}

	/**
	 * Only stores the container; it takes effect at the next startMoviePlayer or relayOnResume.
	 */
	public static void setPlaceHolder(ViewGroup viewGroup) {
		SsLogger.debug("PlayMovie>>" , viewGroup == null ? "viewGroup is null" : viewGroup.toString());
		mPlaceHolder = new WeakReference<ViewGroup>(viewGroup);
	}

	public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
		mQueueMessage = queueMessage;
	}

	/**
	 * The mode is stored at once, but the posted task reads mViewMode when it runs, so two quick
	 * calls both apply the later value.
	 */
	public static void setViewMode(int viewMode) {
		mViewMode = viewMode;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mVideoView != null) {
					mVideoView.setViewMode(mViewMode);
				}
			}
		});
	}

	/**
	 * Does nothing if the placeholder is gone. Otherwise it builds the view and helper, attaches
	 * the surface and installs a listener. That listener forwards every event except video size to
	 * native code through mQueueMessage.
	 */
	public static void startMoviePlayer() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup viewGroup = mPlaceHolder.get();
				if (viewGroup != null) {
					Cocos2dxGLSurfaceView.setFormatTranslucent();
					viewGroup.removeAllViews();
					mVideoView = new VideoLayoutView(viewGroup.getContext());
					viewGroup.addView(mVideoView,
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					mVideoView.setViewMode(mViewMode);
					mMoviePlayerHelper = new MoviePlayerHelper(
							viewGroup.getContext());
					mMoviePlayerHelper.setSurfaceView(mVideoView.getSurfaceView());
					mMoviePlayerHelper.setListener(new MoviePlayerHelper.HelperListener() {
						@Override
						public void onPlayingComplete(
								MoviePlayerHelper helper,
								MoviePlayerHelper.MovieSource source,
								final MoviePlayer.PlayerInfo info) {
							// Each notification is wrapped in a Runnable so the native call
							// happens wherever mQueueMessage runs it, not on the player's callback
							// thread.
							mQueueMessage.run(new Runnable() {
								@Override
								public void run() {
									nativeNotifyOnMoviePlayerComplete();
								}
							});

						}

						@Override
						public void onPlayingError(
								MoviePlayerHelper helper,
								MoviePlayerHelper.MovieSource source,
								MoviePlayer.PlayerInfo info, final int what,
								int extra) {
							mQueueMessage.run(new Runnable() {
								@Override
								public void run() {
									nativeNotifyOnMoviePlayerError();
								}
							});

						}

						@Override
						public void onPlayingInfo(
								MoviePlayerHelper helper,
								MoviePlayerHelper.MovieSource source,
								final MoviePlayer.PlayerInfo info) {
							mQueueMessage.run(new Runnable() {
								@Override
								public void run() {
									nativeNotifyOnPlayingInfo(info.isPlaying,
											info.currentPositionMills,
											info.totalDurationMills);
								}
							});

						}

						@Override
						public void onPrepareComplete(
								MoviePlayerHelper helper,
								MoviePlayerHelper.MovieSource source,
								final MoviePlayer.PlayerInfo info,
								final boolean pausedWithPositionZero) {
							mQueueMessage.run(new Runnable() {
								@Override
								public void run() {
									nativeNotifyOnPrepareComplete(pausedWithPositionZero,
											info.currentPositionMills,
											info.totalDurationMills);
								}
							});
						}

						@Override
						public void onScreenShotReceived(
								MoviePlayerHelper helper,
								MoviePlayerHelper.MovieSource source,
								final byte[] imageBytes) {
							mQueueMessage.run(new Runnable() {
								@Override
								public void run() {
									nativeNotifyOnScreenShotReceived(imageBytes);
								}
							});
						}

						@Override
						public void onVideoSizeInfo(
								MoviePlayerHelper helper,
								MoviePlayerHelper.MovieSource source,
								int videoWidth, int videoHeight) {
							// Applied directly to the view; the null check covers a view already
							// cleared by endMoviePlayer.
							if (mVideoView != null) {
								mVideoView.setVideoSize(videoWidth,
										videoHeight);
							}

						}
					});
				}
			}
		});
	}

	static native void nativeNotifyOnMoviePlayerComplete();

	static native void nativeNotifyOnMoviePlayerError();

	static native void nativeNotifyOnPlayingInfo(boolean playing,
			int currentMills, int totalMills);

	static native void nativeNotifyOnPrepareComplete(boolean isVideo,
			int currentMills, int totalMills);

	static native void nativeNotifyOnScreenShotReceived(
			byte[] rgbaBuffer);
}
