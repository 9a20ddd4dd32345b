package kr.co.sysavan.movie;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Locale;

/**
 * 비디오 뷰 레이아웃을 계산하는 뷰 컨테이너
 */
public final class VideoLayoutView extends ViewGroup {
	/*
	 * Video scaling modes.
	 */
	/**
	 * 비디오를 Fit XY 하는 모드
	 */
	public static final int VIEWMODE_SCALE_FIT_XY = 0x0000;

	/**
	 * 비디오 원본 사이즈로 표시하는 모드 
	 */
	public static final int VIEWMODE_SCALE_ORIGINAL = 0x0001;

	/**
	 * 비디오를 뷰 가로 사이즈와 맞추되, 원본비율대로 표시하는 모드 
	 */
	public static final int VIEWMODE_SCALE_FIT_WIDTH = 0x0002;

	/**
	 * 비디오를 뷰 세로 사이즈와 맞추되, 원본비율대로 표시하는 모드 
	 */
	public static final int VIEWMODE_SCALE_FIT_HEIGHT = 0x0003;

	/**
	 * 비디오를 Fill 하도록, FULL Cropping 되도록 표시하는 모드 
	 */
	public static final int VIEWMODE_SCALE_FULL_CROP = 0x0004;

	/**
	 * 비디오와 View 사이즈가 같아지도록, INSIDE Fitting 되도록 표시하는 모드 
	 */
	public static final int VIEWMODE_SCALE_FULL_INSIDE = 0x0005;

	/*
	 * PRIVATE values for masking the scale mode values.
	 */
	private static final int VIEWMODE_SCALE_MASK = 0x00FF;

	/**
	 * video 위치/사이즈를 커스텀하게 표시할 것을 지시하는 모드 
	 */
	public static final int VIEWMODE_CUSTOM = 0xFFFF;

	/*
	 * Align modes
	 */
	/**
	 * 왼쪽 컬럼에 얼라인 해서 표시하는 모드 
	 */
	public static final int VIEWMODE_ALIGN_LEFT = 0x0100;

	/**
	 * 수평 센터 얼라인 해서 표시하는 모드 
	 */
	// "| 0x0000" 는 스타일 표시를 위한 것이지, 값에 영향 없음
	public static final int VIEWMODE_ALIGN_CENTER_X = 0x0000 | 0x0000;

	/**
	 * 오른쪽 컬럼에 얼라인 해서 표시하는 모드
	 */
	public static final int VIEWMODE_ALIGN_RIGHT = 0x0200;

	/*
	 * Vertical Align Modes.
	 */
	/**
	 * 위로 얼라인 해서 표시하는 모드 
	 */
	public static final int VIEWMODE_ALIGN_TOP = 0x1000;

	/**
	 * 수직 센터 얼라인 해서 표시하는 모드 
	 */
	// "| 0x0000" 는 스타일 표시를 위한 것이지, 값에 영향 없음
	public static final int VIEWMODE_ALIGN_CENTER_Y = 0x0000 | 0x0000;

	/**
	 * 아래로 얼라인 해서 표시하는 모드 
	 */
	public static final int VIEWMODE_ALIGN_BOTTOM = 0x2000;

	/**
	 * 수평/수직 센터 얼라인 해서 표시하는 모드 
	 */
	// "| 0x0000" 는 스타일 표시를 위한 것이지, 값에 영향 없음
	public static final int VIEWMODE_ALIGN_CENTER = VIEWMODE_ALIGN_CENTER_X | 0x0000;

	/**
	 * 디버깅용 태그
	 */
	static final String TAG = "SSMoviePlayerVideoView";
	
	/**
	 * 첫번째로 그려질 이미지를 담는 뷰 
	 */
	ImageView imageView;

	/**
	 * 서피스 뷰
	 */
	SurfaceView surfaceView;
	
	/**
	 * 서피스 Holder
	 */
	SurfaceHolder surfaceHolder;
	
	/**
	 * 비디오가 표시되는 유효한 영역. 이 영역에서 정확히 비디오가 1:1로 그려지게 된다. 
	 * (즉, 이 레크탱글 사이즈와 실제 그려지는 비디오의 사이즈는 같다.)
	 */
	Rect videoRect = new Rect();

	/**
	 * 비디오 뷰 모드 
	 */
	int viewMode = 0;

	/**
	 * 비디오 가로 사이즈 
	 */
	int videoWidth = 1;
	
	/**
	 * 비디오 세로 사이즈
	 */
	int videoHeight = 1;

	/**
	 * 컨스트럭터
	 * @param context 컨텍스트 
	 */
	public VideoLayoutView(Context context) {
		// The surface view must be added first and the image view second: onLayout takes child 0
		// as the video and child 1 as the image. Because the image view is added later, it is
		// drawn on top of the surface.
		super(context);
		
		surfaceView = new SurfaceView(context);
		addView(surfaceView);
		
		imageView = new ImageView(context);
		addView(imageView);
		// FIT_XY stretches the first-frame image to exactly fill videoRect, so it lines up with
		// the video.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);		
	}

	/**
	 * 주어진 뷰 크기에 맞춰 비디오 영역을 계산한다.
	 * @param w 뷰 너비
	 * @param h 뷰 높이
	 */
	private void calculateVideoRect(int w, int h) {
		// In custom mode, videoRect stays as setCustomVideoPosition left it.
		if (viewMode != VIEWMODE_CUSTOM) {
			int scale_mode = viewMode & VIEWMODE_SCALE_MASK;

			int width = 0;
			int height = 0;

			if (scale_mode == VIEWMODE_SCALE_ORIGINAL) {
				width = videoWidth;
				height = videoHeight;
			} else if (scale_mode == VIEWMODE_SCALE_FULL_CROP) {
				float f = Math.max(((float) w) / videoWidth, ((float) h) / videoHeight);
				width = (int) (videoWidth * f);
				height = (int) (videoHeight * f);
			} else if (scale_mode == VIEWMODE_SCALE_FULL_INSIDE) {
				float f = Math.min(((float) w) / videoWidth, ((float) h) / videoHeight);
				width = (int) (videoWidth * f);
				height = (int) (videoHeight * f);
			} else if (scale_mode == VIEWMODE_SCALE_FIT_XY) {
				width = w;
				height = h;
			} else if (scale_mode == VIEWMODE_SCALE_FIT_WIDTH) {
				float f = ((float) w) / videoWidth;
				width = (int) (videoWidth * f);
				height = (int) (videoHeight * f);
			} else if (scale_mode == VIEWMODE_SCALE_FIT_HEIGHT) {
				float f = ((float) h) / videoHeight;
				width = (int) (videoWidth * f);
				height = (int) (videoHeight * f);
			} else {
				//  알려지지 않은 스케일 모드는 크기 0으로 처리
				Log.e(TAG, String.format(Locale.US, "Invalid ScaleType %d", scale_mode));
			}

			int x = 0;
			int y = 0;
			int align_mode;

			// Horizontal align lives in bits 0xF00. CENTER_X is 0, so having no bits set means
			// centered. LEFT (0x100) and any other value match neither branch and keep x = 0.
			align_mode = viewMode & 0xF00;
			if (align_mode == VIEWMODE_ALIGN_CENTER_X) {
				x = (w - width) / 2;
			} else if (align_mode == VIEWMODE_ALIGN_RIGHT) {
				x = w - width;
			}

			// Vertical align lives in bits 0xF000. TOP (0x1000) and other values keep y = 0.
			align_mode = viewMode & 0xF000;
			if (align_mode == VIEWMODE_ALIGN_CENTER_Y) {
				y = (h - height) / 2;
			} else if (align_mode == VIEWMODE_ALIGN_BOTTOM) {
				y = h - height;
			}

			videoRect.set(x, y, x + width, y + height);
		}
	}

	/**
	 * 이미지 뷰 리턴
	 * @return 이미지 뷰
	 */
	public final ImageView getImageView() {
		return imageView;
	}
	
	/**
	 * 서피스 뷰 리턴
	 * @return 서피스 뷰
	 */
	public final SurfaceView getSurfaceView() {
		return surfaceView;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		// Both children must exist; with fewer than two, nothing is laid out.
		if (getChildCount() > 1) {
			// w and h are this view's own size, so videoRect is in local coordinates.
			int w = r - l;
			int h = b - t;

			if (viewMode != VIEWMODE_CUSTOM) {
				// The low byte selects the scale mode; align bits sit above 0xFF and do not change
				// it. CUSTOM is 0xFFFF and is handled before this masking.
				int scale_mode = viewMode & VIEWMODE_SCALE_MASK;

				{
					int width = 0;
					int height = 0;

					if (scale_mode == VIEWMODE_SCALE_ORIGINAL) {
						//  원본 사이즈 대로 표시
						width = videoWidth;
						height = videoHeight;
					} else if (scale_mode == VIEWMODE_SCALE_FULL_CROP) {
						//  Video Rect가 꽉(full) 채워지게끔 크롭핑~
						float f = Math.max(((float) w) / videoWidth, ((float) h) / videoHeight);
						width = (int) (videoWidth * f);
						height = (int) (videoHeight * f);
					} else if (scale_mode == VIEWMODE_SCALE_FULL_INSIDE) {
						//  Video Rect가 View Rect에 꽉 차도록  
						float f = Math.min(((float) w) / videoWidth, ((float) h) / videoHeight);
						width = (int) (videoWidth * f);
						height = (int) (videoHeight * f);
					} else if (scale_mode == VIEWMODE_SCALE_FIT_XY) {
						//  View Rect에 맞춰 Fit XY로 그리기
						width = w;
						height = h;
					} else if (scale_mode == VIEWMODE_SCALE_FIT_WIDTH) {
						//  View Rect의 Width에 맞춰, 원본종횡비 유지로 (FIT Width)
						float f = ((float) w) / videoWidth;
						width = (int) (videoWidth * f);
						height = (int) (videoHeight * f);
					} else if (scale_mode == VIEWMODE_SCALE_FIT_HEIGHT) {
						//  View Rect의 Height에 맞춰, 원본종횡비 유지로 (FIT Height)  
						float f = ((float) h) / videoHeight;
						width = (int) (videoWidth * f);
						height = (int) (videoHeight * f);
					} else {
						//  알려지지 않은 스케일 모드는 크기 0으로 처리 
						Log.e(TAG, String.format(Locale.US, "Invalid ScaleType %d", scale_mode));
					}

					int x = 0;
					int y = 0;
					int align_mode;

					align_mode = viewMode & 0xF00;
					if (align_mode == VIEWMODE_ALIGN_CENTER_X) {
						// Integer division truncates. The result is negative when the content is
						// wider than the view.
						x = (w - width) / 2;
					} else if (align_mode == VIEWMODE_ALIGN_RIGHT) {
						x = w - width;
					}

					align_mode = viewMode & 0xF000;
					if (align_mode == VIEWMODE_ALIGN_CENTER_Y) {
						y = (h - height) / 2;
					} else if (align_mode == VIEWMODE_ALIGN_BOTTOM) {
						y = h - height;
					}

					videoRect.set(x, y, x + width, y + height);
				} // END: calculate video position
			} // END: if( viewMode != VIEWMODE_CUSTOM )

			View childVideo = getChildAt(0);
			View childImage = getChildAt(1);
			
			// Both children get the same rect, so the first frame covers the video area exactly.
			childVideo.layout(videoRect.left, videoRect.top, videoRect.right, videoRect.bottom);
			childImage.layout(videoRect.left, videoRect.top, videoRect.right, videoRect.bottom);
		} // END: if( getChildCount() > 1 )
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#onMeasure(int, int)
	 */
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measured size depends only on the suggested minimum and the spec, never on the video
		// size; children are not measured here.
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * 비디오의 위치를 커스텀하게 지정하도록 한다. 
	 * @param left
	 *            Video left position
	 * @param top
	 *            Video top position
	 * @param width
	 *            Video width
	 * @param height
	 *            Video height
	 */
	public final void setCustomVideoPosition(int left, int top, int width, int height) {
		// A later setViewMode with a non-custom mode makes onLayout recompute videoRect.
		viewMode = VIEWMODE_CUSTOM;

		// width and height are sizes, not right and bottom edges.
		videoRect.set(left, top, left + width, top + height);
		requestLayout();
	}
	
	/**
	 * 비디오 실제 사이즈를 지정한다.
	 * @param width 너비
	 * @param height 높이
	 */
	public final void setVideoSize(int width, int height) {
		// Sizes are used as divisors in float math. A zero gives Infinity or NaN, which the int
		// casts turn into Integer.MAX_VALUE or 0.
		videoWidth = width;
		videoHeight = height;
		requestLayout();
	}
	
	/**
	 * 비디오 화면 표시 모드 지정
	 * @param mode Video display mode
	 */
	public final void setViewMode(int mode) {
		viewMode = mode;
		requestLayout();
	}
	
	
}
