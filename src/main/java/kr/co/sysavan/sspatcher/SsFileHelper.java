package kr.co.sysavan.sspatcher;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * Static-only helper. The storage directories are looked up on first use and cached in static
 * fields that are never reset.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class SsFileHelper {

	////////////////////////////////////////////////////////////////////////////////////////
	////
	//// 멤버변수
	////

	private static final String LOG_TAG = "sspatcher_ssfilehelper";

	// Resolved once when the class loads. Every method that reads files, permissions or assets
	// depends on this instance.
	private static final AppContext context = AppContext.sharedInstance();

	private static File localDir;

	// Stays null while no private external directory is available, so each later call tries the
	// lookup again.
	private static File externalDir;


	////////////////////////////////////////////////////////////////////////////////////////
	////
	//// 레퍼런스 생성을 막음
	////

	private SsFileHelper() {
		// 레퍼런스 생성을 막는다.
	}


	////////////////////////////////////////////////////////////////////////////////////////
	////
	//// 유틸리티 메소드
	////

	/**
	 * 디렉토리와 파일 이름을 합쳐 파일을 만든다. 파일 이름 앞의 '/' 는 제거한다.
	 */
	private static File resolvePath(File dir, String file) {
		// Only one leading slash is removed. For example, "/a/b.txt" under dir resolves to
		// dir/a/b.txt.
		if (file != null && file.startsWith("/")) {
			file = file.substring(1);
		}

		if (file != null) {
			return new File(dir, file);

		} else {
			// A null name yields a File whose path is the directory itself.
			return new File(dir, "");
		}
	}

	/**
	 * 외부 저장소를 사용할 수 있는지 확인한다. (마운트, 권한 확인)
	 */
	public static boolean checkSharedExternalStorageAvailable() {
		// The permission check runs first; the mount state is only queried when the permission is
		// granted.
		return checkSharedExternalStoragePermission() && checkSharedExternalStorageMounted();
	}

	/**
	 * 외부 저장소가 마운트되었는지 확인한다.
	 */
	public static boolean checkSharedExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 23 미만에서는 쓰기권한과 읽기권한이 둘 다 있는 경우에만 true, 23 이상에서는 쓰기권한이 있으면 true 를 반환한다.
	 */
	@SuppressWarnings("deprecation")
	public static boolean checkSharedExternalStoragePermission() {
		// Below API 23 permissions come from the check with the process pid and uid.
		// READ_EXTERNAL_STORAGE is only queried from API 16, so below that it stays granted by
		// default.
		if (Build.VERSION.SDK_INT < 23) {
			// 확인 중 예외가 나거나 확인하지 않은 권한은 허용된 것으로 본다.
			int writeStorage = PackageManager.PERMISSION_GRANTED;
			int readStorage = PackageManager.PERMISSION_GRANTED;
			try {
				writeStorage = context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid());
				if (Build.VERSION.SDK_INT >= 16) {
					readStorage = context.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Process.myPid(), Process.myUid());
				}

			} catch (Exception e) {
				SsLogger.e(LOG_TAG, "", e);

			}

			return writeStorage == PackageManager.PERMISSION_GRANTED && readStorage == PackageManager.PERMISSION_GRANTED;

		} else {
			int writeStorage = PackageManager.PERMISSION_DENIED;
			// checkSelfPermission is API 23+, which this branch guarantees. Only the write
			// permission decides the result here.
			writeStorage = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			return writeStorage == PackageManager.PERMISSION_GRANTED;
		}
	}

	/**
	 * 파일을 복사한다.
	 */
	public static boolean copyFile(File newFile, File orgFile) {
		// Returns false without touching disk when either file is null or the source is missing.
		if (newFile == null || orgFile == null) {
			return false;

		} else if (!orgFile.exists()) {
			return false;
		}

		// The target's parent directory must already exist; it is not created here, unlike
		// writeBytesToFile.
		File parentDir = newFile.getParentFile();
		if (parentDir == null) {
			return false;

		} else if (!parentDir.exists()) {
			Log.e(LOG_TAG, "coptFile : not exist parent directory : " + parentDir.getPath());
			return false;

		}

		boolean isSuccess = false;
		FileChannel iChannel = null;
		FileChannel oChannel = null;
		try {
			iChannel = new FileInputStream(orgFile).getChannel();
			// Opening the output creates newFile or truncates an existing one before any bytes are
			// copied.
			oChannel = new FileOutputStream(newFile).getChannel();
			iChannel.transferTo(0, iChannel.size(), oChannel);
			isSuccess = true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);

		} finally {
			// Each channel is closed in its own try, so a failure closing the input still lets the
			// output close.
			try {
				if (iChannel != null) {
					iChannel.close();
				}

			} catch (Exception ignored) {
			}
			try {
				if (oChannel != null) {
					oChannel.close();
				}

			} catch (Exception ignored) {
			}

		}

		return isSuccess;
	}

	/**
	 * 파일을 저장할 수 있는 빈 공간을 알아내다.
	 */
	@SuppressWarnings("deprecation")
	public static long getFreeUsableSpaceSize(File file) {
		// Before API 9 there is no File.getUsableSpace, so StatFs is used. Both factors are cast
		// to long before multiplying, e.g. 1,000,000 blocks × 4096 bytes = 4,096,000,000, which
		// would overflow an int.
		if (Build.VERSION.SDK_INT < 9) {
			StatFs stats = new StatFs(file.getAbsolutePath());
			return (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();

		} else {
			return file.getUsableSpace();

		}
	}

	/**
	 * 파일 내용을 MD5 해쉬값으로 계산한다.
	 */
	public static String getMD5(File f) {
		// Stays null when the file is missing or hashing fails.
		String hash = null;
		try {
			if (f.exists()) {
				// file hashing with File input stream
				MessageDigest md = MessageDigest.getInstance("MD5");
				try (FileInputStream fis = new FileInputStream(f)) {
					DigestInputStream dis = new DigestInputStream(fis, md);
					byte[] buffer = new byte[8192];
					// 끝까지 읽어서 다이제스트에 반영한다.
					while (dis.read(buffer) != -1) {
					}
				}
				// Get the hash's bytes
				byte[] bytes = md.digest();
				// BigInteger(1, …) treats the digest as positive, and %032x pads leading zeros.
				// The result is always 32 lowercase hex digits, so a digest starting with byte
				// 0x0a keeps "0a".
				hash = String.format("%032x", new BigInteger(1, bytes));
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);

		}

		return hash;
	}

	/**
	 * 파일의 MIME 타입을 알아낸다.
	 */
	public static String getMimeTypeFromFile(File file) {
		if (file == null) {
			return null;
		}

		// Only the name is used; the file's contents and existence are not examined.
		return getMimeTypeFromPath(file.getName());
	}

	/**
	 * 파일의 MIME 타입을 알아낸다.
	 */
	public static String getMimeTypeFromPath(String fullName) {
		if (TextUtils.isEmpty(fullName)) {
			return null;
		}

		String ext = fullName;
		// Takes the text after the last dot, e.g. "a.tar.gz" gives "gz". With no dot the whole
		// name is looked up as the extension.
		int idx = ext.lastIndexOf('.');
		if (idx >= 0) {
			ext = ext.substring(idx + 1);
		}

		MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
		return mimeMap.getMimeTypeFromExtension(ext);
	}

	/**
	 * 외부 저장소 파일을 얻는다.
	 */
	public static File getPrivateExternalFile(String fileName) {
		// Cached only once non-null. While external storage is unavailable, this method returns
		// null.
		if (externalDir == null) {
			externalDir = context.getExternalFilesDir(null);
		}

		if (externalDir != null) {
			return resolvePath(externalDir, fileName);

		} else {
			return null;
		}
	}

	/**
	 * 로컬 전용 저장소 파일을 얻는다.
	 */
	public static File getPrivateLocalFile(String fileName) {
		if (localDir == null) {
			localDir = context.getFilesDir();
		}

		return resolvePath(localDir, fileName);
	}

	/**
	 * 외부 저장소 파일을 얻는다. 만약 디스크 상에 실제 파일이 없어도 파일 이름을 조합한다.
	 */
	public static File getSharedExternalFile(String fileName) {
		// Not cached, unlike the private directories. No permission or mount check is made; the
		// path is built either way.
		return resolvePath(Environment.getExternalStorageDirectory(), fileName);
	}

	/**
	 * 전체 저장공간 크기를 알아낸다.
	 */
	@SuppressWarnings("deprecation")
	public static long getTotalSpaceSize(File file) {
		// Same API 9 split and long arithmetic as getFreeUsableSpaceSize.
		if (Build.VERSION.SDK_INT < 9) {
			StatFs stats = new StatFs(file.getAbsolutePath());
			return (long) stats.getBlockCount() * (long) stats.getBlockSize();

		} else {
			return file.getTotalSpace();

		}
	}

	/**
	 * 어셋으로부터 바이너리 데이터를 읽어들인다.
	 */
	public static byte[] readBytesFromAsset(AssetManager assetManager, String name) {
		byte[] bytes = null;
		InputStream is = null;

		try {
			is = assetManager.open(name);
			bytes = new byte[is.available()];
			is.read(bytes);
			is.close();

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			// Any failure to open or read gives null rather than a partial array.
			bytes = null;

		} finally {
			if (is != null) {
				try {
					is.close();

				} catch (Exception e) {
					// 닫기 실패는 무시한다.
				}
			}

		}

		return bytes;
	}

	/**
	 * 어셋으로부터 바이너리 데이터를 읽어들인다.
	 */
	public static byte[] readBytesFromAsset(String assetName) {
		return readBytesFromAsset(context.getAssets(), assetName);
	}

	/**
	 * 바이너리 데이터를 읽어들인다.
	 */
	public static byte[] readBytesFromFile(File file) {
		int size = (int) file.length();
		// A zero-length or nonexistent file gives null, never an empty array.
		if (size <= 0) {
			return null;
		}

		byte[] bytes = new byte[size];

		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			fin.read(bytes);

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			bytes = null;

		} finally {
			if (fin != null) {
				try {
					fin.close();

				} catch (IOException e) {
					// 닫기 실패는 무시한다.
				}
			}

		}

		return bytes;
	}

	/**
	 * 리소스로부터 바이너리 데이터 읽어들인다.
	 */
	public static byte[] readBytesFromRaw(int rawResourceId) {
		InputStream is = null;
		byte[] bytes = null;
		try {
			is = context.getResources().openRawResource(rawResourceId);
			bytes = new byte[is.available()];
			is.read(bytes);
			is.close();

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			bytes = null;

		} finally {
			if (is != null) {
				try {
					is.close();

				} catch (Exception e) {
					// 닫기 실패는 무시한다.
				}
			}

		}

		return bytes;
	}

	/**
	 * 어셋으로부터 문자열을 읽어들인다. 인코딩 타입은 UTF-8 이 적용된다.
	 */
	public static String readTextFromAsset(AssetManager assetManager, String name) {
		return readTextFromAsset(assetManager, name, "UTF-8");
	}

	/**
	 * 어셋으로부터 문자열을 읽어들인다.
	 */
	public static String readTextFromAsset(AssetManager assetManager, String name, String encoding) {
		byte[] bytes = readBytesFromAsset(assetManager, name);
		if (bytes == null) {
			return null;
		}

		try {
			return new String(bytes, encoding);

		} catch (Exception e) {
			// A bad encoding name becomes an unchecked exception, while a read failure returns
			// null.
			throw new IllegalStateException(e);

		}
	}

	/**
	 * 어셋으로부터 문자열을 읽어들인다. 인코딩 타입은 UTF-8 이 적용된다.
	 */
	public static String readTextFromAsset(String assetName) {
		return readTextFromAsset(context.getAssets(), assetName, "UTF-8");
	}

	/**
	 * 문자열 데이터를 읽어들인다. 인코딩 타입은 UTF-8 이 적용된다.
	 */
	public static String readTextFromFile(File file) {
		return readTextFromFile(file, "UTF-8");
	}

	/**
	 * 문자열 데이터를 읽어들인다.
	 */
	public static String readTextFromFile(File file, String encoding) {
		byte[] bytes = readBytesFromFile(file);
		if (bytes == null) {
			return null;
		}

		try {
			return new String(bytes, encoding);

		} catch (Exception e) {
			throw new IllegalStateException(e);

		}
	}

	/**
	 * 파일 시스템에 적합하게 (디렉토리와 파일 이름) 을 안전하게 하나의 패스 스트링으로 병합한다. 이쪽을 사용하면 // 의 실수가 없도록 하고, 앞선 패스가
	 * null 인 경우 NPE 가 발생하는 것도 없게 만든다.
	 */
	public static String safeMergePath(String parentPath, String fileName) {
		String rv = (parentPath == null ? "" : parentPath);
		rv += "/";
		rv += (fileName == null ? "" : fileName);

		// Collapses the slash added between the parts, e.g. "a/" + "/" + "b" = "a//b" becomes
		// "a/b".
		rv = rv.replace("//", "/");

		return rv;
	}

	/**
	 * 바이너리 데이터를 파일로 쓴다.
	 */
	public static boolean writeBytesToFile(File file, byte[] bytes) {
		File parentDir = file.getParentFile();
		// mkdirs returns false when the directory already exists, so failure is only logged when
		// it is not a directory. The write is attempted either way.
		if (!parentDir.mkdirs()) {
			if (!parentDir.isDirectory()) {
				Log.e(LOG_TAG, "Failed to create the directory : " + parentDir.getAbsolutePath());
			}
		}

		boolean success = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(bytes);
			// Closing inside the try means a close failure also reports false. The close in
			// finally covers the exception path.
			fos.close();
			success = true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);

		} finally {
			if (fos != null) {
				try {
					fos.close();

				} catch (IOException ignored) {
				}
			}

		}

		return success;
	}

	/**
	 * 문자열 데이터를 파일로 쓴다. 인코딩 타입은 UTF-8 이 적용된다.
	 */
	public static boolean writeTextToFile(File file, String text) {
		return writeTextToFile(file, text, "UTF-8");
	}

	/**
	 * 문자열 데이터를 파일로 쓴다.
	 */
	public static boolean writeTextToFile(File file, String text, String encoding) {
		try {
			// A null text or unknown encoding is rethrown as IllegalStateException instead of
			// returning false.
			byte[] bytes = text.getBytes(encoding);
			return writeBytesToFile(file, bytes);

		} catch (Exception e) {
			throw new IllegalStateException(e);

		}
	}

}
