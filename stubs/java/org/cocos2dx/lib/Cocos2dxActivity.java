// Stand-in for the Cocos2d-x engine's activity: has the game build its views in init() and runs the GL-thread queue.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Cocos2dxActivity extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener {
    public enum DesignedOrientation { Landscape, Portrait }

    // One engine thread for the whole process: runnables run there one by one, in order.
    private static final ExecutorService glThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    protected Handler mHandler;
    protected Cocos2dxGLSurfaceView mGLSurfaceView;
    protected FrameLayout mSurfaceViewPlaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        setRequestedOrientation(getDesignedOrientation() == DesignedOrientation.Landscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        init();
    }

    /**
     * Empty in this stub; Cocos2d-x's own init builds the layout and the GL view.
     */
    public void init() {
    }

    public DesignedOrientation getDesignedOrientation() {
        return DesignedOrientation.Landscape;
    }

    public JSONObject getEnvJson() {
        return new JSONObject();
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    @Override
    public void runOnGLThread(Runnable runnable) {
        // In this stub this is a plain daemon thread; Cocos2d-x queues the runnable on the GL
        // view's render thread.
        glThread.execute(runnable);
    }
}
