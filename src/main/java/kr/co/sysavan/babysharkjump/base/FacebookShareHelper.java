/*
 * Posts a local picture with a message to the user's Facebook photos. shareFacebook restores any
 * saved session and then either uploads at once or runs the authorize dialog, whose success leads
 * to the same upload. Login only completes if the activity forwards its results through
 * onActivityResult. The client, async runner and session listener are static and built by the
 * first instance; the listener saves the session on login and clears it on logout. The upload
 * response closes the progress dialog, and a Facebook error clears the stored session.
 */
package kr.co.sysavan.babysharkjump.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.ssbooks.share.BaseRequestListener;
import com.ssbooks.share.SessionEvents;
import com.ssbooks.share.SessionStore;
import com.ssbooks.share.facebook.AsyncRunner;
import com.ssbooks.share.facebook.DialogError;
import com.ssbooks.share.facebook.FacebookClient;
import com.ssbooks.share.facebook.FacebookError;
import com.ssbooks.share.facebook.ResponseUtil;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookShareHelper {
	/**
	 * Shared by every instance and created together with session.
	 */
	static AsyncRunner asyncRunner;

	static FacebookClient session;
	/**
	 * Replaced on each sharePhoto call and dismissed by WallPostRequestListener or by the upload's
	 * catch block.
	 */
	ProgressDialog progressDialog;
	/**
	 * Weak so a pending request does not keep the activity alive.
	 */
	WeakReference<Activity> activityRef = new WeakReference<>(null);
	String shareMessage = "";
	String picturePath = "";

	//---------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------

	public FacebookShareHelper(Activity activity, String message, String path) {
		activityRef = new WeakReference<>(activity);
		shareMessage = message;
		picturePath = path;

		// Only the first instance builds the client and registers listeners, so its context stays
		// in use for later instances.
		if (session == null) {
			appContext = activity.getApplicationContext();

			session = new FacebookClient(Constants.FACEBOOK_APP_ID);
			asyncRunner = new AsyncRunner(session);

			sessionListener = new SessionListener();
			SessionEvents.addAuthListener(sessionListener);
			SessionEvents.addLogoutListener(sessionListener);
		}
	}

	//---------------------------------------------------------------
	// Private Methods
	//---------------------------------------------------------------

	private void sharePhoto() {
		// Cannot be cancelled by the user; it is dismissed in WallPostRequestListener.onComplete,
		// or at once when the picture cannot be sent.
		progressDialog = new ProgressDialog(activityRef.get());
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.setOwnerActivity(activityRef.get());
		progressDialog.show();

		try {
			// decodeFile returns null for a file it cannot read, and the exception that follows is
			// what closes the dialog.
			Bitmap bi = BitmapFactory.decodeFile(picturePath);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Re-encoded as JPEG at quality 100 and sent as bytes in the picture field of a POST
			// to me/photos.
			bi.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			byte[] byteArray = baos.toByteArray();

            Bundle params = new Bundle();
			params.putString("message", shareMessage);
			params.putByteArray("picture", byteArray);

			asyncRunner.request("me/photos", params, "POST", new WallPostRequestListener(), null);

			// The request carries the byte copy, so the bitmap is recycled right after queuing.
			bi.recycle();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			progressDialog.dismiss();
		}
	}

	static SessionListener sessionListener;
	static Context appContext;

	//---------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------
    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Hands the login result to the client; ignored before any instance exists.
		if (session != null) {
			session.authorizeCallback(requestCode, resultCode, intent);
		}
	}

    public void shareFacebook()
	{	SessionStore.restore(session, appContext);
		if (session.isSessionValid()) {
			sharePhoto();
		} else {
			String[] permissions = {"publish_actions", "publish_stream"};
			session.authorize(activityRef.get(), permissions, new LoginDialogListener());
		}
	}

	class WallPostRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(String response, final Object state) {
			Log.d("FacebookShareHelper", "Got response: " + response);

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			final Activity activity = activityRef.get();
			// The response is only checked for a message field: a missing one is logged, and a
			// FacebookError clears the saved session on the UI thread.
			try {
				JSONObject json = ResponseUtil.parseJson(response);
				json.getString("message");
			} catch (JSONException e) {
				if (activity != null) {
					activity.runOnUiThread(new Runnable() { public void run() { }	});
				}

				Log.w("FacebookShareHelper", "JSON Error in response");
			} catch (FacebookError e) {
				if (activity != null) {
					activity.runOnUiThread(new Runnable() { public void run() { SessionStore.clear(activity); }	});
				}

				Log.w("FacebookShareHelper", "Facebook Error: " + e.getMessage());
			}
		}
	}

	/**
	 * On login success the upload runs; errors and cancel are only reported through SessionEvents.
	 */
	class LoginDialogListener implements FacebookClient.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
			sharePhoto();
		}

		@Override
		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	/**
	 * Static so it is registered once for all instances; it uses the appContext set by the first
	 * instance.
	 */
	static class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {
		@Override
		public void onAuthSucceed() {
			SessionStore.save(session, appContext);
		}

		@Override
		public void onAuthFail(String error) {
		}

		@Override
		public void onLogoutBegin() { }

		@Override
		public void onLogoutFinish() {
			SessionStore.clear(appContext);
		}
	}
}
