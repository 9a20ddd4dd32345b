package kr.co.sysavan.player;

import android.content.Context;

import java.io.IOException;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.SsLogger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP 요청을 background 에서 수행하고 결과를 ResponseHandler 로 전달하는 task 입니다.
 */
final class HttpRequestTask extends BackgroundTask {
    /**
     * A task serves one request. setParam must run before execution: with a null handler the call
     * fails and the failure report is swallowed, so nothing is delivered.
     */
    private Context context;
    private RequestBody body = null;
    private String url = "";
    private ResponseHandler handler = null;
    private OkHttpClient client = null;

    public HttpRequestTask(Context context, OkHttpClient client) {
        this.context = context;
        this.client = client;
    }

    private Long performRequest() {
        // A null context skips the network check, and the request is attempted anyway.
        try {
            // 네트워크 사용가능 여부를 검사한다.
            if (context != null && !PatchManager.isNetworkAvailable(context)) {
                throw new IllegalStateException("Network is not available");
            }

            // build up request
            Request.Builder builder = new Request.Builder().url(url);
            // A body selects POST. Without one the request is GET.
            if(body != null) {
                builder.post(body);
            }
            Request request = builder.build();

            // get response
            Response response = client.newCall(request).execute();

            // report failure
            if (!response.isSuccessful()) {
                // A non-2xx status counts as failure, and the response body is not passed on but
                // closed, which frees its connection.
                response.close();
                throw new IOException("Unexpected HTTP response: " + response.code() + " " + response.message());
            }

            // The whole body is read into a string, and the handler runs on the background thread.
            // If the handler throws, it is called again with success false.
            handler.handleResponse(true, response.body().string());
        } catch(Exception e) {
            SsLogger.debug("ssapi", String.format("httpRequest exception : %s", e.getMessage()));
            // Exceptions from the failure callback are dropped so that the task always completes.
            try {
                handler.handleResponse(false, null);
            }catch(Exception ignored) { }
        }

        // The result is always null. Outcomes reach callers only through the handler.
        return null;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        return performRequest();
    }

    public final void setParam(String url, RequestBody body, ResponseHandler handler) {
        this.body = body;
        this.url = url;
        this.handler = handler;
    }


    /**
     * HTTP 요청의 결과값을 처리하기 위해 등록하는 callback interface
     */
    public interface ResponseHandler {
        /**
         * HTTP 요청이 완료되었을 때 결과를 전달받는 callback
         *
         * @param success   네트워크 요청 결과. (success: ture, failure: false)
         * @param response  HTTP 요청 response 문자열. (사용 성공시에만 유효함)
         */
        void handleResponse(boolean success, String response);
    }
}
