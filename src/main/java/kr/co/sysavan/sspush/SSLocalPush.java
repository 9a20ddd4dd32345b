/*
 * Schedules local notifications with AlarmManager and shows them when the alarm broadcast comes
 * back to this receiver. Each item is stored as JSON in a private preferences file keyed by its
 * reqcode, and the same reqcode is used as the intent action and the PendingIntent request code,
 * which ties the stored entry, the alarm and the delivery together. onReceive reads the item from
 * that store rather than from the intent, so unregistering removes both the alarm and the entry,
 * and every delivery deletes the entry afterwards. All public operations run under LOCK.
 */
package kr.co.sysavan.sspush;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import kr.co.sysavan.sspatcher.SsLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local Push Manager<br><br>
 * * 내부 DB를 쓰고 있으므로 REQCODE가 중복되어 이전 Local Notification이 사라질 경우 새 Local Notification을 사용하고 싶으면
 * 같은 REQCODE로 호출하면 됨
 */
public class SSLocalPush extends BroadcastReceiver {
    public static final String TAG = "SSLocalPush";

    /**
     * Guards the preference store and alarm registration so that register, unregister, listing and
     * delivery do not interleave.
     */
    static final Object LOCK = new Object();

    public static final String INTENT_EXTRA_DATA_KEY = "localpushinfo";

    public static final String PrefName = "localpushdb";

    /**
     * commit writes synchronously, so the entry is gone before the caller releases LOCK.
     */
    private static void removeFromDb(Context context, int reqcode) {
        SharedPreferences prefs = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(String.valueOf(reqcode));
            editor.commit();
        }
        catch (Exception e) {
            SsLogger.error(TAG, "removeFromDb error", e);
        }
    }

    private static void addToDb(Context context, LocalPushItem item) {
        if (item != null) {
            SharedPreferences prefs = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("" + item.reqcode, item.toJsonObject().toString());
                editor.commit();
            }
            catch (Exception e) {
                SsLogger.error(TAG, "addToDb error", e);
            }
        }
    }

    /**
     * Returns null when no entry exists, and deletes an entry that is not valid JSON so it cannot
     * fail again. Field-level errors are caught inside LocalPushItem's constructor, so such an
     * entry is still returned, partly filled.
     */
    private static LocalPushItem getFromDb(Context context, int reqcode) {
        SharedPreferences prefs = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        String data = prefs.getString("" + reqcode, null);
        if (data != null) {
            try {
                JSONObject jobj = new JSONObject(data);
                return new LocalPushItem(jobj);
            }
            catch (Exception e) {
                SsLogger.error(TAG, "getFromDb parsing error");
                removeFromDb(context, reqcode);
            }
        }
        return null;
    }


    /**
     * Only the picture goes into the JSON payload, under img_url. An absolute path such as
     * /sdcard/a.png becomes file:/sdcard/a.png, while http(s) or asset URIs pass unchanged. The
     * message id is empty, and item.data reaches the notifier only through the extras built in
     * onReceive.
     */
    private static PushMessage createPushMessage(Context context, LocalPushItem item) {
        JSONObject sspushJson = new JSONObject();
        try {
            if (!TextUtils.isEmpty(item.pictureUri)) {
                String imagePathOrUrl = item.pictureUri;
                // localpush일 경우 경로가 파일일때 처리 ( http(s):// 등)
                if (imagePathOrUrl.startsWith("/")) {
                    imagePathOrUrl = new File(imagePathOrUrl).toURI().toString();
                }
                sspushJson.put("img_url", imagePathOrUrl);
            }
        }
        catch (JSONException e) {
            SsLogger.error(TAG, "", e);
        }

        return PushMessage.create(context, "", item.title, item.msg, sspushJson.toString());
    }


    /**
     * 현재 등록 된 로컬 푸시들 가져 오기
     */
    public static ArrayList<LocalPushItem> getRegisteredLocalPushes(Context context) {
        // array
        ArrayList<LocalPushItem> array = new ArrayList<>();

        synchronized (LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
            Map<String, ?> all = prefs.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                try {
                    // A value that is not a JSON string is logged and skipped but, unlike in
                    // getFromDb, left in the store.
                    JSONObject jobj = new JSONObject((String) entry.getValue());
                    array.add(new LocalPushItem(jobj));
                } catch (Exception e) {
                    SsLogger.error(TAG, "Parsing error", e);
                }
            }
        }

        return array;
    }

    public static void registerLocalPush(Context context, int reqcode, Calendar firetime, String msg, String data) {
        registerLocalPush(context, reqcode, firetime, msg, data, false);
    }

    public static void registerLocalPush(Context context, int reqcode, Calendar firetime, String msg, String data, boolean isSilentMode) {
        registerLocalPush(context, new LocalPushItem(reqcode, firetime, msg, data, isSilentMode));
    }

    @SuppressLint("NewApi")
    public static void registerLocalPush(Context context, LocalPushItem item) {
        // Re-registering a reqcode builds an equal intent with the same request code, so
        // FLAG_UPDATE_CURRENT refreshes the extras, the alarm call replaces the earlier alarm and
        // addToDb overwrites the stored entry.
        synchronized (LOCK) {
            // 인텐트 만들기
            Intent intent = new Intent(context, SSLocalPush.class);
            intent.putExtra(INTENT_EXTRA_DATA_KEY, item.toJsonObject().toString());
            intent.setAction("" + item.reqcode);    // action을 reqcode 로 설정함.

            // PendingIntent 만들기
            PendingIntent sender = PendingIntent.getBroadcast(context, item.reqcode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // 디비에 추가
            addToDb(context, item);

            // AlarmManager 샏성
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // alarm 등록
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Before Android 6.0 the plain set call is used; from 6.0
                // setExactAndAllowWhileIdle lets the alarm fire at the exact time even in Doze.
                am.set(AlarmManager.RTC_WAKEUP, item.firetime.getTimeInMillis(), sender);
            }
            else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.firetime.getTimeInMillis(), sender);
            }
        }
    }

    public static void unregisterLocalPush(Context context, int reqcode) {
        synchronized (LOCK) {
            // Without a stored entry nothing is cancelled, so an alarm whose entry was lost keeps
            // its schedule, and onReceive then finds no item and shows nothing.
            LocalPushItem item = getFromDb(context, reqcode);
            if (item != null) {
                // 인텐트 만들기
                Intent intent = new Intent(context, SSLocalPush.class);
                // Extras are not compared when PendingIntents are matched, so this action and
                // request code are enough to find the alarm set in registerLocalPush.
                intent.setAction(String.valueOf(reqcode));

                // PendingIntent 만들기
                PendingIntent sender = PendingIntent.getBroadcast(context, reqcode, intent, 0);

                // alarm 캔슬
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(sender);

                removeFromDb(context, reqcode);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing or non-numeric action leaves reqcode at -1, which then looks up the key "-1".
        int reqcode = -1;
        try {
            reqcode = Integer.parseInt(action);
        }
        catch (Exception e) {
        }

        synchronized (LOCK) {
            LocalPushItem item = getFromDb(context, reqcode);
            if (item != null) {
                Log.i(TAG, "onReceive " + item.toJsonObject());
                PushMessage pushMessage = createPushMessage(context, item);

                Bundle extra = new Bundle();
                extra.putString(INTENT_EXTRA_DATA_KEY, item.toJsonObject().toString());
                // noti_id is used as the notification id and "localpush" tags the source; the full
                // item JSON goes along under localpushinfo.
                PushNotifier.handleMessage(context, pushMessage, item.noti_id, extra, "localpush");
            }
            else {
                Log.i(TAG, "onReceive item = null");
            }
            // Runs whether or not an item was found, so the stored entry does not outlive its
            // alarm.
            removeFromDb(context, reqcode);
        }
    }
}
