/*
 * Shows a camera preview on a SurfaceView, with an ImageView overlay on top, both scaled to cover
 * a given preview rectangle. setCamera reads the camera's supported sizes and requests a layout.
 * onMeasure then picks a preview/picture size pair, and onLayout sizes both children from the
 * chosen preview size and records which fraction of it the rectangle shows. The surface callbacks
 * attach the camera to the holder, apply the chosen sizes and focus mode, and start or stop the
 * preview, so sizes must be chosen before the surface changes. setImagePreview swaps the overlay
 * bitmap and recycles the one it replaces.
 */
package kr.co.sysavan.babysharkjump.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class CameraPreviewView extends ViewGroup implements SurfaceHolder.Callback {
    final static String TAG = "CameraProxy";
    SurfaceView surfaceView;
    ImageView previewImageView;

    SurfaceHolder surfaceHolder;
    Camera camera;
    RectF previewRect;

    List<Camera.Size> supportedPreviewSizes;
    List<Camera.Size> supportedPictureSizes;

    Camera.Size previewSize;
    Camera.Size pictureSize;
    AtomicBoolean stateFlag = new AtomicBoolean(false);

    /**
     * Bitmap currently shown by the overlay; this view recycles it when setImagePreview is given a
     * different one.
     */
    Bitmap previewBitmap = null;
    /**
     * Rotation in degrees given to setCamera; only 90 and 270 change layout, by swapping preview
     * width and height.
     */
    int displayOrientation = 0;
    /**
     * Visible part of the laid-out preview as fractions of its width and height, computed by
     * onLayout.
     */
    RectF captureRateRt;

    // Picks the preview/picture size pair whose aspect ratios are closest.
    private Camera.Size[] chooseClosestSizes(List<Camera.Size> previewSizeList, List<Camera.Size> pictureSizeList) {
        // A null preview list yields null instead of a pair; onMeasure only calls this with a
        // non-null list.
        if (previewSizeList == null) {
            return null;
        }

        Camera.Size[] sizes = new Camera.Size[2];
        // Starts far above any real ratio gap, so the first pair compared is always taken.
        float bestRatioDifference = 999999;

        // Sorting copies leaves the camera's own lists in their order.
        ArrayList<Camera.Size> sortedPreviewSizes = new ArrayList<Camera.Size>(previewSizeList);
        ArrayList<Camera.Size> sortedPictureSizes = new ArrayList<Camera.Size>(pictureSizeList);
        Comparator<Camera.Size> comparator = new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                // Orders by pixel count ascending, with a narrower width first on equal counts;
                // identical sizes compare as 0.
                if (lhs.width == rhs.width && lhs.height == rhs.height) {
                    return 0;
                }

                int lhsPixel = lhs.width * lhs.height;
                int rhsPixel = rhs.width * rhs.height;

                if (lhsPixel < rhsPixel) {
                    return -1;
                }
                else if (lhsPixel > rhsPixel) {
                    return 1;
                }
                else if (lhs.width < rhs.width) {
                    return -1;
                }
                else {
                    return 1;
                }
            }
        };

        // Both lists now run from smallest to largest, so later matches are larger sizes.
        Collections.sort(sortedPreviewSizes, comparator);
        Collections.sort(sortedPictureSizes, comparator);

        for (Camera.Size pictureSize : sortedPictureSizes) {
            float pictureSizeRatio = (float) pictureSize.width / pictureSize.height;
            for (Camera.Size previewCandidate : sortedPreviewSizes) {
                float previewRatio = (float) previewCandidate.width / previewCandidate.height;

                float diff = Math.abs(pictureSizeRatio - previewRatio);
                // A strictly closer ratio always wins, but an equal one replaces the pair only
                // when the picture's longer side is at most 1024. For example, with a 640x480
                // preview and pictures 640x480 and 1280x960, both give a difference of 0, and 1280
                // > 1024 keeps 640x480.
                if (diff <= bestRatioDifference) {
                    if (diff != bestRatioDifference || Math.max(pictureSize.width, pictureSize.height) <= 1024) {
                        bestRatioDifference = diff;
                        sizes[0] = previewCandidate;
                        sizes[1] = pictureSize;
                    }
                }
            }
        }

        return sizes;
    }

    public RectF getCaptureRateRt() {
        return captureRateRt;
    }

    /**
     * Adds the surface first and the overlay second, which is the child order onLayout relies on;
     * previewRect is in this view's coordinates and is kept by reference.
     */
    CameraPreviewView(Context context, RectF previewRect) {
        super(context);

        surfaceView = new SurfaceView(context);
        addView(surfaceView);

        previewImageView = new ImageView(context);

        if (android.os.Build.VERSION.SDK_INT >= 11) {
            // setLayerType exists from API 11, so older platforms skip the software layer for the
            // overlay.
            previewImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // FIT_XY stretches the bitmap to the overlay's bounds, which onLayout makes equal to the
        // preview's bounds.
        previewImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        addView(previewImageView);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Older platforms need the push-buffers type for a camera preview surface; newer ones set
        // it themselves.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        this.previewRect = previewRect;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs on every layout, so a new camera or preview size is applied even when the bounds
        // stay. Children are in constructor order: surface first, overlay second.
        if (getChildCount() > 0) {
            View child1 = getChildAt(0);
            View child2 = getChildAt(1);

            int width = r - l;
            int height = b - t;

            int previewWidth = width;
            int previewHeight = height;

            // Before a size is chosen, the view's own bounds give the aspect ratio.
            if (previewSize != null) {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;

                // A 90 or 270 degree display rotation swaps width and height so the ratio matches
                // the screen.
                if (displayOrientation == 90 || displayOrientation == 270) {
                    int tmp = previewWidth;
                    previewWidth = previewHeight;
                    previewHeight = tmp;
                }
            }

            float xRatio = previewRect.width() / previewWidth;
            float yRatio = previewRect.height() / previewHeight;

            // The larger scale makes the preview cover the whole rectangle and crops the overflow.
            // For example, a 480x640 preview in a 600x600 rect gives ratios 1.25 and 0.9375, so
            // 1.25 and a 600x800 view.
            float ratio = Math.max(xRatio, yRatio);

            int viewWidth = (int)(previewWidth * ratio);
            int viewHeight = (int)(previewHeight * ratio);

            Log.i(TAG, "onLayout ori=" + previewWidth + " " + previewHeight + " -> " + viewWidth + " " + viewHeight);

            // Continuing the example with the rect at (0,0): top is 300 - 400 = -100, so 100
            // pixels fall outside at top and bottom.
            int viewLeft = (int)(previewRect.centerX() - viewWidth/2);
            int viewTop = (int)(previewRect.centerY() - viewHeight/2);

            // Center both children on the preview rectangle.
            child1.layout(viewLeft, viewTop, viewLeft+viewWidth, viewTop+viewHeight);
            child2.layout(viewLeft, viewTop, viewLeft+viewWidth, viewTop+viewHeight);

            // Visible area relative to the laid-out preview, in 0..1 units.
            float scaleX = (previewRect.left - viewLeft) / viewWidth;
            float scaleY = (previewRect.top - viewTop) / viewHeight;
            // For the example this gives left 0 and top 0.125, with spans 1 and 0.75, so the
            // visible band runs from 0.125 to 0.875 vertically.
            float scaleWidth = previewRect.width() / viewWidth;
            float scaleHeight = previewRect.height() / viewHeight;

            // Stays null until the first layout.
            captureRateRt = new RectF(scaleX, scaleY, scaleX + scaleWidth, scaleY + scaleHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent allows; children are placed by onLayout, not measured.
        int suggestWidth = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int suggestHeight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        setMeasuredDimension(suggestWidth, suggestHeight);

        // Sizes are chosen anew on each measure once setCamera has stored the lists;
        // surfaceChanged reads the previewSize and pictureSize set here.
        if (supportedPreviewSizes != null) {
            Camera.Size[] sizes = chooseClosestSizes(supportedPreviewSizes, supportedPictureSizes);
            previewSize = sizes[0];
            pictureSize = sizes[1];
            Log.i(TAG, "preview = " + widthMeasureSpec + " " + heightMeasureSpec + " " + previewSize.width + " " + previewSize.height);
            Log.i(TAG, "pic = " + pictureSize.width + " " + pictureSize.height);
        }
    }

    /**
     * A null camera only replaces the field; the size lists, orientation and layout stay as they
     * were.
     */
    public void setCamera(Camera camera, int displayOrientation) {
        this.camera = camera;
        if (this.camera != null) {
            supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
            supportedPictureSizes = this.camera.getParameters().getSupportedPictureSizes();
            this.displayOrientation = displayOrientation;
            // Leads to onMeasure choosing sizes and onLayout fitting them.
            requestLayout();
        }
    }

    public void setImagePreview(Bitmap bitmap) {
        // Detaching first keeps the overlay from drawing a bitmap that is about to be recycled.
        previewImageView.setImageBitmap(null);

        // Passing the same bitmap again keeps it alive; a different one, or null, recycles the old
        // one.
        if (previewBitmap != bitmap) {
            if (previewBitmap != null && !previewBitmap.isRecycled()) {
                previewBitmap.recycle();
                previewBitmap = null;
                System.gc();
            }
        }

        previewBitmap = bitmap;
        previewImageView.setImageBitmap(previewBitmap);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged " + width + " " + height);

        // Applies the sizes chosen in onMeasure, so a measure pass with this camera must have run
        // first.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);

            List<String> focusModeList = parameters.getSupportedFocusModes();
            HashSet<String> focusModeSet = new HashSet<String>(focusModeList);

            String focusMode = "";

            // Prefers continuous-picture focus from API 14 and continuous-video from API 9; below
            // API 9 no mode is chosen.
            if (android.os.Build.VERSION.SDK_INT >= 14) {
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            }
            else if (android.os.Build.VERSION.SDK_INT >= 9) {
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            }

            // A focus mode is only set when the camera lists it as supported.
            if (!TextUtils.isEmpty(focusMode) && focusModeSet.contains(focusMode)) {
                Log.d(TAG, "setFocusMode = " + focusMode);
                parameters.setFocusMode(focusMode);
            }

            // JPEG quality is on a 0 to 100 scale.
            parameters.setJpegQuality(80);

            // Exceptions from setParameters and from startPreview are caught and not reported.
            try {
                camera.setParameters(parameters);
            }
            catch (Exception e) {
            }

            requestLayout();
            try {
                camera.startPreview();
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        try {
            // The holder is only attached when a camera is already set at the time the surface
            // appears.
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        }
        catch (IOException e) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", e);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");

        if (camera != null) {
            // Stops the preview but does not release the camera.
            camera.stopPreview();
        }
    }

}
