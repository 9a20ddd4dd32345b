package kr.co.sysavan.player;

import android.content.Context;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.OneThreadExecutor;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * EventApi
 * - event 와 관련된 기능을 사용할 수 있도록 지원해주는 class 입니다.
 */
public final class EventApi {
    private static final String LOG_TAG = "sssapi_event";
    private static final int VERSION = 1;
    public static final String SSSAPI_EVENT_URL = "https://service.example";

    private static EventApi instance = null;
    private static Context context = null;

    private String baseUrl = SSSAPI_EVENT_URL;
    ThreadPoolExecutor executor;

    /**
     * The executor is chosen once, here. Set config_UseSeperateThreadPool before the first inst().
     */
    public EventApi() {
        setExecutor(ServiceApi.config_UseSeperateThreadPool ? new OneThreadExecutor(LOG_TAG) : ServiceApi.executor);
    }

    private synchronized void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public static void initialize(Context context) {
        // Only the first call takes effect. context is set before ServiceApi.initialize, which
        // calls back into this method, so the re-entry returns early.
        if (EventApi.context == null) {
            EventApi.context = context.getApplicationContext();
            // library 를 초기화한다.
            ServiceApi.initialize(EventApi.context);
            // 저장된 버전이 없으면 현재 버전을 기록한다.
            int oldVer = ServiceApi.getVersion("event");
            if (oldVer <= 0) {
                ServiceApi.saveVersion("event");
            }
        }
    }

    public static synchronized EventApi inst() {
        if (instance == null) {
            instance = new EventApi();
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
     * Get the number of people who have obtained the specified event.
     *
     * @param player_obj instance of the SsApiPlayer
     * @param event_id   The event ID of the server
     * @param listener   Callback lister
     */
    public final void eventCheck(final SsApiPlayer player_obj, final int event_id, final EventCheckListener listener) {
        // Locale.US keeps the event id in ASCII digits. The public key is inserted into the query
        // as given.
        String url = String.format(Locale.US, "%s/event/check/%d/?public_key=%s",
                baseUrl, event_id, player_obj.getPublicKey());

        ServiceApi.createHttpRequestTask(context, url, null, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String response) {
                if (success && response != null) {
                    try {
                        JSONObject rs = new JSONObject(response);
                        // The body must carry "success": true, and a missing flag counts as
                        // failure. A missing "count" yields 0.
                        if (rs.optBoolean("success", false)) {
                            int count = rs.optInt("count");
                            listener.onSSSApiEventCheck(true, count);
                            return;
                        }
                    } catch (Exception e) {
                        // 아래에서 실패로 전달한다.
                    }
                }
                // On failure count is 0, so only the success flag tells failure apart from a real
                // zero.
                listener.onSSSApiEventCheck(false, 0);
            }
        }).execute(executor, new Long[0]);
    }


    /**
     * Apply for an event to obtain and return the number of acquired events.
     *
     * @param player_obj instance of the SsApiPlayer
     * @param event_id   The event ID of the server
     * @param listener   Callback lister
     */
    public final void eventApplyByEventId(final SsApiPlayer player_obj, final int event_id, final EventAppliedListener listener) {
        // getRawOffset is in milliseconds and leaves out daylight saving, so UTC+9 gives 32400
        // seconds.
        int offset = TimeZone.getDefault().getRawOffset() / 1000;
        // The sign is always given, so 32400 is sent as "+32400" and -18000 as "-18000".
        String offsetStr = String.format(Locale.US, "%+d", offset);
        // This variant sends the private key in the query string with GET, while
        // recommendEventApply sends it in a POST form.
        String url = String.format(Locale.US, "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s",
                baseUrl, player_obj.getPrivateKey(), event_id, offsetStr);

        ServiceApi.createHttpRequestTask(context, url, null, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String response) {
                if (success && response != null) {
                    try {
                        JSONObject rs = new JSONObject(response);
                        if (rs.optBoolean("success", false)) {
                            int count = rs.optInt("count");
                            listener.onSSSApiEventApplied(true, count);
                            return;
                        }
                    } catch (Exception e) {
                        // 아래에서 실패로 전달한다.
                    }
                }
                listener.onSSSApiEventApplied(false, 0);
            }
        }).execute(executor, new Long[0]);
    }


    /**
     * Recommender can apply for an event and return the number of acquired events.
     *
     * @param player_obj    instance of the SsApiPlayer
     * @param event_id      The event ID of the server
     * @param for_public    Target player's public_key
     * @param for_name      Target player's name_key
     * @param listener    Callback lister
     */
    public final void recommendEventApply(final SsApiPlayer player_obj, final int event_id, final String for_public, final String for_name, final EventAppliedListener listener) {
        final String url = String.format("%s/event/apply/", baseUrl);

        int offset = TimeZone.getDefault().getRawOffset() / 1000;
        String offsetStr = String.format(Locale.US, "%+d", offset);
        // Sending a body makes this request a POST, and the parameters go in the form instead of
        // the URL.
        FormBody.Builder builder = new FormBody.Builder()
                .add("tz_offset", offsetStr)
                .add("private_key", player_obj.getPrivateKey())
                .add("event_id", String.format(Locale.US, "%d", event_id));
        // A null target key is omitted from the form entirely.
        if (for_public != null) {
            builder.add("for_public_key", for_public);
        }
        if (for_name != null) {
            builder.add("for_name_key", for_name);
        }
        RequestBody body = builder.build();

        ServiceApi.createHttpRequestTask(context, url, body, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String response) {
                if (success && response != null) {
                    try {
                        JSONObject rs = new JSONObject(response);
                        if (rs.optBoolean("success", false)) {
                            int count = rs.optInt("count");
                            listener.onSSSApiEventApplied(true, count);
                            return;
                        }
                    } catch (Exception e) {
                        // 아래에서 실패로 전달한다.
                    }
                }
                listener.onSSSApiEventApplied(false, 0);
            }
        }).execute(executor, new Long[0]);
    }


    /**
     * Get information about all events that you have not acquired
     *
     * @param player_obj instance of the SsApiPlayer
     * @param allEvent event that you can only obtain once or always
     * @param listener listener  Callback lister
     */
    public final void eventList(final SsApiPlayer player_obj, final boolean allEvent, final EventListListener listener) {
        int offset = TimeZone.getDefault().getRawOffset() / 1000;
        String offsetStr = String.format(Locale.US, "%+d", offset);
        // all is sent as the text "true" or "false".
        final String url = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s",
                baseUrl,
                player_obj.getPublicKey(),
                player_obj.getRealm(),
                offsetStr,
                allEvent
        );

        ServiceApi.createHttpRequestTask(context, url, null, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String response) {
                if (success && response != null) {
                    try {
                        // The response must be a top-level array. An object here throws and is
                        // reported as failure.
                        JSONArray arr = new JSONArray(response);
                        // 이벤트 아이템을 검사해서 적용가능한 아이템만 골라낸다.
                        JSONArray newArr = new JSONArray();
                        // Only events that can still be applied are kept. An entry that is not an
                        // object is dropped.
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject obj = arr.optJSONObject(i);
                            if (obj != null) {
                                boolean allowMulti = obj.optBoolean("allow_multiple", false);
                                int applied = obj.optInt("applied_count", 0);
                                // An entry is kept if it allows repeats or has never been applied.
                                // For example, allow_multiple false with applied_count 1 is
                                // dropped, and a missing applied_count counts as 0.
                                if (allowMulti || applied == 0) {
                                    newArr.put(obj);
                                }
                            }
                        }
                        // If every entry is filtered out, the result is still success, with an
                        // empty array.
                        listener.onSSSApiEventList(true, newArr);
                        return;
                    } catch (Exception e) {
                        // 아래에서 실패로 전달한다.
                    }
                }
                listener.onSSSApiEventList(false, null);
            }
        }).execute(executor, new Long[0]);
    }


    /**
     * Event API 의 함수를 호출한 뒤에 결과를 받기 위해서 등록하는 listener interface
     * api.event.check 를 참조할 것
     */
    public interface EventCheckListener {
        /**
         * Callback function for when event check ends
         *
         * @param success Whether JSON was successfully downloaded from the server
         * @param count   Number of events to check
         */
        void onSSSApiEventCheck(boolean success, int count);
    }


    /**
     * Event API 의 함수를 호출한 뒤에 결과를 받기 위해서 등록하는 listener interface
     * api.event.apply 를 참조할 것
     */
    public interface EventAppliedListener {
        /**
         * Callback function when you finish applying for the event
         *
         * @param success Whether JSON was successfully downloaded from the server
         * @param count   Number of events to check
         */
        void onSSSApiEventApplied(boolean success, int count);
    }


    /**
     * Event API 의 함수를 호출한 뒤에 결과를 받기 위해서 등록하는 listener interface
     * api.event.eventList 를 참조할 것
     */
    public interface EventListListener {
        /**
         * Callback function when event list is finished
         *
         * @param success   Whether JSON was successfully downloaded from the server
         * @param arr       JSONArray generated by this API call
         */
        void onSSSApiEventList(boolean success, JSONArray arr);
    }

}
