package kr.co.sysavan.sspatcher;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * <p>모든 컴포넌트에서 사용할 공용 HttpClient 를 제공한다. </p>
 */
public final class SharedHttpClient {
    private static OkHttpClient sharedClient;

    static {
        // Built once when the class loads; every call to the no-argument getter returns this same
        // client.
        sharedClient = new OkHttpClient();
    }

    /**
     * <p>여러 소스에서 공용으로 사용할 하나의 공용 HttpClient 를 반환한다.</p>
     *
     * @return 공용으로 사용되는 HttpClient 객체
     */
    public static OkHttpClient getSharedHttpClient() {
        return sharedClient;
    }

    /**
     * <p>공용 HttpClient 를 얻어 timeout설정을 변경한다.</p>
     *
     * @param connectionTimeout 접속 시도 timeout (ms) 5000=5초
     * @param soTimeout         송수신 timeout (ms) 10000=10초
     * @return 타임아웃이 조정된 HttpClient 객체
     */
    public static OkHttpClient getSharedHttpClient(long connectionTimeout, long soTimeout) {
        // newBuilder returns a separate client that shares the connection pool, so the shared
        // client's own timeouts stay unchanged.
        return sharedClient.newBuilder()
                .connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(soTimeout, TimeUnit.MILLISECONDS)
                .build();
    }
}
