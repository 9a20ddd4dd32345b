/*
 * Static entry points that run a CameraHelper inside a registered placeholder view and report
 * results back through native callbacks. Every camera action is posted to the main thread, and
 * each callback is delivered through the CommonGLQueueMessage. setPlaceHolder and setQueueMessage
 * must come before initCamera, because initCamera reads the placeholder and callbacks use the
 * queue. The GL surface is made translucent while the camera is resumed and opaque again by
 * endCamera; registerToPhotoAlbum runs a media scan of a saved file.
 */
package kr.co.sysavan.babysharkjump.base;

import android.content.Context;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.lang.ref.WeakReference;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class CameraProxy {
    final static String TAG = "CameraProxy";

    /**
     * Preview area in placeholder pixels, computed by initCamera from fractional coordinates.
     */
    static RectF previewRect;
    static Context appContext = null;
    static boolean fullScreen = false;

    final static int STATE_OPENED = 1;
    final static int STATE_PREVIEW_STARTED = 2;
    final static int STATE_CAPTURING = 3;
    final static int STATE_CAPTURED = 4;
    final static int STATE_CLOSED = 5;

    /**
     * Result codes for the photo-album callback; only RESULT_OK and RESULT_ERROR are sent here.
     */
    final static int RESULT_OK = 0;
    final static int RESULT_CANCELED = 1;
    final static int RESULT_ERROR = 2;

    /**
     * Held weakly so this static class does not keep the view, and through it its activity, alive.
     */
    private static WeakReference<ViewGroup> placeHolderRef = new WeakReference<>(null);

    /**
     * Queue through which every native callback in this class is delivered; must be set before any
     * callback fires.
     */
    private static CommonGLQueueMessage queueMessage = null;

    static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static CameraHelper cameraHelper;

    /**
     * Delivers the state on the message queue instead of the calling thread.
     */
    static void notifyState(final int state) {
        queueMessage.run(new Runnable() {
            @Override
            public void run() {
                nativeNotifyOnCameraProxyState(state);
            }
        });
    }

    public static void capture(final String path) {
        if (cameraHelper != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread because endCamera may clear the helper
                    // between posting and running.
                    if (cameraHelper != null) {
                        cameraHelper.capture(path);
                    }
                }
            });
        }
    }

    /**
     * The GL surface is made opaque even when no camera is open; the placeholder is only emptied
     * when a helper existed.
     */
    public static void endCamera() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Cocos2dxGLSurfaceView.setFormatOpaque();

                if (cameraHelper != null) {
                    cameraHelper.stopPreview();
                    cameraHelper.release();
                    cameraHelper = null;

                    ViewGroup placeHolder = placeHolderRef.get();
                    if (placeHolder != null) {
                        placeHolder.removeAllViews();
                    }
                }
            }
        });
    }

    public static String getWritablePath() {
        // Public DCIM directory on external storage, returned as an absolute path.
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return file.getAbsolutePath();
    }

    public static void initCamera(float x, float y, float width, float height, boolean fullScreen) {
        final ViewGroup placeHolder = placeHolderRef.get();

        // Arguments are fractions of the placeholder's current size. For example, 0.1, 0.2, 0.5
        // and 0.5 on a 1000x2000 placeholder give (100, 400, 600, 1400), so the placeholder must
        // already be laid out.
        previewRect = new RectF(placeHolder.getWidth()*x, placeHolder.getHeight()*y, placeHolder.getWidth()*(x+width), placeHolder.getHeight()*(y+height));

        CameraProxy.fullScreen = fullScreen;

        // Opens the back camera in the placeholder; each saved capture is reported with its file.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraHelper = new CameraHelper();
                cameraHelper.init(placeHolder, previewRect, false, new CameraHelper.OnCameraHelperListener() {
                    @Override
                    public void onCaptureComplete(String key, final boolean success, final String savedFilename) {
                        queueMessage.run(new Runnable() {
                            @Override
                            public void run() {
                                // An empty error string accompanies success; a failure carries a
                                // fixed message.
                                nativeNotifyOnCameraProxyCaptureComplete(savedFilename, success, success ? "" : "capture failed");
                            }
                        });
                    }
                });
                // Resumes the new helper at once and switches the GL surface to translucent.
                relayOnResume();
            }
        });
    }

    static native void nativeNotifyOnCameraProxyState(int state);
    static native void nativeNotifyOnCameraProxyCaptureComplete(String path, boolean succeeded, String errorStr);
    static native void nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(String path, int result);

    public static void registerToPhotoAlbum(final String path) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Indexes the file through the media scanner; a null URI from the scan is reported
                // as RESULT_ERROR, and appContext comes from setPlaceHolder.
                MediaScannerConnection.scanFile(appContext, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(final String path, Uri uri) {
                        final boolean ok = (uri != null);

                        queueMessage.run(new Runnable() {
                            @Override
                            public void run() {
                                nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(path, ok ? RESULT_OK : RESULT_ERROR);
                            }
                        });
                    }
                });
            }
        });
    }

    public static void relayOnPause() {
        // Both relays do nothing until initCamera has created a helper.
        if (cameraHelper != null) {
            cameraHelper.relayOnPause();
        }
    }

    public static void relayOnResume() {
        if (cameraHelper != null) {
            Cocos2dxGLSurfaceView.setFormatTranslucent();
            cameraHelper.relayOnResume();
        }
    }

    public static void setPlaceHolder(ViewGroup placeHolder) {
        placeHolderRef = new WeakReference<>(placeHolder);

        if (placeHolder != null) {
            // The application context outlives the placeholder; a null placeholder clears the
            // reference but keeps the old context.
            appContext = placeHolder.getContext().getApplicationContext();
        }

    }

    public static void setQueueMessage(CommonGLQueueMessage commonGLQueueMessage) {
        queueMessage = commonGLQueueMessage;
    }

    public static void switchFace() {
        if (cameraHelper != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CameraHelper helper = cameraHelper;
                    // Cycle to the next camera only while previewing and when more than one exists.
                    if (helper != null && helper.cameraCount != 1 && helper.state == CameraHelper.State.Previewing) {
                        helper.stopPreview();
                        // Ids wrap around; with two cameras, id 1 becomes (1+1)%2 = 0.
                        helper.cameraId = (helper.cameraId + 1) % helper.cameraCount;
                        helper.startPreview();
                    }
                }
            });
        }
    }

}
