package kr.co.sysavan.movie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * onScreenShot 수신 시 이미지뷰에 첫 프레임 이미지 자동 셋팅 기능 지원<br>
 * 비디오 뷰 사이즈 자동 변경 기능을 지원<br>
 * 플레이리스트 관리 기능을 지원<br>
 *
 */
public final class SimpleMoviePlayerHelper extends MoviePlayer implements MoviePlayer.MoviePlayerListener {
	/**
	 * 디버깅용 런타임 태그
	 */
	static final String TAG2 = "sssimplemovieplayerhelper";

	/**
	 * 플레이 리스트 번들 키 
	 */
	static final String KEY_PLAYLIST = "ssmovieplayerhelperfornpk_playlist";
	/**
	 * 현재 인덱스 번들 키 
	 */
	static final String KEY_CURRENT_INDEX = "bundlekey_current_playlistitem_index";

	/**
	 * 플레이 리스트
	 */
	private ArrayList<MediaItem> playList = new ArrayList<MoviePlayer.MediaItem>();
	/**
	 * 현재 인덱스 
	 */
	private int currentIndex = 0;

	/**
	 * 첫 프레임 뷰
	 */
	private ImageView firstFrameView = null;
	/**
	 * 비트맵
	 */
	private Bitmap firstFrameBitmap = null;

	/**
	 * 비디오 뷰
	 */
	private VideoLayoutView videoView = null;

	/**
	 * 컨스트럭터
	 * @param context 컨텍스트
	 */
	public SimpleMoviePlayerHelper(Context context) {
		super(context);
		// The helper registers itself as its own listener. The first-frame and video-size handling
		// below only runs while this registration stands.
		setListener(this);
	}

	/**
	 * 컨스트럭터
	 * @param context 컨텍스트 
	 * @param bundle 번들 
	 */
	public SimpleMoviePlayerHelper(Context context, Bundle bundle) {
		this(context);
		// Restore runs after the listener is set, because the chained constructor has already
		// finished.
		restoreState(bundle);
	}

	/*
	 * (non-Javadoc)
	 * @see kr.co.sysavan.movie.MoviePlayer#saveState(android.os.Bundle)
	 */
	@Override
	protected final void saveState(Bundle bundle) {
		super.saveState(bundle);

		ArrayList<String> serializedItems = new ArrayList<String>();
		for (MediaItem item : playList) {
			// An item that fails to serialize is logged and left out; the rest are still saved.
			try {
				JSONObject jsonObj = new JSONObject();
				item.serialize(jsonObj);
				serializedItems.add(jsonObj.toString());
			} catch (Exception e) {
				Log.e(TAG2, "", e);
			}
		}

		// An empty list writes no key. On restore, getStringArrayList then returns null and the
		// list stays empty.
		if (serializedItems.size() > 0) {
			bundle.putStringArrayList(KEY_PLAYLIST, serializedItems);
		}

		bundle.putInt(KEY_CURRENT_INDEX, currentIndex);
	}

	/**
	 * 일련의 비디오 아이템들 추가
	 * @param items 아이템들
	 */
	public final synchronized void addToPlayList(List<MediaItem> items) {
		// Items are appended in order; duplicates are kept.
		playList.addAll(items);
	}

	/**
	 * 비디오 아이템 추가
	 * @param item 아이템 
	 */
	public final synchronized void addToPlayList(MediaItem item) {
		playList.add(item);
	}

	/*
	 * (non-Javadoc)
	 * @see kr.co.sysavan.movie.MoviePlayer#restoreState(android.os.Bundle)
	 */
	@Override
	// 중요.복원 실행차에는 모든 정보를 bundle 을 참조해서 복원하도록 함
	protected final void restoreState(Bundle bundle) {
		// The superclass restores first; playingPosition, used below, is read after that.
		super.restoreState(bundle);

		// The list is cleared even for a null bundle, leaving it empty with index 0.
		clearPlayList();

		if (bundle != null) {
			ArrayList<String> serializedItems = bundle.getStringArrayList(KEY_PLAYLIST);
			if (serializedItems != null) {
				for (String serializedItem : serializedItems) {
					try {
						JSONObject jsonObj = new JSONObject(serializedItem);
						addToPlayList(new MediaItem(jsonObj));
					} catch (Exception e) {
						Log.e(TAG2, "", e);
					}
				}
			}

			// If the saved index is not below the restored list size, no movie is loaded.
			currentIndex = bundle.getInt(KEY_CURRENT_INDEX, 0);

			//	loadMovie
			if (currentIndex < playList.size()) {
				MediaItem newMediaItem = playList.get(currentIndex);
				// The superclass load is called directly, skipping the membership check of this
				// class's loadMovie.
				super.loadMovie(newMediaItem, playingPosition);
			}
		} // END: if( bundle != null )
	}

	/**
	 * 플레이 리스트에 있는 모든 아이템 삭제
	 */
	public final synchronized void clearPlayList() {
		playList.clear();

		currentIndex = 0;
	}

	/**
	 * 현재 아이템(플레이하고 있는 아이템) 인덱스리턴
	 * @return 현재 아이템 인덱스 
	 */
	public final synchronized int getCurrentPlayListItemIndex() {
		return currentIndex;
	}

	/**
	 * 비디오 뷰 컨테이너 반환
	 * @return 비디오 컨테이너
	 */
	public final VideoLayoutView getSSMoviePlayerVideoView() {
		return videoView;
	}

	/**
	 * 플레이 리스트에 있는 비디오를 로딩한다.
	 * @param mediaItem 미디어 아이템
	 * @param playPosition 플레이 위치
	 */
	@Override
	public final synchronized void loadMovie(MediaItem mediaItem, int playPosition) {
		boolean exist = false;
		// Membership is by identity (==). An equal but separate MediaItem instance is rejected.
		for (int i = 0; i < playList.size(); i++) {
			// 제공된 미디어 아이템이 바로 그 아이템인지 비교...
			if (playList.get(i) == mediaItem) {
				exist = true;
				break;
			}
		}

		if (!exist) {
			throw new IllegalStateException("It's not in playlist");
		}

		super.loadMovie(mediaItem, playPosition);
	}

	/**
	 * 다음 아이템을 로드한다.<br>
	 * 다음 아이템이 없다면 false리턴.
	 * @return 다음 아이템을 로드했으면 True. 다음 아이템이 없다면 False
	 */
	public final synchronized boolean next() {
		// At the last item this returns false and currentIndex is unchanged. A successful move
		// always starts at position 0.
		if (currentIndex + 1 < playList.size()) {
			currentIndex++;

			super.loadMovie(playList.get(currentIndex), 0);
			return true;
		}

		// 다음 아이템이 없는 경우임. 실패임을 리턴
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * kr.co.sysavan.movie.MoviePlayer.MoviePlayerListener#onPlayingComplete
	 * (kr.co.sysavan.movie.MoviePlayer,
	 * kr.co.sysavan.movie.MoviePlayer.MediaItem,
	 * kr.co.sysavan.movie.MoviePlayerEngine.PlaybackState)
	 */
	@Override
	public final void onPlayingComplete(MoviePlayer player, MediaItem item, MoviePlayerEngine.PlaybackState state) {
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * kr.co.sysavan.movie.MoviePlayer.MoviePlayerListener#onPlayingError(
	 * kr.co.sysavan.movie.MoviePlayer,
	 * kr.co.sysavan.movie.MoviePlayer.MediaItem,
	 * kr.co.sysavan.movie.MoviePlayerEngine.PlaybackState, int, int)
	 */
	@Override
	public final void onPlayingError(MoviePlayer player, MediaItem item, MoviePlayerEngine.PlaybackState state, int what, int extra) {
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * kr.co.sysavan.movie.MoviePlayer.MoviePlayerListener#onPlayingInfo(kr
	 * .co.sysavan.movie.MoviePlayer,
	 * kr.co.sysavan.movie.MoviePlayer.MediaItem,
	 * kr.co.sysavan.movie.MoviePlayerEngine.PlaybackState)
	 */
	@Override
	public final void onPlayingInfo(MoviePlayer player, MediaItem item, MoviePlayerEngine.PlaybackState state) {
		//	실제 플레이가 되어, 진행중이라는 것을 확인할 수 있으면, 첫 프레임 뷰 초기화
		if (state.isPlaying && state.currentPositionMills > 0) {
			//	Clear first frame (for content replacement)
			setFirstFrameImage(null);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see kr.co.sysavan.movie.MoviePlayer.MoviePlayerListener#onPrepareComplete(kr.co.sysavan.movie.MoviePlayer, kr.co.sysavan.movie.MoviePlayer.MediaItem, kr.co.sysavan.movie.MoviePlayerEngine.PlaybackState, boolean)
	 */
	@Override
	public final void onPrepareComplete(MoviePlayer player, MediaItem item, MoviePlayerEngine.PlaybackState state, boolean isAutoPlay) {
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * kr.co.sysavan.movie.MoviePlayer.MoviePlayerListener#onScreenShotReceived
	 * (kr.co.sysavan.movie.MoviePlayer,
	 * kr.co.sysavan.movie.MoviePlayer.MediaItem, byte[])
	 */
	@Override
	public final void onScreenShotReceived(MoviePlayer player, MediaItem item, byte[] imageData) {
		// Each screenshot replaces the current first frame and recycles the previous bitmap.
		setFirstFrameImage(imageData);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * kr.co.sysavan.movie.MoviePlayer.MoviePlayerListener#onVideoSizeInfo
	 * (kr.co.sysavan.movie.MoviePlayer,
	 * kr.co.sysavan.movie.MoviePlayer.MediaItem, int, int)
	 */
	@Override
	public final void onVideoSizeInfo(MoviePlayer player, MediaItem item, int videoWidth, int videoHeight) {
		// Without a video view, size info is ignored.
		if (videoView != null) {
			videoView.setVideoSize(videoWidth, videoHeight);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see kr.co.sysavan.movie.MoviePlayer#play()
	 */
	@Override
	public final synchronized void play() {
		// The current item is loaded only when nothing is loaded yet. With an empty list,
		// super.play() runs without a load.
		if (getCurrentPlayItem() == null && currentIndex < playList.size()) {
			super.loadMovie(playList.get(currentIndex), 0);
		}

		super.play();
	}

	/**
	 * 이전 아이템을 로드한다.
	 * 이전 아이템이 없다면 false 리턴.
	 * @return 이전 아이템을 로드했으면 True. 이전 아이템이 없다면 False
	 */
	public final synchronized boolean prev() {
		// At index 0 this returns false without loading anything.
		if (currentIndex > 0 && playList.size() > 0) {
			currentIndex--;
			super.loadMovie(playList.get(currentIndex), 0);
			return true;
		}

		// 이전 아이템이 없음
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see kr.co.sysavan.movie.MoviePlayer#release()
	 */
	@Override
	public final void release() {
		super.release();

		// setFirstFrameImage(null) runs while the image view is attached, so the view is cleared
		// before the bitmap is recycled.
		setFirstFrameImage(null);
		setSurfaceView(null);
		setImageView(null);
		setSSMoviePlayerVideoView(null);
	}

	/**
	 * 첫 프레임 이미지를 셋팅한다.
	 * @param data 첫 프레임 이미지 데이터
	 */
	public final void setFirstFrameImage(byte[] data) {
		if (firstFrameView != null) {
			// The view is cleared before the recycle so it never draws a recycled bitmap.
			firstFrameView.setImageBitmap(null);
		}

		if (firstFrameBitmap != null) {
			if (!firstFrameBitmap.isRecycled()) {
				firstFrameBitmap.recycle();
			}
			firstFrameBitmap = null;
		}

		// Without an image view, the data is dropped. Throwable is caught so a decode
		// OutOfMemoryError is logged instead of thrown. Undecodable data yields null, leaving the
		// view empty.
		if (firstFrameView != null && data != null) {
			try {
				firstFrameBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				firstFrameView.setImageBitmap(firstFrameBitmap);
			} catch (Throwable t) {
				Log.e(TAG2, "", t);
			}
		}
	}

	/**
	 * 이미지 뷰를 세팅
	 * @param iv 이미지 뷰
	 */
	public final void setImageView(ImageView iv) {
		this.firstFrameView = iv;
	}

	/**
	 * 무비 플레이어 VideoView를 셋팅할 수 있다. 단, if null, 사용하지 않겠다는 것으로 인식한다.
	 * @param video 비디오 뷰
	 */
	public final void setSSMoviePlayerVideoView(VideoLayoutView video) {
		this.videoView = video;

		// Passing null only drops the container; the surface and image views set earlier stay in
		// place.
		if (this.videoView != null) {
			setSurfaceView(this.videoView.getSurfaceView());
			setImageView(this.videoView.getImageView());
		}
	}

	/**
	 * 아무일도 하지 않는다.
	 * @param use Use halib
	 * @deprecated 사용하지 않음
	 */
	@Deprecated
	public final synchronized void setUseHalib(boolean use) {
	}
}
