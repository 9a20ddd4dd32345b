package kr.co.sysavan.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.OneThreadExecutor;
import kr.co.sysavan.sspatcher.SharedHttpClient;
import kr.co.sysavan.sspatcher.SsLogger;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * Entry point that sets up the shared context, HTTP client and executor used by every service
 * class.
 */
public final class ServiceApi {
    static final String LOG_TAG = "sssapi";
    /**
     * This is a single-thread executor, so by default all services' requests run one at a time in
     * submission order. config_UseSeperateThreadPool is read in each service's constructor, so it
     * must be set before the first inst() call.
     */
    static ThreadPoolExecutor executor = new OneThreadExecutor("SSServiceApi");
    static OkHttpClient httpClient = null;
    static Context context = null;

    // 이 값을 true 로 하면 각 service class 마다 별도의 thread 로 돌려서 동작한다. default 는 false 이다.
    // app 을 만든 사람은 각 상황에 따라서 변경해서 최적화해서 사용할 수 있다.
    public static boolean config_UseSeperateThreadPool = false;

    static {
        // One client is shared by every request task.
        httpClient = SharedHttpClient.getSharedHttpClient();
    }

    /**
     * 각 서비스 별로 버전코드를 가져온다.
     *
     * @param service_name 서비스 이름
     * @return 버전값 가져온다(없으면 0)
     */
    static int getVersion(String service_name) {
        // This needs initialize to have run first, because context is null until then.
        SharedPreferences ver_prefs = context.getSharedPreferences("ssserviceapi_versions", Context.MODE_PRIVATE);
        // Names are lowercased with Locale.US, so "Counter" and "counter" share one entry.
        service_name = service_name.toLowerCase(Locale.US);
        return ver_prefs.getInt(service_name, 0);
    }

    /**
     * 각 서비스 별로 버전코드를 저장한다.
     *
     * @param service_name 서비스 이름
     */
    static void saveVersion(String service_name) {
        SharedPreferences ver_prefs = context.getSharedPreferences("ssserviceapi_versions", Context.MODE_PRIVATE);
        SharedPreferences.Editor ver_editor = ver_prefs.edit();
        // The stored value is always 1, whatever the caller's own VERSION constant is.
        int version = 1;
        ver_editor.putInt(service_name.toLowerCase(Locale.US), version);
        ver_editor.apply();

        SsLogger.debug(LOG_TAG, String.format(Locale.US, "version saved [%s] : %d", service_name, version));
    }


    /**
     * counter의 인스턴스를 반환
     *
     * @return counter의 인스턴스
     */
    public static CounterApi counterInstance() {
        return CounterApi.inst();
    }

    /**
     * HTTP 호출을 위한 HttpRequestTask를 생성한다.
     *
     * @param activity  요청을 실행할 activity
     * @param url       요청할 URL
     * @param body      요청 body
     * @param handler   결과를 처리할 ResponseHandler
     * @return          HttpRequestTask
     */
    public static HttpRequestTask createHttpRequestTask(Context activity, String url, RequestBody body, HttpRequestTask.ResponseHandler handler) {
        Context appContext;
        // A null activity falls back to the shared context. Before initialize that is also null,
        // and the task then skips the network check.
        if(activity != null)
            appContext = activity.getApplicationContext();
        else
            appContext = ServiceApi.context;
        HttpRequestTask task = new HttpRequestTask(appContext, httpClient);
        task.setParam(url, body, handler);
        return task;
    }

    /**
     * event의 인스턴스를 반환
     *
     * @return event의 인스턴스
     */
    public static EventApi eventInstance() {
        return EventApi.inst();
    }


    /**
     * 현재 사용 가능한 서비스 들에 대해서 initialize 합니다.
     * 반드시 이 library 를 사용하기 전에 가장 먼저 호출되어야 합니다.
     *
     * @param activity view activity (적당히 아무 view 나 activity 를 전달해도 됨)
     */
    public static void initialize(Context activity) {
        // Only the first call takes effect.
        if (context == null) {
            // context must be set before the initialize calls below. Each of them calls back into
            // this method, and the non-null check ends that re-entry.
            context = activity.getApplicationContext();
            // initialize dependent library
            SsApiPlayer.initialize(context);

            // 버전이성 서비스에 대해서 초기화 한다.
            EventApi.initialize(context);
            CounterApi.initialize(context);
            VidApi.initialize(context);
        }
    }


    /**
     * player를 사용하기 위한 player instance 를 반환한다.
     *
     * @param realm API key와 URL을 발급할 때 등록하는 realm 이름
     * @return player의 인스턴스
     */
    public static SsApiPlayer playerInstance(String realm) {
        return SsApiPlayer.inst(realm);
    }


    /**
     * Video Api 의 인스턴스를 반환
     *
     * @return Video Api의 인스턴스
     */
    public static VidApi vidInstance() {
        return VidApi.inst();
    }

}
