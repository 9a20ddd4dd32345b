// The Android host's part under Robolectric: what a device does around the app that Robolectric does not.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.babysharkjump.base.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

public final class Host {
    private Host() {
    }

    /** Starts GameActivity as a device launches it; the native calls recorded so far are cleared. */
    public static ActivityController<GameActivity> startGame() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] { new Signature("30820001") };
        CookieSyncManager.createInstance(app);
        NativeGame.clear();
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** Starts the game-server stand-in on the folder and points the app's servers at it. */
    public static GameServer startServer(File folder) throws Exception {
        GameServer server = new GameServer(folder);
        server.start();
        System.setProperty("kr.co.sysavan.server", server.url());
        return server;
    }

    public static void stopServer(GameServer server) {
        System.clearProperty("kr.co.sysavan.server");
        server.stop();
    }

    private static final Set<SurfaceView> shownSurfaces = Collections.newSetFromMap(new WeakHashMap<>());

    /** Creates the surface of each new SurfaceView under the view, as a device does once it is shown (a valid Surface). */
    public static void showSurfaces(View view) {
        idle();
        createSurfaces(view);
        idle();
    }

    private static void createSurfaces(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
        if (view instanceof SurfaceView && shownSurfaces.add((SurfaceView) view)) {
            ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            Surface surface = new Surface(new SurfaceTexture(0));
            // Only getSurface is answered by the proxy, with a Surface backed by a SurfaceTexture;
            // every other holder call goes on to Robolectric's fake holder.
            SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
                    (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
            // Each SurfaceView gets its callbacks once, remembered in a weak set. Unlike a device,
            // no surfaceDestroyed follows, a view shown again is not recreated, and the size
            // passed is the view's current width and height, which is 0 by 0 before layout.
            for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
    }

    /** Lets the main looper run what is due, 50 ms of its clock at a time. */
    public static void idle() {
        // Robolectric's main looper is paused and runs nothing by itself, unlike a device's. This
        // advances its clock by 50 ms and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Calls into the app from the GL thread, as the native game does, and waits until the call returns. */
    public static void onGL(GameActivity activity, Runnable call) {
        CountDownLatch done = new CountDownLatch(1);
        activity.runOnGLThread(() -> {
            try {
                call.run();
            } finally {
                done.countDown();
            }
        });
        try {
            // Polls in real time while running the main looper, so that work the GL call posts to
            // the main thread still runs.
            while (!done.await(10, TimeUnit.MILLISECONDS)) {
                idle();
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** The native calls of this method so far, once what the main thread has handed to the GL thread has reached the game. */
    public static List<NativeGame.Call> nativeCalls(GameActivity activity, String method) {
        idle();
        onGL(activity, () -> { });
        List<NativeGame.Call> calls = NativeGame.calls();
        calls.removeIf(call -> !call.method.equals(method));
        return calls;
    }

    /** As awaitNative, and meanwhile creates each of the app's activities that {@code from} starts, as a device does. */
    public static NativeGame.Call awaitNative(Activity from, String method) {
        long end = System.currentTimeMillis() + 20000;
        NativeGame.Call call;
        while ((call = NativeGame.await(method, 10)) == null && System.currentTimeMillis() < end) {
            Intent intent;
            // Robolectric only records startActivity, where a device launches the activity, so
            // started intents that name a component are created here.
            while ((intent = shadowOf(from).peekNextStartedActivity()) != null && intent.getComponent() != null) {
                shadowOf(from).getNextStartedActivity();
                try {
                    Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            idle();
        }
        idle();
        return call;
    }

    /** Waits up to 20 s (real time) for the native game to receive the call, running the main looper meanwhile. */
    public static NativeGame.Call awaitNative(String method) {
        long end = System.currentTimeMillis() + 20000;
        NativeGame.Call call;
        while ((call = NativeGame.await(method, 10)) == null && System.currentTimeMillis() < end) {
            idle();
        }
        idle();
        return call;
    }
}
