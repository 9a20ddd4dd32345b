/*
 * Collects JSON event logs, stores them in a local SQLite table and uploads them in batches to a
 * log server. addLog queues an INSERT statement in memory. Nothing is written until setDefaultInfo
 * has created the database. sendLogToServer then runs the queued inserts. If the network is up and
 * no upload is in flight, it reads up to 50 rows, marks them 'sending' and posts them with the
 * shared device and app fields on a one-thread executor. The upload deletes the rows on success or
 * returns them to 'queueing' on failure, taking the singleton's lock that the synchronized methods
 * also use.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.AsyncHelper.BackgroundTask;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로그 수집 기능
 * 이벤트와 액션 로그를 수집하여 로그 수집 서버에 전송한다
 */
public final class WebLog {
    private static final String LOG_TAG = "ssweblog";
    private static String lastVariant = null;
    /**
     * INSERT statements waiting for processPendingLogs. A statement that fails stays here for the
     * next attempt.
     */
    private static List<String> pendingQueries = new ArrayList<String>();
    private static WebLog instance = null;
    private Application application = null;
    private String cmsId = "";
    private String appId = "";
    private String serverUrl = "http://weblog.example/q.php";

    /**
     * Minimum number of stored rows needed before an upload starts, and 0 disables uploads. The
     * query reads at most 50 rows, so a value above 50 is never reached.
     */
    private int actionLogCountPerOnce = 1;

    private String appVer = "";

    private WeblogDbHelper logDatabase = null;
    private String ssudid = "";
    private String langCode = "";
    private String timeZone = "";
    private String os = "";
    private String osVer = "";
    private String device = "";
    private String deviceModel = "";
    private String variant = "";
    private String countryCode = "";
    private boolean useCustomVariant = false;
    AppInfo appInfo = new AppInfo();
    /**
     * Keys of TTS sessions currently open. Timing runs from the moment the set becomes non-empty
     * until it is empty again. Weak keys let an abandoned key drop out.
     */
    private final WeakHashMap<Object, Object> pendingTtsKeys = new WeakHashMap<Object, Object>();
    private long ttsStartTime = 0;
    private Object ttsDefaultKey = new Object();
    /**
     * Earliest time the next tts event may be logged. Spans that end before then are added to
     * accumulatedTtsTime instead.
     */
    private long nextTtsReportTime = 0;
    private long accumulatedTtsTime = 0;

    /**
     * A single worker thread, so queued uploads run one after another.
     */
    private ThreadPoolExecutor logExecutor = new OneThreadExecutor("SSWebLog");
    private OkHttpClient httpClient = SharedHttpClient.getSharedHttpClient();

    /** 본 메서드는 사용하지 않는다. UdidProvider.getSSUDID를 사용하도록 한다 */
    @Deprecated
    public static synchronized String getUDID(Context context) {
        return UdidProvider.getSSUDID(context);
    }


    /**
     * Application 의 버전명을 반환한다
     *
     * @param context 조회할 Application 으로 초기화된 Context
     * @return 입력된 Application context 에서의 버전명을 반환한다. 오류 발생시 버전명 "0.0"를 반환한다.
     * @see #inst()
     */
    public static synchronized String getVersionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            return "0.0";
        }
    }

    /**
     * SQLite 기반 로그 수집 및 처리 class
     *
     * @return singletone instance
     */

    public static WebLog inst() {
        if (instance == null)
            instance = new WebLog();

        return instance;
    }

    /**
     * 현재 기기가 태블릿인지 여부를 판단한다.
     *
     * @param context 확인할 디바이스의 Application 기준의 Context
     * @return 태블릿 여부. true를 반환하면 태블릿.
     */
    public static boolean isPad(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int wPixels = metrics.widthPixels;
        int hPixels = metrics.heightPixels;
        float xDpi = metrics.xdpi;
        float wInches = wPixels / xDpi;
        float hInches = hPixels / xDpi;
        // xdpi is used for both axes. Example: 1200x1920 pixels at 213 dpi gives 5.63 by 9.01
        // inches and a diagonal of about 10.6, which counts as a tablet.
        float diag = (float) Math.sqrt(wInches * wInches + hInches * hInches);

        return diag >= 6.9f;
    }

    /**
     * @return "yyyy-MM-dd HH:mm:ss" 형식의 날짜 문자열 반환
     */
    public static String getStringTime() {
        String result = "";
        try {
            Calendar eventTime = Calendar.getInstance();
            int year = eventTime.get(Calendar.YEAR);
            // Calendar months are zero-based, so 1 is added to get the calendar month number.
            int month = eventTime.get(Calendar.MONTH) + 1;
            int day = eventTime.get(Calendar.DAY_OF_MONTH);
            int hour = eventTime.get(Calendar.HOUR_OF_DAY);
            int minutes = eventTime.get(Calendar.MINUTE);
            int seconds = eventTime.get(Calendar.SECOND);
            // Locale.US keeps ASCII digits whatever the device locale is. If anything throws, the
            // empty string is returned.
            result = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minutes, seconds);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 입력된 event 이름에 대한 event 로그를 저장한다
     *
     * @param eventName 로그로 저장할 이벤트
     * @see WebLog#addLog(String)
     */
    public final void addEventLog(String eventName) {
        try {
            JSONObject log = new JSONObject();
            log.put("event", eventName);
            log.put("time", getStringTime());

            addLog(log.toString());
        } catch (JSONException e) {
            SsLogger.d(LOG_TAG, String.format("invalid json : event_id(%s)", eventName));
        }
    }

    /**
     * 입력된 event 이름 및 추가로 관리할 값을 저장한다
     * <p>값은 텍스트, 정수, 실수, boolean값등 여러 타입을 지원한다</p>
     *
     * @param eventName 로그로 저장할 이벤트
     * @param option1   추가로 로그로 저장할 값에 대한 이름
     * @param value1    추가로 로그로 저장할 값
     * @see WebLog#addLog(String)
     */
    public final void addEventLog(String eventName, String option1, Object value1) {
        try {
            JSONObject log = new JSONObject();
            log.put("event", eventName);
            log.put("time", getStringTime());
            // A value JSONObject rejects, such as a NaN number, makes put throw JSONException. The
            // event is then only written to the debug log and not stored.
            log.put(option1, value1);

            addLog(log.toString());
        } catch (JSONException e) {
            SsLogger.d(LOG_TAG, String.format("invalid json : event_id(%s)", eventName));
        }
    }

    /**
     * 입력된 event 이름 및 추가로 관리할 2개의 값을 저장한다
     *
     * @param eventName 로그로 저장할 이벤트
     * @param option1   추가로 로그로 저장할 값에 대한 이름
     * @param value1    추가로 로그로 저장할 값
     * @param option2   추가로 로그로 저장할 값에 대한 이름
     * @param value2    추가로 로그로 저장할 값
     * @see WebLog#addLog(String)
     */
    public final void addEventLog(String eventName, String option1, Object value1, String option2, Object value2) {
        try {
            JSONObject log = new JSONObject();
            log.put("event", eventName);
            log.put("time", getStringTime());
            log.put(option1, value1);
            log.put(option2, value2);

            addLog(log.toString());
        } catch (JSONException e) {
            SsLogger.d(LOG_TAG, String.format("invalid json : event_id(%s)", eventName));
        }
    }

    public final AppInfo getAppInfo() {
        return appInfo;
    }


    /**
     * Runs on the caller's thread. After queuing, sendLogToServer performs the database writes
     * inline. String.valueOf turns a null argument into the text null.
     */
    public final synchronized void addLog(String jsonString) {
        // SQL 문자열 리터럴 안에 들어가므로 작은따옴표를 이스케이프한다
        String query = String.format("INSERT INTO %s (_status, _data) VALUES ('queueing', '%s')",
                WeblogDbHelper.getTableName(), String.valueOf(jsonString).replace("'", "''"));

        pendingQueries.add(query);

        sendLogToServer();
    }

    public final synchronized String getVariant(String defaultString) {
	    /* 전달된 variant를 항상 무시 */
        if (useCustomVariant) {
            return defaultString;
        }

        return variant;
    }

    /**
     * Only the first key added to an empty set starts the clock, so overlapping sessions share one
     * span. Every null key maps to one shared default key, so two null begins count as one
     * session.
     */
    public final void logTTSBegin(Object key) {
        if (key == null) {
            key = ttsDefaultKey;
        }

        synchronized (pendingTtsKeys) {
            if (pendingTtsKeys.isEmpty()) {
                ttsStartTime = System.currentTimeMillis();
            }

            pendingTtsKeys.put(key, null);
        }
    }

    public final void logTTSEnd(Object key) {
        if (key == null) {
            key = ttsDefaultKey;
        }

        // The elapsed time is taken before locking, measured from the start of the current span.
        long nowTime = System.currentTimeMillis();
        long passedTime = nowTime - ttsStartTime;
        boolean lastKeyEnded = false;

        synchronized (pendingTtsKeys) {
            // A key that is unknown or already ended changes nothing, and no time is recorded.
            if (pendingTtsKeys.containsKey(key)) {
                pendingTtsKeys.remove(key);
                lastKeyEnded = pendingTtsKeys.isEmpty();
            }

            if (lastKeyEnded) {
                ttsStartTime = nowTime;

                // Example: a 40 s span ending after the report time logs stime 40 and blocks
                // reports for 15 minutes. A 20 s span ending inside that window is accumulated. A
                // 30 s span ending after the window then logs 50.
                if (nextTtsReportTime < nowTime) {
                    nextTtsReportTime = nowTime + 15 * 60 * 1000;
                    long totalTtsTime = (passedTime + accumulatedTtsTime) / 1000;

                    // A total of zero seconds, or of a day or more, is dropped, but the
                    // accumulator is still reset.
                    if (0 < totalTtsTime && totalTtsTime < 86400) {
                        addEventLog("tts", "stime", totalTtsTime);
                    }

                    accumulatedTtsTime = 0;
                } else {
                    accumulatedTtsTime += passedTime;
                }
            }
        }
    }

    /**
     * Opens and closes a writable database for each statement. Statements that throw are put back
     * in pendingQueries in their original order, and the rest are discarded.
     */
    public final synchronized void processPendingLogs() {
        int i;
        ArrayList<String> failedQueries = new ArrayList<String>();

        for (i = 0; i < pendingQueries.size(); i++) {
            String query = pendingQueries.get(i);
            SsLogger.d(LOG_TAG, String.format("insert :%s", query));

            try {
                SQLiteDatabase database = logDatabase.getWritableDatabase();
                database.execSQL(query);
                database.close();
            } catch (SQLiteException e) {
                failedQueries.add(query);
                SsLogger.d(LOG_TAG, String.format("addLog - SQLiteException : %s", e.getMessage()));
            } catch (Exception e) {
                failedQueries.add(query);
                SsLogger.d(LOG_TAG, String.format("addLog - Exception : %s", e.getMessage()));
            }
        }

        pendingQueries.clear();
        pendingQueries.addAll(failedQueries);
    }

    public final synchronized void sendLogToServer() {
        if (logDatabase == null) {
            return;
        }

        // Queued inserts are written first, so rows added by addLog can be part of this batch.
        processPendingLogs();


        boolean networkAvailable = PatchManager.isNetworkAvailable(application);
        // sendingLogs allows only one batch out at a time. Calls made meanwhile only store rows,
        // and those rows wait for a later call after the upload finishes.
        if (actionLogCountPerOnce == 0 || !networkAvailable || sendingLogs) {
            // so that will be queued up and sent all at once
            return;
        }

        sendingLogs = true;

        // Rows are read in ascending id order whatever their _status is.
        final String query = String.format("SELECT _rowid_, _data FROM %s ORDER BY _rowid_ ASC LIMIT 50", WeblogDbHelper.getTableName());

        try {
            SQLiteDatabase database = logDatabase.getReadableDatabase();
            Cursor cursor = database.rawQuery(query, null);

            // Example: with a threshold of 5, three stored rows send nothing, while seven rows go
            // out together in one batch.
            if (cursor.getCount() >= actionLogCountPerOnce) {
                cursor.moveToFirst();
                try {
                    final JSONObject json = new JSONObject();
                    json.putOpt("id", ssudid);
                    json.putOpt("cms_id", cmsId);
                    json.putOpt("app_id", appId);
                    json.putOpt("lang", langCode);
                    json.putOpt("timezone", timeZone);
                    json.putOpt("os", os);
                    json.putOpt("device", device);
                    json.putOpt("model", deviceModel);
                    json.putOpt("os_ver", osVer);
                    json.putOpt("app_ver", appVer);
                    json.putOpt("country", countryCode);
                    json.putOpt("variant", variant);

                    // The first and last ids read bound the range that is later marked, deleted or
                    // reset. Because rows come in ascending order, every row read lies inside it.
                    int startRowId = 0;
                    int lastRowId = 0;
                    final JSONArray logQueue = new JSONArray();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        // A stored row that is not valid JSON throws JSONException. That abandons
                        // the whole batch before any row is marked.
                        JSONObject data = new JSONObject(cursor.getString(1));
                        if (i == 0) {
                            startRowId = cursor.getInt(0);
                        }
                        if (i == cursor.getCount() - 1) {
                            lastRowId = cursor.getInt(0);
                        }
                        logQueue.put(data);
                        cursor.moveToNext();
                    }

                    json.putOpt("log", logQueue);

                    // Final copies so the anonymous task can use the id range.
                    final int startRowId2 = startRowId;
                    final int lastRowId2 = lastRowId;

                    // 전송 중에는 전송 큐에서 지워지지 않도록 한다
                    // update queueing -> sending
                    String updateRowQuery = String.format(Locale.US,
                            "UPDATE %s SET _status = 'sending' " +
                                    "WHERE _rowid_ >= %d and _rowid_ <= %d",
                            WeblogDbHelper.getTableName(), startRowId, lastRowId);
                    // Marked before the task is queued, so the rows stay in 'sending' for the
                    // whole upload.
                    SQLiteDatabase database2 = logDatabase.getWritableDatabase();
                    database2.execSQL(updateRowQuery);
                    database2.close();

                    // 로그를 전송하고 성공적으로 전송된 로그를 삭제한다
                    new BackgroundTask() {
                        @Override
                        protected final void doInBackground() {
                            FormBody formBody = new FormBody.Builder()
                                    .add("data", json.toString())
                                    .build();
                            Request request = new Request.Builder()
                                    .url(serverUrl)
                                    .post(formBody)
                                    .build();
                            boolean success = false;
                            // Only a 2xx response counts as success. Any exception, such as a
                            // failed connection, leaves success false.
                            try (Response response = httpClient.newCall(request).execute()) {
                                success = response.isSuccessful();
                            } catch (Throwable throwable) {
                                SsLogger.e(LOG_TAG, "", throwable);
                            }

                            // The default statement returns the batch to 'queueing' so a later
                            // call resends it.
                            String finalQuery = String.format(Locale.US,
                                    "UPDATE %s SET _status = 'queueing' " +
                                            "WHERE _rowid_ >= %d and _rowid_ <= %d",
                                    WeblogDbHelper.getTableName(), startRowId2, lastRowId2);

                            if (success) {
                                finalQuery = String.format(Locale.US,
                                        "DELETE FROM %s " +
                                                "WHERE _rowid_ >= %d and _rowid_ <= %d",
                                        WeblogDbHelper.getTableName(), startRowId2, lastRowId2);
                            }

                            // WebLog.inst() is the same monitor that the synchronized methods
                            // lock, so the flag reset and the final write do not interleave with
                            // another caller's send.
                            synchronized (WebLog.inst()) {
                                // Cleared only here on the upload path, first, so a failing final
                                // query leaves later sends free. Remaining rows are sent only when
                                // a later call reaches sendLogToServer.
                                sendingLogs = false;

                                SQLiteDatabase database2 = logDatabase.getWritableDatabase();
                                database2.execSQL(finalQuery);
                                database2.close();
                            }
                        }


                    }.execute(logExecutor);
                } catch (JSONException e) {
                    // Clears the flag so the abandoned batch does not block later calls.
                    sendingLogs = false;
                }
            } else {
                sendingLogs = false;
            }

            cursor.close();
            database.close();

        } catch (SQLiteException e) {
            SsLogger.d(LOG_TAG, String.format("sqliteexception in sendLogToServer : %s", e.getMessage()));
            sendingLogs = false;
        }


    }

    /**
     * True from the start of a batch read until the upload task finishes or the batch is
     * abandoned. It is read and written under the singleton's lock.
     */
    boolean sendingLogs = false;

    /**
     * 컴포넌트의 모든 로그에 공통으로 저장될 정보를 설정한다
     *
     * @param applicationContext 어플리케이션 컨텍스트
     * @param cmsId              cms 식별자
     * @param appId              해당 어플리케이션의 식별자
     */
    public final synchronized void setDefaultInfo(Application applicationContext, String cmsId, String appId) {
        setDefaultInfo(applicationContext, cmsId, appId, null);
    }

    /**
     * 컴포넌트의 모든 로그에 공통으로 저장될 정보를 설정한다
     *
     * @param applicationContext 어플리케이션 컨텍스트
     * @param cmsId              cms 식별자
     * @param appId              해당 어플리케이션의 식별자
     * @param variant            해당 어플리케이션의 버전에 대한 설명
     */
    public final synchronized void setDefaultInfo(Application applicationContext, String cmsId, String appId, String variant) {
        application = applicationContext;
        this.cmsId = cmsId;
        this.appId = appId;

        appVer = getVersionName(applicationContext);

        // Also hands the application context to AppContext, where only the first initialize call
        // has any effect.
        AppContext.initialize(application);

        // From here on sendLogToServer no longer returns early, so statements already queued by
        // addLog are written on the next send.
        logDatabase = new WeblogDbHelper(applicationContext);
        ssudid = UdidProvider.getSSUDID(applicationContext);

        Locale modelLocale = Locale.getDefault();

        // 언어 코드 처리
        langCode = modelLocale.
                getLanguage().
                toLowerCase(Locale.US);

        // "in"과 "he" 문제
        if ("iw".equals(langCode)) {
            // Java can report the older ISO codes iw and in for Hebrew and Indonesian, so they are
            // mapped to he and id.
            langCode = "he";
        } else if ("in".equals(langCode)) {
            langCode = "id";
        }

        countryCode = modelLocale.getCountry().toLowerCase(Locale.US);
        // Raw offset in seconds, without daylight saving. Example: UTC+9 gives 32400.
        timeZone = String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
        os = "android";
        osVer = String.valueOf(Build.VERSION.RELEASE);
        device = Build.DEVICE;
        deviceModel = Build.MODEL;

        // An explicit variant wins. Otherwise the screen size decides, and a change from a
        // previously set value only produces a warning.
        if (variant != null && !variant.equals("")) {
            this.variant = variant;
        } else {
            String adjustedVariant = isPad(application) ? "galtab" : "gals";

            if (this.variant != null && !this.variant.equals("") && !this.variant.equals(adjustedVariant)) {
                SsLogger.w(LOG_TAG, String.format("Previous Variant is %s and new Variant is %s. Check it!", this.variant, adjustedVariant));
            }

            this.variant = adjustedVariant;
        }

        // appInfo에 값 저장 (외부에서 참조 용도)
        appInfo.appVer = appVer;
        appInfo.countryCode = countryCode;
        appInfo.langCode = langCode;
        appInfo.os = os;
        appInfo.osVer = osVer;
        appInfo.timeZone = timeZone;
        appInfo.device = device;
        appInfo.deviceModel = deviceModel;
    }

    /**
     * 해당 어플리케이션의 버전값을 설정한다.
     *
     * @param appVer 앱 버전 값
     */
    public final synchronized void setAppVer(String appVer) {
        // Overrides the version read from the package until the next setDefaultInfo call reads it
        // again.
        this.appVer = appVer;
    }

    /**
     * 최초 실행 유입에 대한 데이터를 수집한다.
     */
    public final synchronized void sendUBID() {
        // Needs setDefaultInfo first, because application is read here. The flag is saved right
        // after the event is queued, before any upload, so the event is queued only once while the
        // preferences keep the flag.
        SharedPreferences weblog = application.getSharedPreferences("ssweblog", Context.MODE_PRIVATE);
        boolean sentUbid = weblog.getBoolean("sent_ubid", false);

        if (!sentUbid) {
            addEventLog("ubid");

            SharedPreferences.Editor editor = weblog.edit();
            editor.putBoolean("sent_ubid", true);
            editor.apply();
        }
    }

    /**
     * 로그 서버에 전송할 로그 묶음 단위를 설정한다.
     *
     * @param count 전송할 로그 묶음 단위.
     */
    public final synchronized void setActionLogCntPerOnce(int count) {
        // Also starts a send, so lowering the threshold uploads rows that already meet it.
        actionLogCountPerOnce = count;
        sendLogToServer();
    }

    /**
     * 컴포넌트에서 로그를 전송할 로그 서버의 URL 지정한다.
     *
     * @param url 로그 서버의 전체 주소
     */
    public final synchronized void setServerUrl(String url) {
        // The upload task reads serverUrl when it runs, so a batch already queued also uses the
        // new address.
        serverUrl = url;
    }

    /**
     * 로그에 저장될 앱의 다른 정보들을 대행하는 구조체 class
     */
    public final class AppInfo {
        /**
         * Filled by setDefaultInfo. Until then every field is the empty string, and the variant,
         * cms id and app id are never copied here.
         */
        public String appVer = "";
        public String langCode = "";
        public String timeZone = "";
        public String os = "";
        public String osVer = "";
        public String countryCode = "";
        public String device = "";
        public String deviceModel = "";
    }
}
