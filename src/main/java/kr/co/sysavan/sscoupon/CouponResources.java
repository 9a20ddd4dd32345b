/*
 * Holds fixed integer resource ids, grouped by resource type into nested classes that cannot be
 * instantiated, which the coupon views pass to setContentView, View.inflate and findViewById.
 * Because they are literals, they only work while the packaged resource table assigns these exact
 * values; if a layout or view id changes, findViewById returns null and callers such as the
 * SSCouponWebView constructor fail on the first dereference.
 */
package kr.co.sysavan.sscoupon;

public final class CouponResources {
	private CouponResources() {
	}

	public static final class Xml {
		private Xml() {
		}

		public static final int network_security_config = 2131689472;
	}

	/**
	 * Inside CouponResources this nested class shadows java.lang.String, so any text type added in
	 * this file must be written as java.lang.String.
	 */
	public static final class String {
		private String() {
		}

		public final static int sscoupon_app_name = 2131492960;
		public final static int sspatcher_check_update = 2131492979;
		public final static int sspatcher_dlg_cancel = 2131492980;
		public final static int sspatcher_dlg_confirm = 2131492981;
		public final static int sspatcher_dlg_exit = 2131492982;
		public final static int sspatcher_dlg_retry = 2131492983;
		public final static int sspatcher_dlg_update = 2131492984;
		public final static int sspatcher_fatal_dlg_title = 2131492985;
		public final static int sspatcher_fatal_failed_to_connect_to_server = 2131492986;
		public final static int sspatcher_network_airplane = 2131492987;
		public final static int sspatcher_network_file_invalid = 2131492988;
		public final static int sspatcher_network_file_not_downloaded = 2131492989;
		public final static int sspatcher_network_not_available = 2131492990;
		public final static int sspatcher_network_timeout = 2131492991;
		public final static int sspatcher_notice_dlg_title = 2131492992;
		public final static int sspatcher_patcher_updating_now = 2131492993;
	}

	public static final class Layout {
		private Layout() {
		}

		/**
		 * sscoupon_dlg is the CouponDialog content view and sscoupon_webview is inflated by the
		 * SSCouponWebView constructor; both layouts must contain the Id entries those classes look
		 * up.
		 */
		public final static int sscoupon_dlg = 2131427388;
		public final static int sscoupon_error_connection = 2131427389;
		public final static int sscoupon_test_activity = 2131427390;
		public final static int sscoupon_webview = 2131427391;
	}

	public static final class Id {
		private Id() {
		}

		/**
		 * btn_ok, btn_retry, wv_main, rl_loading_failed and rl_loading_now are looked up inside
		 * the sscoupon_webview layout, and coupon_webview inside sscoupon_dlg.
		 */
		public final static int btn_ok = 2131230798;
		public final static int btn_retry = 2131230799;
		public final static int btn_test = 2131230800;
		public final static int coupon_webview = 2131230825;
		public final static int cb_overviewmode = 2131230805;
		public final static int cb_overwriteuseragent = 2131230806;
		public final static int et_url = 2131230846;
		public final static int et_app_id = 2131230838;
		public final static int et_device_id = 2131230843;
		public final static int et_partner = 2131230844;
		public final static int et_coupon_code = 2131230842;
		public final static int spin_view = 2131230924;
		public final static int rl_loading_failed = 2131230901;
		public final static int rl_loading_now = 2131230902;
		public final static int wv_main = 2131230967;
	}

	public static final class Dimen {
		private Dimen() {
		}

		public final static int sscoupon_btn_ok = 2131165334;
		public final static int sscoupon_btn_retry = 2131165335;
		public final static int sscoupon_check_connection = 2131165336;
		public final static int sscoupon_frame = 2131165337;
		public final static int sscoupon_title = 2131165338;
		public final static int sscoupon_title_text = 2131165339;
	}

	public static final class Bool {
		private Bool() {
		}

		public final static int sspatcher_ssipdp_use_check_signature = 2130968579;
		public final static int sspatcher_ssudid_use_external_force = 2130968580;
		public final static int sspatcher_ssudid_use_external_under_android_m = 2130968581;
	}

	public static final class Drawable {
		private Drawable() {
		}

		public final static int sscoupon_true_false = 2130837507;
	}
}
