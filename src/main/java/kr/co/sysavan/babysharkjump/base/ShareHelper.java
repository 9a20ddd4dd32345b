/*
 * Shares an image file to a chosen social app with an ACTION_SEND intent, and checks whether that
 * app can take the intent. Targets are indices into targetPackages. setActivity supplies the
 * activity used to query and launch, and setQueueMessage supplies the queue on which the native
 * result callback runs. Activity results are passed to FacebookShareHelper for its login flow.
 */
package kr.co.sysavan.babysharkjump.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ShareCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

public class ShareHelper {
	/**
	 * Indices into targetPackages; index 0 is not one of the targets.
	 */
	static final int TARGET_FACEBOOK = 1;
	static final int TARGET_TWITTER = 2;
	static final int TARGET_INSTAGRAM = 3;
	static final int TARGET_KAKAO_STORY = 4;
	static final int TARGET_GOOGLE_PLUS = 5;
	
	static final String[] targetPackages = new String[] {
			"",
			"com.facebook.katana",
			"com.twitter.android",
			"com.instagram.android",
			"com.kakao.story",
			"com.google.android.apps.plus"
	};

	private static CommonGLQueueMessage queueMessage = null;
	
	static native void nativeOnShareImageResult(int result);
	
	static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);

	public static boolean checkShareTarget(int target) {
		// Returns true only when an activity is set and some activity in the target package
		// accepts an image/png send; an index outside 0..5 throws.
		String targetPackage = targetPackages[target];
		
		Activity activity = activityRef.get();
		
		if (activity != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			
			intent.setPackage(targetPackage);
			intent.setType("image/png");
			
			List<ResolveInfo> resInfoList =  activity.getPackageManager().queryIntentActivities(intent, 0);
			
			if (resInfoList != null && !resInfoList.isEmpty()) { 
				return true;
			}
		}
		
		return false;
	}

	public static void onActivityResult(Activity activity,
										int requestCode,
										int resultCode,
										Intent data) {
		//facebook
		FacebookShareHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	public static void onResume(Activity activity) {
	}
	
	public static void setActivity(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
	}

	public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
		ShareHelper.queueMessage = queueMessage;
	}
	
	public static void shareImage(int target, final String path, final String initialText) {
		final String targetPackage = targetPackages[target];
		
		final Activity activity = activityRef.get();
		
		if (activity != null) {
			try {
				Intent shareIntent;
				
				if (target == TARGET_GOOGLE_PLUS) {
					shareIntent = ShareCompat.IntentBuilder.from(activity)
							.setType("text/plain")
							.setText(initialText)
							.setStream(Uri.fromFile(new File(path)))
							.getIntent()
			        		.setPackage("com.google.android.apps.plus");
				}
				else {
					Log.d("path", path);
					
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setPackage(targetPackage);
					shareIntent.putExtra(Intent.EXTRA_TEXT, initialText);
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
					shareIntent.setType("image/*");
			
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Lets the receiving app read the file URI.
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
	
				// A failure to launch, such as no app handling the intent, is only logged.
				activity.startActivity(shareIntent);
			}
			catch (Exception e) {
				Log.e("ShareHelper", "", e);
			}
			
			// Native code receives 0 whether or not the intent launched, and nothing is sent when
			// no activity is set.
			queueMessage.run(new Runnable() {
				@Override
				public void run() {
					nativeOnShareImageResult(0);
				}
			});
		}
	}
	
}
