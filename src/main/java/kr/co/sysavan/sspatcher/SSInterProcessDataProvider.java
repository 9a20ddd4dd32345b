/*
 * Shares string key/value pairs and single files between apps through a content provider whose
 * authority is a package name plus ".ssipdp". On the serving side, setSharedValue stores values in
 * the "ssipdataprovider" preferences and setSharedFile records file paths in a second preferences
 * file, and SSContentProviderImpl reads both when other apps query it. On the client side,
 * findPackagesForAction lists other packages whose activities handle an action, optionally keeping
 * only those that pass the signature check. queryProvider then queries each one's provider, and
 * collectRows turns the two-column rows into an EntryList. The static synchronized methods share
 * the class lock, so local reads and writes of the shared preferences do not interleave.
 */
package kr.co.sysavan.sspatcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import kr.co.sysavan.utils.ResourceIds;

public final class SSInterProcessDataProvider {
	private static final String TAG = "sspatcher_ssipdp";
	private static final String PROVIDER_ACTION = "kr.co.sysavan.action.SSIPDP";
	private static final String TESTMODE_ACTION = "kr.co.sysavan.action.SSTESTMODE";
	private static final String PREFS_NAME = "ssipdataprovider";
	private static final String SHARED_FILE_PREFS_NAME = "ssipdataprovider_sharedfile";
	static final String KEY_VALUE_SEGMENT = "ss_keyvalue_v1";
	static final String SHARED_FILE_SEGMENT = "ss_sharedfile_v1";
	/**
	 * Cursors use this order, and readers take the key from column 0 and the value from column 1
	 * by index.
	 */
	static final String[] COLUMN_NAMES = new String[] { "k", "v" };

	/**
	 * Upper-case, colon-separated MD5 digests of signing certificates that isCertifiedPackage
	 * accepts in addition to an exact signature match with this app.
	 */
	private static final HashSet<String> TRUSTED_SIGNATURE_SET = new HashSet<String>();
	static {
		addTrustedSignature("BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8");
		addTrustedSignature("A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75");
		addTrustedSignature("2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3");
		addTrustedSignature("54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5");
		addTrustedSignature("81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3");
		addTrustedSignature("6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8");
		addTrustedSignature("EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24");
		addTrustedSignature("7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD");
		addTrustedSignature("CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D");
		addTrustedSignature("81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3");
		addTrustedSignature("19:F8:12:95:DE:1F:BC:2E:05:6A:12:83:AE:CC:BF:6D");
		addTrustedSignature("0B:D6:BB:38:ED:59:8A:95:0B:CC:8C:AC:03:33:65:57");
	}

	private static Cursor queryProvider(Context context, String pkgName, String additionalPath) {
		String uriStr = "content://" + authorityFor(pkgName) + (TextUtils.isEmpty(additionalPath) ? "" : ("/" + additionalPath));
		return context.getContentResolver().query(Uri.parse(uriStr), null, null, null, null);
	}

	static String authorityFor(String prefix) {
		return prefix + ".ssipdp";
	}

	private static List<ResolveInfo> findPackagesForAction(Context context, String action) {
		ArrayList<ResolveInfo> list = new ArrayList<ResolveInfo>();

		Intent filterIntent = new Intent(action);
		PackageManager pm = context.getApplicationContext().getPackageManager();
		List<ResolveInfo> resultList = pm.queryIntentActivities(filterIntent, 0);

		final Resources res = context.getResources();
		// The boolean resource decides whether discovered packages must pass isCertifiedPackage.
		// When it is false, every other package handling the action is returned.
		final boolean checkSignatureInRes = res.getBoolean(ResourceIds.BoolResourceIds.sspatcher_ssipdp_use_check_signature);
		SsLogger.info(TAG, "Use check signature : " + checkSignatureInRes);

		String packageName = context.getPackageName();
		for (ResolveInfo info : resultList) {
			final ActivityInfo activityInfo = info.activityInfo;
			final String pkgName = activityInfo.packageName;
			// Skips this app itself, comparing package names without regard to case.
			if (packageName.equalsIgnoreCase(pkgName)) {
				continue;
			}

			if (checkSignatureInRes) {
				if (isCertifiedPackage(context, pkgName)) {
					list.add(info);
				} else {
					SsLogger.error(TAG, "Not certificated unknown package : " + pkgName);
				}
			} else {
				list.add(info);
			}
		}
		return list;
	}

	static synchronized Map<String, String> getAllSharedValues(Context context) {
		final Map<String, String> ret = new HashMap<String, String>();

		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		try {
			final Map<String, ?> prefsMap = prefs.getAll();
			for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
				try {
					// Every stored value is cast to String. An entry of another type throws
					// ClassCastException, which is logged, and that entry is left out of the map.
					ret.put(entry.getKey(), (String) entry.getValue());
				} catch (Exception e) {
					SsLogger.error(TAG, "", e);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return ret;
	}

	private static void collectRows(Cursor cursor, String pkgName, EntryList entryList) {
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			entryList.add(new Entry(pkgName, cursor.getString(0), cursor.getString(1)));
		}

		// The cursor is closed here, so callers must not reuse it. A null cursor, meaning the
		// provider was unreachable, adds nothing.
		cursor.close();
	}

	static String getDeviceUdid(Context context) {
		String ret = "";
		try {
			List<ResolveInfo> list = findPackagesForAction(context, PROVIDER_ACTION);
			for (ResolveInfo info : list) {
				ActivityInfo activityInfo = info.activityInfo;
				final String pkgName = activityInfo.packageName;
				final Cursor cursor = queryProvider(context, pkgName, KEY_VALUE_SEGMENT + "/SSUDID.ssudid");
				if (cursor == null) {
					continue;
				}

				// Only a row with the exact key whose value passes UdidProvider.isValidUdid is
				// accepted. An exception stops reading this package's cursor but moves on to the
				// next package.
				while (cursor.moveToNext()) {
					try {
						String key = cursor.getString(0), val = cursor.getString(1);
						if ("SSUDID.ssudid".equals(key)) {
							if (UdidProvider.isValidUdid(val)) {
								ret = val;
								break;
							}
						}
					} catch (Exception e) {
						SsLogger.error(TAG, "", e);
						break;
					}
				}

				cursor.close();

				// Stops at the first package that supplied a valid value. The result is "" when
				// none did.
				if (!TextUtils.isEmpty(ret)) {
					break;
				}
			}
		} catch (Exception e) {
			SsLogger.error(TAG, "", e);
		}

		return ret;
	}

	private static void addTrustedSignature(String md5HexColonSeparated) {
		// Normalizes to upper case with Locale.US so lookups match no matter how the hex letters
		// were written.
		TRUSTED_SIGNATURE_SET.add(md5HexColonSeparated.toUpperCase(Locale.US));
	}

	@SuppressLint("PackageManagerGetSignatures")
	private static Signature[] getPackageSignatures(Context context, String pkgName) {
		Signature[] signatures = new Signature[0];
		try {
			// From API 28 on, the signers come from SigningInfo.getApkContentsSigners. Older
			// releases use the GET_SIGNATURES field. Any lookup failure is logged, and the empty
			// array is kept.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				SigningInfo signingInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
				signatures = signingInfo.getApkContentsSigners();
			} else {
				signatures = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures;
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return signatures;
	}

	static boolean isTestMode(Context context) {
		boolean ret = false;
		try {
			List<ResolveInfo> list = findPackagesForAction(context, TESTMODE_ACTION);
			// The outer loop does not stop after a match, so each package that returns the key
			// overwrites ret. The last such package in resolve order decides the result, and a
			// later "false" can clear an earlier "true".
			for (ResolveInfo info : list) {
				final String pkgName = info.activityInfo.packageName;
				final Cursor cursor = queryProvider(context, pkgName, KEY_VALUE_SEGMENT + "/TESTMODE.testmode");
				if (cursor == null) {
					continue;
				}
				while (cursor.moveToNext()) {
					final String key = cursor.getString(0);
					final String val = cursor.getString(1);
					boolean testMode = Boolean.parseBoolean(val);
					if ("TESTMODE.testmode".equals(key)) {
						ret = testMode;
						break;
					}
				}

				cursor.close();
			}
		} catch (Exception e) {
			SsLogger.error(TAG, "", e);
		}
		return ret;
	}

	private static boolean isCertifiedPackage(Context context, String targetPkgName) {
		try {
			Signature[] sigTargets = getPackageSignatures(context, targetPkgName);
			Signature[] sigMine = getPackageSignatures(context, context.getPackageName());

			// 여기서 targetPkgName은 상대편 것을 말한다
			if ((sigTargets != null && sigMine != null) && (sigTargets.length == 1 && sigTargets[0].equals(sigMine[0]))) {
				// 싸인이 완전히 같으면 그냥 리턴한다.
				return true;
			}

			if (sigTargets != null) {
				for (Signature signature : sigTargets) {
					// Each signer's certificate bytes are hashed with MD5 and written as two-digit
					// hex pairs joined by ':'. A byte 0x0b gives "b", which is padded to "0B", so
					// 16 bytes become a 47-character string to look up in TRUSTED_SIGNATURE_SET.
					// One matching signer is enough.
					MessageDigest digest = MessageDigest.getInstance("MD5");
					digest.update(signature.toByteArray());
					byte[] digestBytes = digest.digest();
					StringBuilder sb = new StringBuilder();
					for (int k = 0; k < digestBytes.length; ++k) {
						if (k != 0) {
							sb.append(':');
						}
						final int someByte = digestBytes[k] & 0xff;
						final String hexStr = Integer.toHexString(someByte);
						if (hexStr.length() == 1) {
							sb.append('0');
						}
						sb.append(hexStr);

					}
					final String sig = sb.toString().toUpperCase(Locale.US);
					if (TRUSTED_SIGNATURE_SET.contains(sig)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return false;
	}

	private static List<ResolveInfo> findDataPackages(Context context) {
		return findPackagesForAction(context, PROVIDER_ACTION);
	}

	public static synchronized String getSharedValue(Context context, String key) {
		return getSharedValue(context, key, null);
	}

	/**
	 * Reads the same preferences that setSharedValue writes, and this is also what the provider
	 * serves to other apps for a single key.
	 */
	public static synchronized String getSharedValue(Context context, String key, String defValue) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, defValue);
	}

	public static EntryList queryAll(Context context) {
		List<ResolveInfo> list = findDataPackages(context);
		EntryList entryList = new EntryList();
		for (ResolveInfo info : list) {
			ActivityInfo activityInfo = info.activityInfo;
			final String pkgName = activityInfo.packageName;
			Cursor cursor = queryProvider(context, pkgName, KEY_VALUE_SEGMENT);
			collectRows(cursor, pkgName, entryList);
		}
		return entryList;
	}

	public static EntryList queryByKey(Context context, String key) {
		List<ResolveInfo> list = findDataPackages(context);
		EntryList entryList = new EntryList();
		for (ResolveInfo info : list) {
			ActivityInfo activityInfo = info.activityInfo;
			final String pkgName = activityInfo.packageName;
			// The key is appended without escaping. The serving provider takes
			// uri.getLastPathSegment as the key, so only the last path segment of a key containing
			// "/" is looked up.
			Cursor cursor = queryProvider(context, pkgName, KEY_VALUE_SEGMENT + '/' + key);
			collectRows(cursor, pkgName, entryList);
		}
		return entryList;
	}

	public static synchronized Uri setSharedFile(Context context, File file) {
		// Missing files and directories are refused with null. Any exception during registration
		// also returns null.
		if (!file.exists() || file.isDirectory()) {
			return null;
		}
		try {
			// The canonical path is the preferences key, because openFile canonicalizes the
			// requested path and only serves paths found under this key. The stored JSON records
			// the registration time.
			final String fullPath = file.getCanonicalPath();

			SharedPreferences pref = context.getSharedPreferences(SHARED_FILE_PREFS_NAME, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = pref.edit();
			JSONObject json = new JSONObject();
			json.put("reg_time", System.currentTimeMillis());
			editor.putString(fullPath, json.toString());

			final Uri.Builder builder = new Uri.Builder();
			builder.scheme("content");
			builder.authority(SSInterProcessDataProvider.authorityFor(context.getPackageName()));
			builder.appendPath(SSInterProcessDataProvider.SHARED_FILE_SEGMENT);
			String encPath = Uri.encode(fullPath, "/");
			// 인코딩된 경로가 슬래시로 시작하면 떼어낸다.
			builder.appendEncodedPath(encPath.startsWith("/") ? encPath.substring(1) : encPath);
			final Uri retUri = builder.build();
			// commit writes synchronously, so the registration is stored before the URI is handed
			// to another app.
			editor.commit();
			return retUri;
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return null;
	}

	public static synchronized void setSharedValue(Context context, String key, String val) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, val);
		// apply writes to disk asynchronously. The in-memory preferences, which getSharedValue and
		// the provider read, show the value at once.
		editor.apply();
	}

	public static final class Entry {
		public final String pkgName;
		public final String key;
		public final String value;

		public Entry(String pkgName, String key, String value) {
			this.pkgName = pkgName;
			this.key = key;
			this.value = value;
		}
	}

	public static final class EntryList extends ArrayList<Entry> {
		/**
		 * Keys repeated across packages overwrite each other, so the entry added last wins, and
		 * package names are dropped.
		 */
		public final Map<String, String> toMap() {
			Map<String, String> ret = new HashMap<String, String>();
			for (Entry entry : this) {
				ret.put(entry.key, entry.value);
			}
			return ret;
		}
	}

	public static final class SSContentProviderImpl extends ContentProvider {
		protected static final int MATCH_KEY_VALUE_LIST = 1;
		protected static final int MATCH_KEY_VALUE = 2;
		protected static final int MATCH_SHARED_FILE = 3;

		private int matchUri(Uri uri) {
			String auth = authority();
			if (auth.equalsIgnoreCase(uri.getAuthority())) {
				String path = uri.getPath();
				if (!TextUtils.isEmpty(path) && path.charAt(0) == '/') {
					path = path.substring(1);
				}

				// With the leading slash removed, "ss_keyvalue_v1/SSUDID.ssudid" gives
				// MATCH_KEY_VALUE. "ss_keyvalue_v1" and "ss_keyvalue_v1/" give
				// MATCH_KEY_VALUE_LIST, because the key-value check needs at least one character
				// after the slash. Any other authority or path gives -1.
				if (path.startsWith(KEY_VALUE_SEGMENT + "/") && path.length() > KEY_VALUE_SEGMENT.length() + 1) {
					return MATCH_KEY_VALUE;
				} else if (path.startsWith(KEY_VALUE_SEGMENT)) {
					return MATCH_KEY_VALUE_LIST;
				} else if (path.startsWith(SHARED_FILE_SEGMENT)) {
					return MATCH_SHARED_FILE;
				} else {
					return -1;
				}
			} else {
				return -1;
			}
		}

		private String authority() {
			return authorityFor(getContext().getPackageName());
		}

		@Override
		public final int delete(Uri uri, String selection, String[] selectionArgs) {
			// delete, insert and update change nothing, so other apps can read through this
			// provider but not write to it.
			return 0;
		}

		@Override
		public final String getType(Uri uri) {

			if (matchUri(uri) == MATCH_SHARED_FILE) {
				// The MIME type is guessed from the URI path and falls back to
				// application/octet-stream. Only shared-file URIs have a type.
				String type = SsFileHelper.getMimeTypeFromPath(uri.getPath());
				if (type != null) {
					return type;
				} else {
					return "application/octet-stream";
				}
			} else {
				return null;
			}

		}

		@Override
		public final Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public final boolean onCreate() {
			// Runs UdidProvider.migrateUdid each time the provider is created, before it serves
			// any query.
			UdidProvider.migrateUdid(getContext());
			return true;
		}

		@Override
		public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			if (matchUri(uri) == MATCH_SHARED_FILE) {
				// 앞의 "/" + SHARED_FILE_SEGMENT + "/" 를 건너뛴다
				String fullPath = uri.getPath().substring(SHARED_FILE_SEGMENT.length() + 2);
				if (!fullPath.startsWith("/")) {
					fullPath = "/" + fullPath;
				}
				final String canonicalPath;
				try {
					// Canonicalizing resolves ".." and links, so the path is compared in the same
					// form that setSharedFile stored. A path that was never registered throws
					// FileNotFoundException.
					canonicalPath = new File(fullPath).getCanonicalPath();
				} catch (IOException e) {
					throw new FileNotFoundException(fullPath);
				}
				SharedPreferences pref = getContext().getSharedPreferences(SHARED_FILE_PREFS_NAME, Context.MODE_PRIVATE);
				if (!pref.contains(canonicalPath)) {
					throw new FileNotFoundException(fullPath);
				}
				// The file is always opened read-only, whatever mode the caller asks for.
				return ParcelFileDescriptor.open(new File(canonicalPath), ParcelFileDescriptor.MODE_READ_ONLY);
			}
			return super.openFile(uri, mode);
		}

		@Override
		public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Projection, selection and sort order are ignored. A URI that does not match returns
			// null instead of an empty cursor.
			switch (matchUri(uri)) {
			case MATCH_KEY_VALUE: {
				String key = uri.getLastPathSegment();
				MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES);

				String val = SSInterProcessDataProvider.getSharedValue(getContext(), key);
				if (val != null) {
					cursor.addRow(new Object[] { key, val });
				}
				return cursor;
			}
			case MATCH_KEY_VALUE_LIST: {
				MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES);
				Map<String, String> map = SSInterProcessDataProvider.getAllSharedValues(getContext());
				for (String key : map.keySet()) {
					String val = map.get(key);
					cursor.addRow(new Object[] { key, val });
				}
				return cursor;
			}
			}
			return null;
		}

		@Override
		public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	public static final class FilterActivity extends Activity {
	}
}
