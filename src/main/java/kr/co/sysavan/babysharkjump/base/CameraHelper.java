/*
 * Wraps the legacy android.hardware.Camera API to show a live preview inside a caller-supplied
 * container, take a JPEG, then crop, rotate and mirror it to match what the preview showed and
 * save it under an app-private temp directory. init must run first: it picks the camera id and
 * creates tempDir. relayOnResume and startPreview then open the camera, build the preview view,
 * set the display orientation and start polling for rotation. capture moves state from Previewing
 * to TakingPicture, and the picture callback processes the image on an AsyncTask before reporting
 * through OnCameraHelperListener on the main thread. The state field gates capture, startPreview,
 * switchCamera and rotation polling; after a capture, only init in this class sets it back to
 * Previewing.
 */
package kr.co.sysavan.babysharkjump.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CameraHelper
{
	static final String TAG = "CameraHelper";

	ViewGroup container = null;
	Camera camera;
	ProgressDialog progressDialog = null;
	CameraPreviewView preview;
	Camera.CameraInfo cameraInfo = null;
	int cameraCount;
	int cameraId;

	OnCameraHelperListener listener = null;

	/**
	 * Holds a Surface.ROTATION_* constant once updateDisplayOrientation runs; -1 matches none of
	 * them, so no rotation is recorded before the first preview.
	 */
	int displayRotation = -1;
	/**
	 * Degrees (0, 90, 180 or 270) passed to setDisplayOrientation; cropAndSave reuses it to swap
	 * crop axes and rotate the captured bitmap.
	 */
	int previewOrientation = 0;
	File tempDir;

	enum State
	{
		Previewing,
		TakingPicture,
		DoneTakingPicture,
		SavingPicture,
	}

	State state = State.Previewing;

	// 카메라 미리보기시 view 크기와 화면업의 비률이 정해지기 때문에 그것을 미리 한다.
	RectF previewArea;


	public interface OnCameraHelperListener
	{
		public void onCaptureComplete(String key, boolean success, String savedFilename);
	}

	/**
	 * Uses the first camera whose facing matches front; if none matches, cameraId stays 0.
	 */
	public void init(ViewGroup container, RectF previewArea, boolean front, OnCameraHelperListener listener)
	{
		this.container = container;
		this.listener = listener;
		this.previewArea = new RectF(previewArea);

		cameraCount = Camera.getNumberOfCameras();
		cameraId = 0;
		for (int n = 0; n < cameraCount; ++n)
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(n, info);

			if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && front )
					|| (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !front))
			{
				cameraId = n;
				break;
			}
		}

		state = State.Previewing;
		tempDir = new File(this.container.getContext().getFilesDir(), "temp_camera");
		tempDir.mkdirs();
	}

	public void relayOnPause()
	{
		stopPreview();
	}

	public void relayOnResume()
	{
		Log.i(TAG, "onResume()");

		startPreview();
	}

	/**
	 * Only clears the preview image; the camera itself is released by stopPreview.
	 */
	public void release()
	{
		if ( preview != null )
			preview.setImagePreview(null);
	}

	/**
	 * Calls made outside Previewing are dropped, so repeated taps during a capture are ignored.
	 * The key only names a stale file to delete and is echoed to the listener; the saved file gets
	 * a timestamped name.
	 */
	public void capture(String key)
	{
		if (state != State.Previewing)
			return;

		CameraProxy.notifyState(4);
		state = State.TakingPicture;

		if (TextUtils.isEmpty(key))
			key = "tempSavedCamera.jpg";

		takePicture(key);
	}

	private void takePicture(final String key)
	{
		new File(tempDir, key).delete();
		camera.takePicture(new Camera.ShutterCallback() {
			@Override
			public void onShutter() {
				CameraProxy.notifyState(5);
			}
		}, null, new Camera.PictureCallback()
		{
			@Override
			public void onPictureTaken(final byte[] jpegData, Camera camera)
			{
				// Decoding and saving run in doInBackground, and onPostExecute runs on the main
				// thread, so the listener is called there.
				new AsyncTask<Void, Void, String>()
				{
					private void deliverResult(String filename)
					{
						state = State.DoneTakingPicture;
						if (listener != null)
							listener.onCaptureComplete(key, filename != null, filename != null ? filename : "");
					}

					@Override
					protected String doInBackground(Void... params)
					{
						return cropAndSave();
					}

					@Override
					protected void onPostExecute(String result)
					{
						deliverResult(result);
					}

					private String cropAndSave()
					{
						if (jpegData != null)
							Log.d(TAG, "onPictureTaken datalen=" + jpegData.length);

						// cropRt is used as fractions of the image size. A 90 or 270 preview
						// rotation means the preview's width fraction applies to the JPEG's
						// height, so the fractions are swapped; for example width 0.5 and height
						// 0.8 become cropSx 0.8 and cropSy 0.5.
						RectF cropRt = new RectF(preview.getCaptureRateRt());
						float cropSx = cropRt.width();
						float cropSy = cropRt.height();

						boolean rotate = previewOrientation == 90 || previewOrientation == 270;
						if ( rotate )
						{
							float temp = cropSx;
							cropSx = cropSy;
							cropSy = temp;
						}
						Bitmap bitmap = null, crop = null;
						int sample = 1;
						if ( jpegData != null )
						{
							// get dimension only
							BitmapFactory.Options tempOption = new BitmapFactory.Options();
							tempOption.inJustDecodeBounds = true;
							try
							{
								BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, tempOption);
								if (tempOption.outWidth > 0)
								{
									// sample size from the shorter side of the cropped area
									int minSide = Math.min((int)(tempOption.outWidth * cropSx), (int)(tempOption.outHeight * cropSy));
									int expectedSize = 1024;
									// Ceiling division: a 4000x3000 JPEG with cropSx 0.8 and
									// cropSy 0.5 gives minSide min(3200, 1500) = 1500 and sample
									// (1500+1023)/1024 = 2.
									sample = Math.max(1, (minSide + expectedSize - 1) / expectedSize);
								}
							}
							catch (Exception e)
							{
							}

							// Each OutOfMemoryError frees any partial bitmaps and retries with a
							// sample one larger. Any other exception, such as getWidth on a null
							// decode result, leaves the loop with crop null, so saving fails.
							for (; ; )
							{
								BitmapFactory.Options option = new BitmapFactory.Options();
								option.inSampleSize = sample;
								option.inPurgeable = false;
								try
								{
									System.gc();
									bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, option);
									int sx = (int) (bitmap.getWidth() * cropSx);
									int sy = (int) (bitmap.getHeight() * cropSy);
									if (rotate)
									{
										// sx and sy come from the unrotated bitmap, so a rotated
										// output swaps them.
										crop = Bitmap.createBitmap(sy, sx, Bitmap.Config.ARGB_8888);
									}
									else
									{
										crop = Bitmap.createBitmap(sx, sy, Bitmap.Config.ARGB_8888);
									}
									Log.d(TAG, String.format("crop = %d %d", sx, sy));
									break;
								}
								catch (OutOfMemoryError e)
								{
									// try again with a larger sample size
									sample++;
									if (crop != null)
									{
										crop.recycle();
										crop = null;
									}
									if (bitmap != null)
									{
										bitmap.recycle();
										bitmap = null;
									}
								}
								catch (Exception e)
								{
									break;
								}
							}
						}

						final Bitmap previewBitmap = bitmap;
						// The full decoded bitmap, not the crop, is shown in the preview, and the
						// camera is stopped; both are posted to the main handler because this code
						// runs on a background thread.
						CameraProxy.mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								preview.setImagePreview(previewBitmap );
								stopPreview();
							}
						});

						if ( crop != null && bitmap != null )
						{
							// rotate & crop
							Paint p = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
							Canvas canvas = new Canvas(crop);

							int w = bitmap.getWidth();
							int h = bitmap.getHeight();
							if ( rotate )
							{
								int t = w; w = h; h = t;
							}
							// src is expressed in the rotated frame, where w and h were swapped
							// above.
							RectF src = new RectF(
									(int) (w * cropRt.left),
									(int) (h * cropRt.top),
									w * cropRt.right,
									h * cropRt.bottom);
							RectF dst = new RectF(0, 0, crop.getWidth(), crop.getHeight());

							// Pre-operations act on bitmap points first. An optional mirror, then
							// move the bitmap centre to the origin, rotate, move to the centre of
							// the rotated w by h frame, and finally map src onto dst. For a
							// 4000x3000 bitmap at 90 degrees, the centre (2000,1500) ends at
							// (1500,2000), the centre of 3000x4000.
							Matrix matrix = new Matrix();
							matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);

							matrix.preTranslate(w / 2, h / 2);
							matrix.preRotate(previewOrientation);
							matrix.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);

							if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
								matrix.preScale(-1, 1, bitmap.getWidth() / 2f, 0);

							canvas.drawBitmap(bitmap, matrix, p);
						}
						// save crop to file
						String fileName = String.format("aniphoto_%d.jpg", System.currentTimeMillis());
						String dstFileName = new File(tempDir, fileName).getAbsolutePath();

						// A failed decode leaves crop null, so success is false without attempting
						// a write.
						boolean success = crop != null && saveBitmapFile(crop, dstFileName);

						// Only the crop is recycled; bitmap stays alive because the preview view
						// displays it.
						if (crop != null)
							crop.recycle();
						crop = null;
						System.gc();
						return success ? dstFileName : null;
					}
				}.execute();
			}
		});
	}

	private void setState(State v)
	{
		state = v;
	}

	/**
	 * A name ending in "png" selects PNG, otherwise JPEG at quality 85. A close failure also
	 * counts as failure, and any failed output file is deleted.
	 */
	static boolean saveBitmapFile(Bitmap bitmap, String dstFileName)
	{
		Log.d(TAG, "saveBitmapFile :" + dstFileName);

		boolean success = false;
		OutputStream os = null;
		try
		{
			os = new BufferedOutputStream(new FileOutputStream(dstFileName));
			bitmap.compress(dstFileName.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, os);
			success = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "", e);
		}
		finally
		{
			try
			{
				if (os != null)
					os.close();
			}
			catch (IOException e)
			{
				success = false;
			}
		}
		Log.d(TAG, "saveBitmapFile finish");

		if (!success)
			new File(dstFileName).delete();
		return success;
	}


	/**
	 * Retries with inSampleSize increased by one after each OutOfMemoryError; an IOException stops
	 * with null, and a null path skips the loop and returns null.
	 */
	private Bitmap loadBitmap(boolean isAsset, String path)
	{
		Bitmap bitmap = null;

		for (int inSampleSize = 1; path != null; inSampleSize++)
		{
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inSampleSize = inSampleSize;
			InputStream is = null;
			try
			{
				is = isAsset ? container.getContext().getAssets().open(path) : new FileInputStream(path);
				bitmap = BitmapFactory.decodeStream(is, null, op);
				break;
			}
			catch (IOException e)
			{
				Log.e(TAG, "", e);
				break;
			}
			catch (OutOfMemoryError e)
			{
			}
			finally
			{
				try
				{
					if (is != null)
						is.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return bitmap;
	}


	private void updateDisplayOrientation()
	{
		if (camera == null)
			return;

		WindowManager wm = (WindowManager) CameraProxy.appContext.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();

		int deg = 0;
		switch (rotation)
		{
			case Surface.ROTATION_0: deg = 0; break;
			case Surface.ROTATION_90: deg = 90; break;
			case Surface.ROTATION_180: deg = 180; break;
			case Surface.ROTATION_270: deg = 270; break;
		}

		int result;
		// Front camera example: sensor orientation 270 and display at 0 gives 270, then
		// (360-270)%360 = 90 to undo the mirroring.
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			result = (cameraInfo.orientation + deg) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		}
		else
		{  // back-facing
			// Back camera example: sensor orientation 90 and display rotation 90 gives
			// (90-90+360)%360 = 0.
			result = (cameraInfo.orientation - deg + 360) % 360;
		}
		camera.setDisplayOrientation(result);

		displayRotation = rotation;
		previewOrientation = result;
	}

	/**
	 * Polls every 300 ms while previewing. A changed rotation restarts the preview, and
	 * startPreview reposts this runnable, so a single polling chain continues; leaving Previewing
	 * or losing the camera ends it.
	 */
	Runnable rotationChecker = new Runnable()
	{
		@Override
		public void run()
		{
			if (state != State.Previewing || camera == null)
				return;

			WindowManager wm = (WindowManager) CameraProxy.appContext.getSystemService(Context.WINDOW_SERVICE);
			int rotation = wm.getDefaultDisplay().getRotation();
			if (rotation != displayRotation)
			{
				stopPreview();
				startPreview();
			}
			else
				CameraProxy.mainHandler.postDelayed(this, 300);
		}
	};


	/**
	 * Cycles to the next camera id modulo the count, only while previewing.
	 */
	private void switchCamera()
	{
		if (cameraCount == 1)
			return;

		if (state == State.Previewing)
		{
			stopPreview();
			cameraId = (cameraId + 1) % cameraCount;
			startPreview();
		}
	}


	/**
	 * Does nothing outside Previewing. Each call replaces all of the container's children with a
	 * new preview view before opening the camera.
	 */
	final void startPreview()
	{
		if (state == State.Previewing)
		{
			if ( preview != null )
				preview.setImagePreview(null);

			preview = new CameraPreviewView(CameraProxy.appContext, previewArea);
			container.removeAllViews();
			container.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			CameraProxy.notifyState(2);

			camera = Camera.open(cameraId);

			cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, cameraInfo);

			updateDisplayOrientation();
			preview.setCamera(camera, previewOrientation);
			CameraProxy.notifyState(3);

			CameraProxy.mainHandler.post(rotationChecker);
		}
	}


	/**
	 * preview was assigned in startPreview before the camera opened, so it is non-null here. The
	 * preview is detached before stopPreview and release, and clearing camera keeps later calls
	 * from reusing the released instance.
	 */
	final void stopPreview()
	{
		CameraProxy.notifyState(1);
		if (camera != null)
		{
			preview.setCamera(null, 0);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

}
