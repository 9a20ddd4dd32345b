/*
 * Checks CameraProxy from the game's GL thread. setUp registers a back camera at 90 degrees and a
 * front camera at 270, starts the game, opens the camera preview over a rect and shows its
 * surfaces. Tests then read the state values sent through nativeNotifyOnCameraProxyState, which
 * camera was opened, the preview layout and the GL view's background. These cover capture, photo
 * album registration, face switching, ending, and the game's pause and resume. tearDown ends the
 * camera so no test leaves it open.
 */
package kr.co.sysavan.babysharkjump.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;

import stubs.Host;
import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class CameraProxyTest {
    private ActivityController<GameActivity> game;
    private ViewGroup placeHolder;

    /**
     * ShadowCamera.addCameraInfo makes Camera.getCameraInfo return this facing and orientation for
     * the id.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Before
    public void setUp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // The camera stand-in hands over an empty picture; it decodes as a 100x100 image.
        ShadowBitmapFactory.setAllowInvalidImageData(true);
        game = Host.startGame();
        ViewGroup root = (ViewGroup) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        placeHolder = (ViewGroup) root.getChildAt(0);
        // The four floats and the flag are passed as given; the preview rect test reads the
        // resulting rect from CameraProxy.previewRect.
        Host.onGL(game.get(), () -> CameraProxy.initCamera(0.25f, 0.1f, 0.5f, 0.6f, false));
        Host.showSurfaces(placeHolder);
    }

    @After
    public void tearDown() {
        Host.onGL(game.get(), CameraProxy::endCamera);
    }

    private List<Object> states() {
        // Keeps only the first argument of each state call, in order, so tests compare whole
        // sequences.
        return Host.nativeCalls(game.get(), "nativeNotifyOnCameraProxyState").stream().map(call -> call.args[0]).collect(Collectors.toList());
    }

    private int glColor() {
        // The GL view is the first child of the third child of the placeholder's parent.
        View gl = ((ViewGroup) ((ViewGroup) placeHolder.getParent()).getChildAt(2)).getChildAt(0);
        return ((ColorDrawable) gl.getBackground()).getColor();
    }

    private Camera.CameraInfo openedCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Looks up the info registered in setUp for the last id given to Camera.open.
        Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
        return info;
    }

    @Test
    public void capturedPictureIsSavedAndReportedToTheGame() {
        // Opening in setUp has already produced states 2 then 3, with the back camera, a
        // CameraPreviewView in the placeholder and a see-through GL view.
        assertEquals(List.of(2, 3), states());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, openedCamera().facing);
        assertTrue(placeHolder.getChildAt(0) instanceof CameraPreviewView);
        assertEquals(Color.TRANSPARENT, glColor());

        Host.onGL(game.get(), () -> CameraProxy.capture("shot.jpg"));
        NativeGame.Call done = Host.awaitNative("nativeNotifyOnCameraProxyCaptureComplete");
        File saved = new File((String) done.args[0]);
        // The picture is saved in the temp_camera folder under the app's files dir, and the other
        // two args are true and an empty string.
        assertEquals(new File(game.get().getFilesDir(), "temp_camera"), saved.getParentFile());
        assertTrue(saved.isFile());
        assertEquals(true, done.args[1]);
        assertEquals("", done.args[2]);
        // Capture appends 4, 5 and then 1 after the opening pair.
        assertEquals(List.of(2, 3, 4, 5, 1), states());

        Host.onGL(game.get(), () -> CameraProxy.registerToPhotoAlbum(saved.getAbsolutePath()));
        assertEquals(List.of(saved.getAbsolutePath(), CameraProxy.RESULT_OK),
                List.of(Host.awaitNative("nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete").args));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(),
                CameraProxy.getWritablePath());

        Host.onGL(game.get(), CameraProxy::endCamera);
        assertEquals(0, placeHolder.getChildCount());
        // Ending the camera removes the preview and gives the GL view its opaque color again.
        assertEquals(0xff1e3a5f, glColor());
    }

    @Test
    public void capturedPictureIsTheVisiblePartOfThePreviewRectInDisplayOrientation() {
        CameraPreviewView preview = (CameraPreviewView) placeHolder.getChildAt(0);
        View shown = preview.getChildAt(0);
        RectF rect = CameraProxy.previewRect;
        // The preview covers the rect and keeps the camera's 640x480 shape, turned upright.
        assertTrue(shown.getLeft() <= rect.left + 1 && shown.getRight() >= rect.right - 1);
        assertTrue(shown.getTop() <= rect.top + 1 && shown.getBottom() >= rect.bottom - 1);
        assertEquals(480f / 640, (float) shown.getWidth() / shown.getHeight(), 0.01f);

        Host.onGL(game.get(), () -> CameraProxy.capture(""));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile((String) Host.awaitNative("nativeNotifyOnCameraProxyCaptureComplete").args[0], size);
        // The 100x100 decoded picture is cropped to the rect's share of the shown preview. For
        // example, a rect half as wide as the preview gives 100 * 0.5 = 50 pixels, with the int
        // cast truncating any fraction.
        assertEquals((int) (100 * rect.width() / shown.getWidth()), size.outWidth);
        assertEquals((int) (100 * rect.height() / shown.getHeight()), size.outHeight);
    }

    @Test
    public void switchFaceOpensTheOtherCameraWhilePreviewing() {
        Host.onGL(game.get(), CameraProxy::switchFace);
        // Switching adds 1 and then 2 and 3 again, the same as a pause and resume, and opens the
        // front camera.
        assertEquals(List.of(2, 3, 1, 2, 3), states());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, openedCamera().facing);

        Host.onGL(game.get(), () -> CameraProxy.capture("shot.jpg"));
        Host.awaitNative("nativeNotifyOnCameraProxyCaptureComplete");
        NativeGame.clear();
        Host.onGL(game.get(), CameraProxy::switchFace);
        // After a capture, switchFace sends no state at all.
        assertEquals(List.of(), states());
    }

    @Test
    public void captureAndSwitchRightAfterEndDoNothing() {
        Host.onGL(game.get(), () -> {
            CameraProxy.endCamera();
            CameraProxy.capture("shot.jpg");
            CameraProxy.switchFace();
        });
        assertEquals(0, placeHolder.getChildCount());
        // Ending adds state 1, and a capture and a switch made right after it in the same GL run
        // add nothing and put no view back.
        assertEquals(List.of(2, 3, 1), states());
    }

    @Test
    public void gamePauseClosesTheCameraAndResumeReopensIt() {
        game.pause();
        assertEquals(List.of(2, 3, 1), states());
        game.resume();
        // Resume reopens the camera and repeats 2 and 3.
        assertEquals(List.of(2, 3, 1, 2, 3), states());
    }
}
