/*
 * Runs on the view's handler after a "register" command. A status of "success", in any letter
 * case, saves a coupon stamped with the current time and reports it to the callback; any other
 * status, including an empty one, is reported as a failure. Unless the callback returns true,
 * nextUrl is loaded without clearing history, so with no callback it is always loaded.
 */
package kr.co.sysavan.sscoupon;

import java.util.Calendar;

final class RegisterResultTask implements Runnable {
	final SSCouponWebView view;
	final String status;
	final String couponCode;
	final String itemId;
	final String nextUrl;

	RegisterResultTask(SSCouponWebView view, String status, String couponCode, String itemId, String nextUrl) {
		this.view = view;
		this.status = status;
		this.couponCode = couponCode;
		this.itemId = itemId;
		this.nextUrl = nextUrl;
	}

	@Override
	public void run() {
		boolean consumed = false;
		if ("success".equalsIgnoreCase(status)) {
			CouponManager.Coupon coupon = new CouponManager.Coupon(couponCode, itemId, Calendar.getInstance().getTimeInMillis());

			CouponManager.saveCoupon(coupon);

			if (null != view.callback) {
				consumed = view.callback.onRegisterResultSuccess(view, coupon, nextUrl);
			}
		} else {
			if (null != view.callback) {
				consumed = view.callback.onRegisterResultFailed(view, couponCode, status);
			}
		}

		if (!consumed) {
			view.loadUrl(nextUrl, false);
		}

	}
}
