package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;

public class SSGameUtils {
	static Application mApp;
	static Activity mAct;

	public static void setApplication(Application app) {
		mApp = app;
	}

	public static void setActivity(Activity act) {
		mAct = act;
	}
}
