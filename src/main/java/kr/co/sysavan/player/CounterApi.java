package kr.co.sysavan.player;

import android.content.Context;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.OneThreadExecutor;
import kr.co.sysavan.sspatcher.SsLogger;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * CounterApi
 * - counter API 를 사용해서 값을 get/set 하는 기능을 제공하는 class 입니다.
 */
public final class CounterApi {
    private static final String LOG_TAG = "sssapi_counter";
    private static final int VERSION = 1;
    public static final String SSSAPI_COUNTER_URL = "https://service.example";

    private static CounterApi instance = null;
    private static Context context = null;

    private String baseUrl = SSSAPI_COUNTER_URL;
    ThreadPoolExecutor executor;

    /**
     * The executor is chosen once, here. Changing config_UseSeperateThreadPool after the first
     * inst() does not affect this instance.
     */
    public CounterApi() {
        setExecutor(ServiceApi.config_UseSeperateThreadPool ? new OneThreadExecutor(LOG_TAG) : ServiceApi.executor);
    }

    private synchronized void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public static void initialize(Context context) {
        // Only the first call takes effect. context is set before ServiceApi.initialize, which
        // calls back into this method, so the re-entry sees non-null and returns.
        if (CounterApi.context == null) {
            CounterApi.context = context.getApplicationContext();
            // library 를 초기화한다.
            ServiceApi.initialize(CounterApi.context);
            // 저장된 버전이 없으면 현재 버전을 기록한다.
            int oldVer = ServiceApi.getVersion("counter");
            // getVersion returns 0 when nothing is stored, so the version is written only once.
            if (oldVer <= 0) {
                ServiceApi.saveVersion("counter");
            }
        }
    }

    public static synchronized CounterApi inst() {
        if (instance == null) {
            instance = new CounterApi();
        }
        return instance;
    }

    /**
     * Set the server base address of the API
     *
     * @param url Specifying server URL which is URL of API
     */
    public final synchronized void setUrl(String url) {
        this.baseUrl = url;
    }

    /**
     * Check check_id's value.
     *
     * @param check_id check target ID
     * @param listener Callback lister
     */
    public final void counterDetailGet(final String check_id, final CounterGetListener listener) {
        // check_id goes into the path as given, not encoded. For example, base + "/counter/abc".
        String url = String.format("%s/counter/%s", baseUrl, check_id);
        // A null body makes the task send GET.
        ServiceApi.createHttpRequestTask(context, url, null, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String response) {
                // The listener runs on the executor thread. A parse failure, or an exception
                // thrown by the listener's success call, is caught and followed by a second call
                // with success false.
                if (success && response != null) {
                    try {
                        listener.onSSSApiCounterDetailGet(true, check_id, new JSONObject(response));
                        return;
                    } catch (Exception e) {
                        SsLogger.error(LOG_TAG, "", e);
                    }
                }
                listener.onSSSApiCounterDetailGet(false, check_id, null);
            }
        }).execute(executor, new Long[0]);
    }

    /**
     * Set check_id's value.
     *
     * @param check_id  set target ID
     * @param value     the value to set
     * @param title     title for this ID (insert/update)
     * @param password  allow to update if the password is same or empty
     * @param listener  Callback lister
     */
    public final void counterDetailSet(final String check_id, final int value, final String title, final String password, final CounterSetListener listener) {
        final String url = String.format("%s/counter/%s", baseUrl, check_id);
        // Locale.US keeps ASCII digits, so -5 is sent as "-5".
        FormBody.Builder builder = new FormBody.Builder()
                .add("value", String.format(Locale.US, "%d", value));
        // Null title or password is left out of the form, not sent empty.
        if (title != null) {
            builder.add("title", title);
        }
        if (password != null) {
            builder.add("password", password);
        }
        // A non-null body makes HttpRequestTask send POST.
        RequestBody body = builder.build();

        ServiceApi.createHttpRequestTask(context, url, body, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String response) {
                if (success && response != null) {
                    try {
                        listener.onSSSApiCounterDetailSet(true, check_id, new JSONObject(response));
                        return;
                    } catch (Exception e) {
                        SsLogger.error(LOG_TAG, "", e);
                    }
                }
                listener.onSSSApiCounterDetailSet(false, check_id, null);
            }
        }).execute(executor, new Long[0]);
    }


    /**
     * Counter API 의 함수를 호출한 뒤에 결과를 받기 위해서 등록하는 listener interface
     */
    public interface CounterGetListener {
        /**
         * counterDetailGet() 을 호출하고 결과 값을 전달 받는 callback.
         *
         * @param success  Whether JSON was successfully downloaded from the server
         * @param check_id Selected check_id for getting value
         * @param rs       The return value of the JSON object
         *                 (success: JSON, failure: null)
         */
        void onSSSApiCounterDetailGet(boolean success, String check_id, JSONObject rs);
    }


    /**
     * Counter API 의 함수를 호출한 뒤에 결과를 받기 위해서 등록하는 listener interface
     */
    public interface CounterSetListener {
        /**
         * counterDetailSet() 을 호출하고 결과 값을 전달 받는 callback.
         *
         * @param success  Whether JSON was successfully downloaded from the server
         * @param check_id Selected cehck_id for getting value
         * @param rs       The return value of the JSON object
         *                 (success: JSON, failure: null)
         */
        void onSSSApiCounterDetailSet(boolean success, String check_id, JSONObject rs);
    }
}
