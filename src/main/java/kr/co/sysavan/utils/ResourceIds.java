package kr.co.sysavan.utils;

/**
 * R here has no import, so it resolves to the R class of package kr.co.sysavan.utils. Every
 * resource named below must exist in that package's resources or the build fails.
 */
public final class ResourceIds {
	//
	// 스트링 리스소 ID(자동생성되는 R 파일을 위한 것)
	//
	public static final class StringResourceIds {
		/**
		 * Holds only static fields; it is never instantiated.
		 */
		private StringResourceIds(){}
				
		public final static int sspatcher_check_update = R.string.sspatcher_check_update;
		public final static int sspatcher_fatal_dlg_title = R.string.sspatcher_fatal_dlg_title;
		public final static int sspatcher_fatal_failed_to_connect_to_server = R.string.sspatcher_fatal_failed_to_connect_to_server;
		public final static int sspatcher_network_airplane = R.string.sspatcher_network_airplane;
		public final static int sspatcher_network_file_invalid = R.string.sspatcher_network_file_invalid;
		public final static int sspatcher_network_file_not_downloaded = R.string.sspatcher_network_file_not_downloaded;
		public final static int sspatcher_network_not_available = R.string.sspatcher_network_not_available;
		public final static int sspatcher_network_timeout = R.string.sspatcher_network_timeout;
		public final static int sspatcher_notice_dlg_title = R.string.sspatcher_notice_dlg_title;
		public final static int sspatcher_dlg_exit = R.string.sspatcher_dlg_exit;
		public final static int sspatcher_dlg_retry = R.string.sspatcher_dlg_retry;
		public final static int sspatcher_dlg_update = R.string.sspatcher_dlg_update;
		public final static int sspatcher_dlg_confirm = R.string.sspatcher_dlg_confirm;
		public final static int sspatcher_dlg_cancel = R.string.sspatcher_dlg_cancel;
		public final static int sspatcher_patcher_updating_now = R.string.sspatcher_patcher_updating_now;
	}

	//
	// 부우린 리스소 ID(자동생성되는 R 파일을 위한 것).
	//
	public static final class BoolResourceIds {
		private BoolResourceIds() {}	// 이 클래스의 생성자는 private

		/**
		 * Each field copies the generated id, so a rename in the resource files must be made here
		 * too.
		 */
		public final static int sspatcher_ssudid_use_external_force = R.bool.sspatcher_ssudid_use_external_force;
		public final static int sspatcher_ssudid_use_external_under_android_m = R.bool.sspatcher_ssudid_use_external_under_android_m;
		public final static int sspatcher_ssipdp_use_check_signature = R.bool.sspatcher_ssipdp_use_check_signature;
	}

	public static final class XmlResourceIds {
		private XmlResourceIds() {}	// 이 클래스의 생성자는 private

		/**
		 * Keeps a code reference to the network security config resource under a fixed name.
		 */
		public final static int network_security_config = R.xml.network_security_config;
	}

	private ResourceIds() {}	// 이 클래스의 생성자는 private
}
