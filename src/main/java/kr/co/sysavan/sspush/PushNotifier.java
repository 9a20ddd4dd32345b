/*
 * Decides whether a push should be shown, loads its optional picture and posts it as a system
 * notification. handleMessage drops the message when the app is in the foreground and the config
 * forbids showing it then. Otherwise it calls loadPicture and passes the bitmap, or null, to
 * showNotification. For an http(s) URL this happens on PushConfig.executor, and for anything else
 * on the caller's thread. showNotification reads the badge, icon and intent-class settings through
 * PushConfig and posts the notification under notiId, so a later message with the same id replaces
 * it.
 */
package kr.co.sysavan.sspush;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import kr.co.sysavan.sspatcher.SharedHttpClient;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows a remote or local push as a notification, using the settings stored by PushConfig.
 */
final class PushNotifier {
    static final String TAG = PushConfig.TAG_PREFIX + "_Notifier";

    static final String CHANNEL_ID = "sspush";

    /**
     * Nothing is shown while the app is in the foreground if the config turned that off. A
     * picture from http(s) is fetched on PushConfig.executor, and the notification follows it.
     */
    static void handleMessage(final Context context, final PushMessage msg, final int notiId, final Bundle extras, String pushType) {
        Log.i(TAG, "handleMessage " + pushType + " id=" + notiId);
        if (!PushConfig.isShowPushOnForeground(context) && isAppInForeground(context)) {
            return;
        }

        // startsWith("http") matches both http and https; the download blocks, so it runs off the
        // caller's thread and the notification is built only after the picture is in.
        if (msg.img_url != null && msg.img_url.startsWith("http")) {
            PushConfig.executor.execute(new Runnable() {
                @Override
                public void run() {
                    showNotification(context, msg, notiId, extras, loadPicture(context, msg.img_url));
                }
            });
        }
        else {
            // For an asset, a file or no URL, loadPicture returns at once with a bitmap or null,
            // so the notification is posted synchronously.
            showNotification(context, msg, notiId, extras, loadPicture(context, msg.img_url));
        }
    }

    private static void showNotification(Context context, PushMessage msg, int notiId, Bundle extras, Bitmap picture) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean badgeEnabled = PushConfig.isBadgeEnabled(context);

        Notification.Builder builder;
        // From API 26 a notification needs a channel; it is created on every call, named with the
        // app's label and given the stored badge preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(badgeEnabled);
            nm.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else {
            builder = new Notification.Builder(context);
        }

        // With is_html set the text is parsed as HTML into styled text; the same text feeds the
        // collapsed line and the expanded style.
        CharSequence text = msg.is_html ? Html.fromHtml(msg.msg) : msg.msg;
        // Without a configured small icon the large one (the app icon by default) is used.
        builder.setSmallIcon(msg.smallIconResId != 0 ? msg.smallIconResId : msg.largeIconResId)
                .setColor(msg.smallIconCircleColor)
                .setContentTitle(msg.title)
                .setContentText(text)
                .setAutoCancel(true);
        // The large icon is decoded from largeIconResId only when both icons are configured;
        // otherwise the small icon stands alone.
        if (PushConfig.isUseLargeAndSmallIconBoth(context)) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), msg.largeIconResId));
        }
        // A loaded picture gives an expanded image with the text as summary; without one the
        // expanded view shows the full text instead of one cut line.
        if (picture != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture).setSummaryText(text));
        }
        else {
            builder.setStyle(new Notification.BigTextStyle().bigText(text));
        }

        // The count is set and stored only when badges are on and the message carries a positive
        // count; zero or less leaves the stored count as it was.
        if (badgeEnabled && msg.badge_cnt > 0) {
            builder.setNumber(msg.badge_cnt);
            PushConfig.setBadgeCount(context, msg.badge_cnt);
        }

        // 알림을 누르면 앱의 실행 클래스를 연다. 푸시의 데이터는 extras로 전달된다.
        String intentClass = PushConfig.getIntentClass(context);
        if (!TextUtils.isEmpty(intentClass)) {
            Intent intent = new Intent().setClassName(context, intentClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(extras);
            // notiId as request code keeps one PendingIntent per notification id, and
            // FLAG_UPDATE_CURRENT makes a reused id carry the newest extras; FLAG_IMMUTABLE exists
            // from API 23 and newer Android versions require a mutability flag.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(context, notiId, intent, flags));
        }

        nm.notify(notiId, builder.build());
    }

    /**
     * Reads an asset, file or http(s) image. Returns null for no URL, another scheme or any
     * failure.
     */
    private static Bitmap loadPicture(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // The text after ASSET_IMG_URI_PREFIX is the path inside the assets folder; the stream
            // is closed even when decoding throws.
            if (url.startsWith(PushMessage.ASSET_IMG_URI_PREFIX)) {
                InputStream in = context.getAssets().open(url.substring(PushMessage.ASSET_IMG_URI_PREFIX.length()));
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
            if (url.startsWith("file:")) {
                // The file: URL goes through URI, so percent-escapes are decoded; a malformed or
                // relative URL throws and ends in the catch.
                return BitmapFactory.decodeFile(new File(new URI(url)).getPath());
            }
            if (url.startsWith("http")) {
                // A synchronous call on the shared OkHttp client; a non-2xx status gives null, and
                // the response is closed in every case to release the connection.
                Response response = SharedHttpClient.getSharedHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                try {
                    return response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                } finally {
                    response.close();
                }
            }
        } catch (Exception e) {
            // Any exception, from a bad URL to a failed read, becomes a missing picture, so the
            // notification is still shown with text only.
            Log.e(TAG, "loadPicture " + url, e);
        }
        return null;
    }

    /**
     * Finds this process by pid in the running-process list; only IMPORTANCE_FOREGROUND counts,
     * and a null list or an unlisted process counts as background.
     */
    private static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
