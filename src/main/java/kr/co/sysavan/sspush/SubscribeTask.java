/*
 * Sends a device's push-subscription record to the push server as a form POST, run on a background
 * executor. sendToSSPushServer reads the token and app id from preferences, builds the fields with
 * buildParams, and passes the url, fields and a callback to a new task through setParam, which
 * must happen before the task runs. Calls are debounced on the main handler through the shared
 * pendingTask. The callback clears the "dirty" flag on success and, when remote notifications are
 * off, empties the stored token.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.SharedHttpClient;
import kr.co.sysavan.sspatcher.SsLogger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class SubscribeTask extends BackgroundTask {
	static final String LOG_TAG = PushConfig.TAG;

    public interface ResponseHandler {
		void handleResponse(boolean status, Response response);
	}

    private static final String PUSH_SERVER_URL = "https://push.server.example";

    private HashMap<String, String> params = null;
	private String url = "";
	private ResponseHandler handler = null;

    /**
     * Always returns null; the outcome reaches the caller only through the handler. On any
     * exception, including one thrown by the handler, it logs and calls the handler again with
     * false and a null response.
     */
    private Long sendRequest() {
    	if(params == null)
    		return null;

			try {
                // requestBody
                FormBody.Builder builder = new FormBody.Builder();
                {
                    for(String key : params.keySet())
                    {
                        builder.add(key, params.get(key));
                    }
                }
                FormBody requestBody = builder.build();

                // execute
                OkHttpClient client = SharedHttpClient.getSharedHttpClient();
                Request.Builder requestBuilder = new Request.Builder().url(url);
				requestBuilder.post(requestBody);
                Request request = requestBuilder.build();
                Response response = client.newCall(request).execute();
	    		// The response is closed right after this call, so the handler must read anything
	    		// it needs from it before returning.
	    		handler.handleResponse(response.isSuccessful(), response);
	    		response.close();
    		}
    		catch(Exception e) {
	            SsLogger.error(LOG_TAG, "", e);
                try
                {
                    handler.handleResponse(false, null);
                }
                catch(Exception ee)
                {
                }
	    	}

    	return null;
    }

	private static HashMap<String, String> buildParams(Context context, String theMethod, String theToken) {

        HashMap<String, String> ret = new HashMap<String, String>();

        ret.put("method", theMethod);
        ret.put("language", PushPrefs.getString(context, "langugage"));
        ret.put("country", PushPrefs.getString(context, "country"));
        ret.put("timezone", PushPrefs.getString(context, "timezone"));
        ret.put("devicetoken", theToken);
        ret.put("deviceuid", PushPrefs.getString(context, "device_uid"));
        ret.put("appversion", PushPrefs.getString(context, "app_version"));
        ret.put("devicename", PushPrefs.getString(context, "device_name"));
        ret.put("devicemodel", PushPrefs.getString(context, "device_model"));
        ret.put("deviceversion", PushPrefs.getString(context, "device_version"));
        // This flag also decides, in the success callback, whether the local token is erased, so
        // an "uninstalled" report is followed by clearing the token.
        ret.put("status", PushConfig.isRemotePushNotiEnabled(context) ? "active" : "uninstalled");
        return ret;
    }

    /**
     * Holds the one runnable waiting on the main handler; it is read and replaced only inside the
     * synchronized method, so concurrent calls cannot lose a cancellation.
     */
    private static Runnable pendingTask = null;

    public static synchronized void sendToSSPushServer(final Context context, final String theMethod, final String prefKey) {
        final String theToken = PushPrefs.getString(context, prefKey);
        final String theAppId = PushPrefs.getString(context, "appid_old_cmsid");

        // An early return here posts nothing and leaves any earlier pending request in place.
        if(TextUtils.isEmpty(theToken) || TextUtils.isEmpty(theAppId)) {
            SsLogger.error(LOG_TAG, "sendToSSPushServer : deviceToken or appid is empty");
            return;
        }

        // build request params
        HashMap<String, String> params = SubscribeTask.buildParams(context, theMethod, theToken);
        // For example, app id "A1" gives PUSH_SERVER_URL + "/A1/subscribe/".
        String url = SubscribeTask.PUSH_SERVER_URL+"/"+theAppId+"/subscribe/";

        final SubscribeTask task = new SubscribeTask();
        task.setParam(url, params, new SubscribeTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean status, Response response) {
                if(status) {
                    SsLogger.error(LOG_TAG, "sendToSSPushServer request success");
                    PushPrefs.setBoolean(context, "dirty", false);

                    if(!PushConfig.isRemotePushNotiEnabled(context)) {
                        // 로컬에 저장된 토큰 제거
                        PushPrefs.setString(context, prefKey, "");
                    }
                } else {
                    // A null response means the exception path ran, and that path has already
                    // logged the cause.
                    if(response != null) {
                        SsLogger.error(LOG_TAG, "sendToSSPushServer request error: errorCode = " + response.code());
                    }
                }
            }
        });

        // debounce: only the most recently scheduled request is sent
        PushConfig.MAIN_HANDLER.removeCallbacks(pendingTask);
        pendingTask = new Runnable() {
            @Override
            public void run() {
                // Each runnable captures its own task, so a later call replaces which task runs
                // but never changes this one's fields.
                task.execute(PushConfig.executor, new Long[0]);
            }
        };
        // Calls that arrive within 100 ms of each other cancel the earlier post, so only the last
        // one in a burst is sent.
        PushConfig.MAIN_HANDLER.postDelayed(pendingTask, 100);
    }
    @Override
    public final Object doInBackground(Object[] objects) {
        return sendRequest();
    }

    public final void setParam(String url, HashMap<String, String> params, ResponseHandler handler) {
        this.params = params;
        this.url = url;
        this.handler = handler;
    }
}
