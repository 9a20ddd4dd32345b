package kr.co.sysavan.sspatcher;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * <p>모든 컴포넌트에서 사용할 공용 HttpClient 를 제공한다. </p>
 */
public final class SharedHttpClient {
    private static OkHttpClient sharedClient;

    static {
        // Built once when the class loads; every call to the no-argument getter returns this same
        // client.
        // When the system property kr.co.sysavan.server is set (e.g. http://127.0.0.1:8080), a
        // request for any host but this machine goes there, keeping its path and query.
        sharedClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl server = HttpUrl.parse(System.getProperty("kr.co.sysavan.server", ""));
                String host = request.url().host();
                if (server != null && !host.equals("localhost") && !host.startsWith("127.")) {
                    request = request.newBuilder().url(request.url().newBuilder()
                            .scheme(server.scheme()).host(server.host()).port(server.port()).build()).build();
                }
                return chain.proceed(request);
            }
        }).build();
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
