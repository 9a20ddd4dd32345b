/*
 * Both hooks ignore their argument, so they can be called in any order, or skipped.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;

/**
 * GameActivity hands this bridge the app and the activity; nothing in the Java layer uses them.
 */
public class SSGameUtils {
	public static void setApplication(Application app) {
	}

	public static void setActivity(Activity act) {
	}
}
