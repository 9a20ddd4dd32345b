/*
 * Provides a process-wide ContextWrapper whose base is the application context, and helpers that
 * run work on the main thread. A wrapper built before initialize has no base yet, so it waits in a
 * weak set. The first effective initialize attaches the application context to each waiting
 * wrapper and empties the set. Wrappers created after that attach in their constructor.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.util.WeakHashMap;

/**
 * 싱글톤 형태의 전역 context. Application 오브젝트 대신 사용할 수 있다.
 * @see #initialize(android.content.Context)
 */
public final class AppContext extends ContextWrapper {
    /**
     * Weak keys let waiting wrappers be garbage collected. The map is also the lock shared by the
     * constructor and initialize, so no wrapper misses the attach.
     */
    private static final WeakHashMap<AppContext, Void> pendingWrappers = new WeakHashMap<AppContext, Void>();
    private static AppContext instance;
    private static Context appContext = null;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public AppContext() {
        super(null);

        synchronized (pendingWrappers) {
            if (appContext != null) {
                attachBaseContext(appContext);
            } else {
                pendingWrappers.put(this, null);
            }
        }
    }

    public static Handler mainThreadHandler () {
        return mainHandler;
    }


    public static void initialize(Context context) {
        synchronized (pendingWrappers) {
            // Only the first call with a non-null context that is not an AppContext takes effect;
            // later calls are ignored.
            if (context != null && appContext == null && !(context instanceof AppContext)) {
                appContext = context.getApplicationContext();
                for (AppContext wrapper : pendingWrappers.keySet()) {
                    if (wrapper != null) wrapper.attachBaseContext(appContext);
                }
                pendingWrappers.clear();
            }
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        boolean isMainThread = Looper.getMainLooper() == Looper.myLooper();

        if (isMainThread) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Always posts, even from the main thread, so the runnable runs after the current message
     * finishes.
     */
    public static void runOnMainThreadQueue(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static synchronized AppContext sharedInstance() {
        if (instance == null) {
            instance = new AppContext();
        }

        return instance;
    }
}
