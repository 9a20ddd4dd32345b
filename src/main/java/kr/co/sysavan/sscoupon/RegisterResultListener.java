/*
 * Callback contract for coupon registration in SSCouponWebView: success receives a
 * CouponManager.Coupon and a next URL, failure receives the coupon text and an error string, and
 * onClose takes no arguments.
 */
package kr.co.sysavan.sscoupon;

public interface RegisterResultListener {
    public static final String ERROR_INVALID_COUPON = "error_invalidcoupon";
    public static final String ERROR_ALREADYUSED = "error_alreadyused ";
    public static final String ERROR_EXPIRED = "error_expired";
    public static final String ERROR_COUNT0 = "error_count0";

    public boolean onRegisterResultSuccess(SSCouponWebView webView, CouponManager.Coupon coupon, String nextUrl);

    public boolean onRegisterResultFailed(SSCouponWebView webView, String coupon, String error);

    public void onClose();
}
