/*
 * Callback through which the host decides where a "check_alreadyused" command leads; returning
 * true stops the default navigation.
 */
package kr.co.sysavan.sscoupon;

public interface CheckAlreadyUsedListener {
	public boolean onCheckAlreadyUsedResult(SSCouponWebView view, String couponCode, String itemId,
                                            String yesNextUrl, String noNextUrl);
}
