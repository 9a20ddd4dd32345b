/*
 * Fetches a whole response body into memory on an executor, retrying failed attempts, and hands
 * the outcome to a listener on the main thread. execute queues download. The body and status of
 * the last attempt that got an answer are what getHttpByte, getHttpText and the listener see, so
 * read the bytes from inside onComplete.
 */
package kr.co.sysavan.sspatcher;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import okhttp3.Request;
import okhttp3.Response;

/**
 * <p>HTTP GET 으로 url 의 내용을 메모리로 받는다.</p>
 * The request runs on the given executor through the shared HttpClient. The listener is called
 * once, on the main thread, with the last HTTP status (0 when no answer came); only a 200 answer
 * counts as a success, so an error answer ends the caller's step as a failed connection does.
 */
public class DownloadTask {
    private static final String TAG = "ssdownloadtask";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String url;
    private int retryCount = 0;
    private DownloadCompleteListener listener = null;
    /**
     * volatile because download writes it on the executor's thread and the main-thread listener
     * reads it.
     */
    private volatile byte[] httpByte = null;

    public interface DownloadCompleteListener {
        /**
         * @param responseCode HTTP status of the last attempt, 0 when none answered
         * @param success      true when the answer was 200 OK
         * @param canceled     always false: a task is never cancelled
         */
        void onComplete(int responseCode, Boolean success, Boolean canceled);
    }

    public DownloadTask(String url) {
        this.url = url;
    }

    /**
     * 실패 (응답 없음 또는 200 이 아닌 응답) 시 추가로 시도할 횟수.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setOnDownloadCompleteListener(DownloadCompleteListener listener) {
        this.listener = listener;
    }

    public byte[] getHttpByte() {
        return httpByte;
    }

    public String getHttpText() {
        return httpByte == null ? null : new String(httpByte, StandardCharsets.UTF_8);
    }

    public void execute(Executor executor, Long... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
    }

    private void download() {
        int code = 0;
        boolean success = false;
        // retryCount 2 allows up to 3 attempts and stops at the first 200. Answers of 500, 500 and
        // 200 end with code 200 and success true.
        for (int i = 0; i <= retryCount && code != HttpURLConnection.HTTP_OK; i++) {
            try {
                Request request = new Request.Builder().url(url).build();
                Response response = SharedHttpClient.getSharedHttpClient().newCall(request).execute();
                try {
                    code = response.code();
                    // The body is kept for any status, so after a final 404 getHttpByte holds the
                    // error page.
                    httpByte = response.body().bytes();
                    success = code == HttpURLConnection.HTTP_OK;
                } finally {
                    response.close();
                }
            } catch (Exception e) {
                // An exception leaves code, success and httpByte as the previous attempt set them,
                // or as 0, false and null if no attempt got an answer.
                SsLogger.d(TAG, "download failed : " + url + " " + e);
            }
        }

        final int responseCode = code;
        final boolean result = success;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // listener is read when the posted runnable runs, so a listener set after execute
                // is still called if it was set before then.
                if (listener != null) {
                    listener.onComplete(responseCode, result, false);
                }
            }
        });
    }
}
