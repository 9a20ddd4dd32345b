/*
 * Groups the generated Android resource identifiers used by the board screens into small holder
 * classes, copying each value from this package's R class so callers look them up in one place.
 * Each nested class holds only static int fields and a private constructor, so neither they nor
 * the outer class can be instantiated. Nothing here is computed. Renaming a layout, view,
 * drawable, string, bool or xml resource means renaming the matching R reference here too, or the
 * build fails.
 */
package kr.co.sysavan.ssboard;

public final class ResourceIds {

	/**
	 * Layout ids that get inflated. SSBoardActivity and SSBoardDialog both set ssboard_dlg as
	 * their content, and SSBoardWebView inflates ssboard_webview into itself.
	 */
	public static final class LayoutIds {
		public static final int ssboard_dlg = kr.co.sysavan.ssboard.R.layout.ssboard_dlg;
		public static final int ssboard_error_connection = kr.co.sysavan.ssboard.R.layout.ssboard_error_connection;
		public static final int ssboard_test_activity = kr.co.sysavan.ssboard.R.layout.ssboard_test_activity;
		public static final int ssboard_webview = kr.co.sysavan.ssboard.R.layout.ssboard_webview;

		private LayoutIds() {
		}
	}

	/**
	 * View ids looked up with findViewById. board_webview must resolve to an SSBoardWebView inside
	 * ssboard_dlg, since both hosts cast it to that type. wv_main, rl_loading_failed,
	 * rl_loading_now, btn_ok and btn_retry must exist in ssboard_webview, because SSBoardWebView
	 * looks them up in its constructor and in its visibility setters.
	 */
	public static final class ViewIds {
		public static final int board_webview = kr.co.sysavan.ssboard.R.id.board_webview;
		public static final int btn_ok = kr.co.sysavan.ssboard.R.id.btn_ok;
		public static final int btn_retry = kr.co.sysavan.ssboard.R.id.btn_retry;
		public static final int btn_test = kr.co.sysavan.ssboard.R.id.btn_test;
		public static final int cb_overviewmode = kr.co.sysavan.ssboard.R.id.cb_overviewmode;
		public static final int cb_overwriteuseragent = kr.co.sysavan.ssboard.R.id.cb_overwriteuseragent;
		public static final int et_app_id = kr.co.sysavan.ssboard.R.id.et_app_id;
		public static final int et_board = kr.co.sysavan.ssboard.R.id.et_board;
		public static final int et_board_set = kr.co.sysavan.ssboard.R.id.et_board_set;
		public static final int et_board_title = kr.co.sysavan.ssboard.R.id.et_board_title;
		public static final int et_player_key = kr.co.sysavan.ssboard.R.id.et_player_key;
		public static final int et_url = kr.co.sysavan.ssboard.R.id.et_url;
		public static final int rl_loading_failed = kr.co.sysavan.ssboard.R.id.rl_loading_failed;
		public static final int rl_loading_now = kr.co.sysavan.ssboard.R.id.rl_loading_now;
		public static final int wv_main = kr.co.sysavan.ssboard.R.id.wv_main;

		private ViewIds() {
		}
	}

	/**
	 * A single drawable id, kept apart from the other drawable ids that sit in MiscIds.
	 */
	public static final class DrawableIds {
		public static final int ssboard_true_false = kr.co.sysavan.ssboard.R.drawable.ssboard_true_false;

		private DrawableIds() {
		}
	}

	/**
	 * String resource ids with the sspatcher prefix, resolved through this package's R class like
	 * every other field here.
	 */
	public static final class SspatcherStringIds {
		public static final int sspatcher_check_update = kr.co.sysavan.ssboard.R.string.sspatcher_check_update;
		public static final int sspatcher_dlg_cancel = kr.co.sysavan.ssboard.R.string.sspatcher_dlg_cancel;
		public static final int sspatcher_dlg_confirm = kr.co.sysavan.ssboard.R.string.sspatcher_dlg_confirm;
		public static final int sspatcher_dlg_exit = kr.co.sysavan.ssboard.R.string.sspatcher_dlg_exit;
		public static final int sspatcher_dlg_retry = kr.co.sysavan.ssboard.R.string.sspatcher_dlg_retry;
		public static final int sspatcher_dlg_update = kr.co.sysavan.ssboard.R.string.sspatcher_dlg_update;
		public static final int sspatcher_fatal_dlg_title = kr.co.sysavan.ssboard.R.string.sspatcher_fatal_dlg_title;
		public static final int sspatcher_fatal_failed_to_connect_to_server = kr.co.sysavan.ssboard.R.string.sspatcher_fatal_failed_to_connect_to_server;
		public static final int sspatcher_network_airplane = kr.co.sysavan.ssboard.R.string.sspatcher_network_airplane;
		public static final int sspatcher_network_file_invalid = kr.co.sysavan.ssboard.R.string.sspatcher_network_file_invalid;
		public static final int sspatcher_network_file_not_downloaded = kr.co.sysavan.ssboard.R.string.sspatcher_network_file_not_downloaded;
		public static final int sspatcher_network_not_available = kr.co.sysavan.ssboard.R.string.sspatcher_network_not_available;
		public static final int sspatcher_network_timeout = kr.co.sysavan.ssboard.R.string.sspatcher_network_timeout;
		public static final int sspatcher_notice_dlg_title = kr.co.sysavan.ssboard.R.string.sspatcher_notice_dlg_title;
		public static final int sspatcher_patcher_updating_now = kr.co.sysavan.ssboard.R.string.sspatcher_patcher_updating_now;

		private SspatcherStringIds() {
		}
	}

	/**
	 * Bool resource ids. Each field is the id to pass to Resources.getBoolean, not the boolean
	 * value itself.
	 */
	public static final class BoolResourceIds {
		public static final int sspatcher_ssipdp_use_check_signature = kr.co.sysavan.ssboard.R.bool.sspatcher_ssipdp_use_check_signature;
		public static final int sspatcher_ssudid_use_external_force = kr.co.sysavan.ssboard.R.bool.sspatcher_ssudid_use_external_force;
		public static final int sspatcher_ssudid_use_external_under_android_m = kr.co.sysavan.ssboard.R.bool.sspatcher_ssudid_use_external_under_android_m;

		private BoolResourceIds() {
		}
	}

	/**
	 * Despite the class name, every field here is a drawable id, the same kind as in DrawableIds.
	 */
	public static final class MiscIds {
		public static final int ssboard_btn_ok = kr.co.sysavan.ssboard.R.drawable.ssboard_btn_ok;
		public static final int ssboard_btn_retry = kr.co.sysavan.ssboard.R.drawable.ssboard_btn_retry;
		public static final int ssboard_check_connection = kr.co.sysavan.ssboard.R.drawable.ssboard_check_connection;
		public static final int ssboard_frame = kr.co.sysavan.ssboard.R.drawable.ssboard_frame;
		public static final int ssboard_title = kr.co.sysavan.ssboard.R.drawable.ssboard_title;
		public static final int ssboard_title_text = kr.co.sysavan.ssboard.R.drawable.ssboard_title_text;

		private MiscIds() {
		}
	}

	/**
	 * Id of the xml resource named network_security_config.
	 */
	public static final class XmlResourceIds {
		public static final int network_security_config = kr.co.sysavan.ssboard.R.xml.network_security_config;

		private XmlResourceIds() {
		}
	}

	/**
	 * Private so the outer holder cannot be instantiated; only its nested classes carry values.
	 */
	private ResourceIds() {
	}
}
