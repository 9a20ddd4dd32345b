/*
 * Sends video-service GET requests to baseUrl and turns the JSON replies into listener callbacks.
 * Each request method builds its URL with OkHttp's HttpUrl and passes it to
 * ServiceApi.createHttpRequestTask. It then runs the task on the executor chosen when the
 * singleton was created. The handlers run on that background task, so every listener is called off
 * the caller's thread. Signed-link replies are parsed by getSignedUrlArrayListInfo into SignedUrl
 * entries, and geo lookups report the ip and country fields. initialize stores the application
 * context that each request passes on.
 */
package kr.co.sysavan.player;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.OneThreadExecutor;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VidApi
 * - video API 를 사용해서 동영상을 임시 link 주소를 받아오고 geoip 를 알아보는 기능을 제공하는 class 입니다.
 */
public final class VidApi {
    private static final String LOG_TAG = "sssapi_vid";
    private static final int VERSION = 1;
    public static final String SSSAPI_VID_URL = "https://media.example";

    private static VidApi instance = null;
    private static Context context = null;

    /**
     * Starts as the default address and is replaced only through setUrl. Every request reads it
     * when its URL is built.
     */
    private String baseUrl = null;
    ThreadPoolExecutor executor;

    private VidApi() {
        baseUrl = SSSAPI_VID_URL;
        // The executor is picked once, when inst() first creates the instance. A later change to
        // config_UseSeperateThreadPool does not move this instance to another executor.
        setExecutor(ServiceApi.config_UseSeperateThreadPool ? new OneThreadExecutor(LOG_TAG) : ServiceApi.executor);
    }

    private synchronized void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    /**
     * isNull is true both when the key is absent and when it holds JSON null, so either counts as
     * having no episode list.
     */
    private static boolean hasEpisodeFiles(JSONObject res) {
        return res != null && !res.isNull("episode_files");
    }

    private static boolean hasSignedUrl(JSONObject res) {
        return res != null && !res.isNull("signed_url");
    }

    public static ArrayList<SignedUrl> getSignedUrlArrayListInfo(String data) throws JSONException {
        return getSignedUrlArrayListInfo(new JSONObject(data));
    }

    /**
     * The episode_files array takes precedence over a single signed_url. When neither is present
     * the list comes back empty rather than null. If any episode entry lacks url, key, default or
     * mb_per_min, a JSONException is thrown and none of the entries are returned.
     */
    public static ArrayList<SignedUrl> getSignedUrlArrayListInfo(JSONObject res) throws JSONException {
        ArrayList<SignedUrl> signedUrlList = new ArrayList<>();
        if (hasEpisodeFiles(res)) {
            JSONArray episode_files = res.getJSONArray("episode_files");
            for (int i = 0; i < episode_files.length(); ++i) {
                JSONObject file = episode_files.getJSONObject(i);

                String url = file.getString("url");
                String key = file.getString("key");
                boolean isDefault = file.getBoolean("default");
                double quality = file.getDouble("mb_per_min");
                signedUrlList.add(new SignedUrl(url, key, isDefault, quality));
            }
        } else if (hasSignedUrl(res)) {
            String url = res.getString("signed_url");
            String key = res.getString("key");
            // A lone signed_url is reported as the default entry, with 0.0 as its quality because
            // the reply gives no rate.
            boolean isDefault = true;
            double quality = 0.0;
            signedUrlList.add(new SignedUrl(url, key, isDefault, quality));
        }

        return signedUrlList;
    }

    /**
     * The static context is set before ServiceApi.initialize runs. ServiceApi.initialize calls
     * back into this method, and that nested call finds the context already set and returns at
     * once. Only the first call has any effect.
     */
    public static synchronized void initialize(Context context) {
        if (VidApi.context == null) {
            VidApi.context = context.getApplicationContext();
            // library 를 초기화한다.
            ServiceApi.initialize(VidApi.context);
            // 저장된 버전이 없으면 현재 버전을 기록한다.
            int oldVer = ServiceApi.getVersion("vid");
            // getVersion returns 0 when nothing is stored, so the version is saved only on the
            // first initialization.
            if (oldVer <= 0) {
                ServiceApi.saveVersion("vid");
            }
        }
    }

    public static synchronized VidApi inst() {
        if (instance == null) {
            instance = new VidApi();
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
     * geoip request for video request/(mobile)device 's ip
     *
     * @param ip ip for which to get the geopip information
     * @param listener Callback lister
     */
    public final void vidRequestGeoIp(String ip, final GeoIpListener listener) {
        // HttpUrl.parse returns null for text it cannot read as a URL. In that case newBuilder
        // throws on the caller's thread, and no request or callback follows.
        HttpUrl.Builder builder = HttpUrl.parse(baseUrl).newBuilder();
        builder.addEncodedPathSegment("ip");
        // A null or empty ip sends the request without any ip parameter.
        if (!TextUtils.isEmpty(ip)) {
            builder.addQueryParameter("ip", ip);
        }
        String url = builder.build().toString();

        ServiceApi.createHttpRequestTask(context, url, null, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String response) {
                if (success && response != null) {
                    try {
                        JSONObject rs = new JSONObject(response);
                        // getString throws when ip or country is missing. The exception is caught
                        // below and reported as a failure.
                        String ip = rs.getString("ip");
                        String country = rs.getString("country");
                        // A country of "NOT FOUND", compared without case, is still reported as a
                        // success but with a null country.
                        if (country == null || country.equalsIgnoreCase("NOT FOUND")) {
                            country = null;
                        }
                        listener.onSSSApiVidGeoIp(true, ip, country);
                        return;
                    } catch (Exception e) {
                        // 아래에서 실패로 전달한다.
                    }
                }
                listener.onSSSApiVidGeoIp(false, null, null);
            }
        }).execute(executor, new Long[0]);
    }


    /**
     * geoip request for video request/(mobile)device 's ip
     *
     * @param listener Callback lister
     */
    public final void vidRequestGeoIp(final GeoIpListener listener) {
        // Looks up the address without naming one, through the path that omits the ip parameter.
        vidRequestGeoIp(null, listener);
    }


    /**
     * Get the temporary link information from the UID provided from the media manager
     *
     * @param uid       UID for requesting video
     * @param listener    Callback lister
     */
    public final void vidSignedUrl(String uid, final SignedUrlListener listener) {
        HttpUrl.Builder builder = HttpUrl.parse(baseUrl).newBuilder();
        builder.addEncodedPathSegment("episode").addEncodedPathSegment("url");

        builder.addQueryParameter("uid", uid);
        String url = builder.build().toString();

        ServiceApi.createHttpRequestTask(context, url, null, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String response) {
                if (success && response != null) {
                    try {
                        // A reply with neither key gives an empty list, so listeners can tell an
                        // empty success from a failure, which delivers null.
                        ArrayList<SignedUrl> signedUrlList = getSignedUrlArrayListInfo(response);
                        listener.onSSSApiVidSignedUrl(signedUrlList);
                        return;
                    } catch (Exception e) {
                        // 아래에서 실패로 전달한다.
                    }
                }
                listener.onSSSApiVidSignedUrl(null);
            }
        }).execute(executor, new Long[0]);
    }


    /**
     * Get the temporary link information from the params provided from the media manager
     *
     * @param params    SignedUrlParams for requesting video
     * @param listener  Callback lister
     */
    @Deprecated
    public final void vidSignedUrl(SignedUrlParams params, final SignedUrlListener listener) {
        HttpUrl.Builder builder = HttpUrl.parse(baseUrl).newBuilder();
        // All five identifying parameters are always added to the query.
        builder.addEncodedPathSegment("episode").addEncodedPathSegment("url")
                .addQueryParameter("category", params.category)
                .addQueryParameter("group_id", params.groupId)
                .addQueryParameter("lang", params.lang)
                .addQueryParameter("season_no", params.seasonNo)
                .addQueryParameter("episode_no", params.episodeNo);

        // device is added only when it is non-empty, which is always the case for the
        // five-argument SignedUrlParams constructor.
        if (!TextUtils.isEmpty(params.device)) {
            builder.addQueryParameter("device", params.device);
        }
        String url = builder.build().toString();

        ServiceApi.createHttpRequestTask(context, url, null, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String response) {
                if (success && response != null) {
                    try {
                        ArrayList<SignedUrl> signedUrlList = getSignedUrlArrayListInfo(response);
                        listener.onSSSApiVidSignedUrl(signedUrlList);
                        return;
                    } catch (Exception e) {
                        // 아래에서 실패로 전달한다.
                    }
                }
                listener.onSSSApiVidSignedUrl(null);
            }
        }).execute(executor, new Long[0]);
    }


    /**
     * Vid API 의 함수를 호출한 뒤에 결과를 받기 위해서 등록하는 listener interface
     * api.vid.requestGeoIp 를 참조할 것
     */
    public interface GeoIpListener {
        /**
         * Callback function when geoip questioning ends
         *
         * @param success   Whether JSON was successfully downloaded from the server
         * @param ip        Geoip questioning ip
         * @param country   Country name (Geoip questioning result)
         */
        void onSSSApiVidGeoIp(boolean success, String ip, String country);
    }

    /**
     * One playable link taken from the reply. quality holds the mb_per_min figure, or 0.0 for a
     * lone signed_url.
     */
    public static final class SignedUrl {
        public final String url;
        public final String key;
        public final boolean isDefault;
        public final double quality;

        SignedUrl(String url, String key, boolean isDefault, double quality) {
            this.url = url;
            this.key = key;
            this.isDefault = isDefault;
            this.quality = quality;
        }
    }

    /**
     * Query values for the deprecated vidSignedUrl. The fields are package-private, so only that
     * method reads them.
     */
    public final static class SignedUrlParams {
        final String category;
        final String groupId;
        final String lang;
        final String seasonNo;
        final String episodeNo;
        final String device;

        public SignedUrlParams(String category, String groupId, String lang, String seasonNo, String episodeNo) {
            this.category = category;
            this.groupId = groupId;
            this.lang = lang;
            this.seasonNo = seasonNo;
            this.episodeNo = episodeNo;
            this.device = null;
        }

        public SignedUrlParams(String category, String groupId, String lang, String seasonNo, String episodeNo, String device) {
            this.category = category;
            this.groupId = groupId;
            this.lang = lang;
            this.seasonNo = seasonNo;
            this.episodeNo = episodeNo;
            this.device = device;
        }
    }

    /**
     * The callback receives null when the request or parsing fails. Otherwise it receives a list,
     * which may be empty.
     */
    public interface SignedUrlListener {
        void onSSSApiVidSignedUrl(ArrayList<SignedUrl> signedUrlList);
    }
}
