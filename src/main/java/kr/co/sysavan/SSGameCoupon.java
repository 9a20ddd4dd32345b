/*
 * Opens a coupon registration web dialog and reports the result to native code. Both show methods
 * build a CouponRequestConfig identified by the API's private key, or by the device id when there
 * is no key. They then turn the variadic arguments into a JSON condition and post the dialog start
 * to mHandler. mCouponListener sends success with the coupon's item id, or failure with an empty
 * id, through the queue message to onSSGameCouponRegister. setActivity and setQueueMessage must
 * run first.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.sscoupon.CouponRequestConfig;
import kr.co.sysavan.sscoupon.RegisterResultListener;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SysaVanApi;
import kr.co.sysavan.sspatcher.WebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGameCoupon {
	private static Activity mAct = null;
	private static CommonGLQueueMessage mQueueMessage = null;

	public static interface SSGameCouponQueueMessage extends CommonGLQueueMessage {
	}

	static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Each result callback queues its native report and returns false. onClose sends nothing, so a
	 * dialog closed without a result produces no native callback.
	 */
	private static RegisterResultListener mCouponListener = new RegisterResultListener() {

		@Override
		public boolean onRegisterResultSuccess(SSCouponWebView v, CouponManager.Coupon coupon, String msg) {

			// Only the item id is captured for the queued native call.
			final String itemId = coupon.itemID;
			mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					onSSGameCouponRegister(true, itemId);
				}
			});
			return false;
		}

		@Override
		public boolean onRegisterResultFailed(SSCouponWebView v, String reason, String msg) {
			mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					// Failure reports an empty item id instead of null, so native code always
					// receives a string.
					onSSGameCouponRegister(false, "");
				}
			});
			return false;
		}

		@Override
		public void onClose() {

		}
    };
    
    public static void showRegisterPage(String actID, String... args) {
		String key = SysaVanApi.inst().getPrivateKey();
		final CouponRequestConfig couponRequest = new CouponRequestConfig();

		couponRequest.setUrl("https://coupon.apps.example/webview/v1/").setPublisher("sysavan");
		// With no private key the request uses the device id from WebLog instead, so exactly one
		// of the two identifiers is set.
		if (key == null) {
			couponRequest.setDeviceId(WebLog.getUDID(mAct));
		} else {
			couponRequest.setPlayerKey(key);
		}

		couponRequest.put("auto", "auto");
		couponRequest.put("overview", "true");
		couponRequest.put("overwriteuseragent", "false");
		
		// set listener
		couponRequest.setRegisterResultListener(mCouponListener);

		// condition 처리
		JSONObject jso = new JSONObject();
		try {
			// Arguments are read as key and value pairs, and an unpaired last argument is ignored:
			// ("a", "1", "b") yields {"a":"1"}. A JSONException keeps whatever pairs were added
			// before it.
			for (int i = 0; i < args.length; i += 2) {
				if (i + 1 >= args.length)
					break;
				jso.put(args[i], args[i + 1]);
			}
		} catch (JSONException e) {
		}
		couponRequest.put("condition", jso.toString());

		// Coupon 창은 Handler를 통해 Main UI 쓰레드에서 실행한다.
		mHandler.post(new Runnable() {
			public void run() {
				CouponManager.startSSCouponDialog(mAct, couponRequest);
			}
		});
	}
	
    /**
     * Builds the same request as showRegisterPage, plus the tz_offset value passed through
     * unchanged.
     */
    public static void showRegisterPageWithTimeZone(String actID, String tzoffset, String... args) {
		String key = SysaVanApi.inst().getPrivateKey();
		final CouponRequestConfig couponRequest = new CouponRequestConfig();

		couponRequest.setUrl("https://coupon.apps.example/webview/v1/").setPublisher("sysavan");
		if (key == null) {
			couponRequest.setDeviceId(WebLog.getUDID(mAct));
		} else {
			couponRequest.setPlayerKey(key);
		}

		couponRequest.put("auto", "auto");
		couponRequest.put("overview", "true");
		couponRequest.put("overwriteuseragent", "false");
		
		// set listener
		couponRequest.setRegisterResultListener(mCouponListener);

		// condition 처리
		JSONObject jso = new JSONObject();
		try {
			for (int i = 0; i < args.length; i += 2) {
				if (i + 1 >= args.length)
					break;
				jso.put(args[i], args[i + 1]);
			}
		} catch (JSONException e) {
		}
		couponRequest.put("condition", jso.toString());
		// Added after the condition, so the time zone offset travels as a separate request value
		// rather than inside the JSON.
		couponRequest.put("tz_offset", tzoffset);

		// Coupon 창은 Handler를 통해 Main UI 쓰레드에서 실행한다.
		mHandler.post(new Runnable() {
			public void run() {
				CouponManager.startSSCouponDialog(mAct, couponRequest);
			}
		});
	}
	
	public static void setActivity(Activity act) {
		mAct = act;
	}

	public static void setQueueMessage(CommonGLQueueMessage mq) {
		mQueueMessage = mq;
	}

	// cpp callback functions

	public static native void onSSGameCouponRegister(boolean succeed, String itemid);
}
