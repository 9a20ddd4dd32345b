/*
 * Stores game values in a private SharedPreferences file and can encrypt each one, using the
 * device's SSUDID as the key. setApplication must run before any get or set, because both reach
 * the preferences and the key through mApp. The encrypt flag is read on every call, so switching
 * it changes how existing values are read, not how they were stored.
 */
package kr.co.sysavan;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import kr.co.sysavan.sspatcher.TextEncryptor;
import kr.co.sysavan.sspatcher.UdidProvider;

/**
 * 게임의 key/value 저장소 (SharedPreferences). 암호화 모드에서는 값을 기기 SSUDID 를 키로 암호화해 저장한다.
 */
public class SSGameProperty {
	private static final String PREFS_NAME = "ssgameproperty";

	private static Application mApp;
	private static boolean mEncryptMode = false;
	private static TextEncryptor mEncryptor = new TextEncryptor();

	public static void setApplication(Application app) {
		mApp = app;
	}

	public static void setEncryptMode(boolean encrypt) {
		mEncryptMode = encrypt;
	}

	/**
	 * A value that cannot be decrypted (e.g. written while encrypt mode was off) reads as def.
	 */
	public static String getString(String key, String def) {
		String value = getPrefs().getString(key, null);
		if (value == null)
			return def;

		if (mEncryptMode) {
			try {
				value = mEncryptor.decryptText(UdidProvider.getSSUDID(mApp), value);
			} catch (Exception e) {
				e.printStackTrace();
				return def;
			}
		}
		return value;
	}

	public static void setString(String key, String value) {
		// A null value skips encryption and reaches putString, which removes the key.
		if (mEncryptMode && value != null) {
			try {
				value = mEncryptor.encryptText(UdidProvider.getSSUDID(mApp), value);
			} catch (Exception e) {
				e.printStackTrace();
				// If encryption fails, nothing is written and the previously stored value stays.
				return;
			}
		}
		getPrefs().edit().putString(key, value).commit();
	}

	private static SharedPreferences getPrefs() {
		return mApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
