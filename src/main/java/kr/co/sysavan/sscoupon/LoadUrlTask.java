/*
 * Posted to the view's handler to load a page-supplied URL later, keeping history.
 */
package kr.co.sysavan.sscoupon;

final class LoadUrlTask implements Runnable {
	final SSCouponWebView view;
	final String url;

	LoadUrlTask(SSCouponWebView view, String url) {
		this.view = view;
		this.url = url;
	}

	@Override
	public void run() {
		view.loadUrl(url, false);
	}
}
