/*
 * Wraps file access for one app's files behind a lazily created singleton obtained from inst().
 * Paths come from convertToLocalFilePath and convertToExternalFilePath, and almost every other
 * method starts with one of these two before checking, sizing, hashing, deleting or creating a
 * file. Reads and free-space queries go through the AppContext captured when the instance is
 * built, so setApplication should run before they are used. Sizes are ints, and a file longer than
 * Integer.MAX_VALUE bytes makes the size methods throw instead of returning a value.
 */
package kr.co.sysavan.sspatcher;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 
 * 파일과 관련된 수행을 돕는 클래스입니다.
 *
 * 
 * @deprecated This is deprecated.
 */
@Deprecated
public final class FileHelper {

	private static FileHelper instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static FileHelper inst() {
		if (instance == null) {
			instance = new FileHelper();
		}
		return instance;
	}

	private AppContext appHolder = AppContext.sharedInstance();

	@Deprecated
	public final boolean checkExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	@Deprecated
	public final boolean checkFileExistInExternal(String folder, String fileName) {
		String path = convertToExternalFilePath(folder, fileName);
		File file = new File(path);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	@Deprecated
	public final boolean checkFileExistInLocal(String fileName) {
		String path = convertToLocalFilePath(fileName);
		File file = new File(path);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	@Deprecated
	public final String convertToExternalFilePath(String folder, String fileName) {
		// A folder starting with "#" is taken as an absolute path: "#/sdcard/x" with "a.bin" uses
		// the merged path minus the "#". Otherwise the location depends on the API level:
		// SsFileHelper.getSharedExternalFile below API 23 and getPrivateExternalFile from API 23
		// on.
		String merged = SsFileHelper.safeMergePath(folder, fileName);

		if (merged.startsWith("#")) {
			// "#" 로 시작하면 "#" 을 뗀 경로를 그대로 사용한다
			return merged.substring(1);
		}
		final File f;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			f = SsFileHelper.getSharedExternalFile(merged);
		} else {
			f = SsFileHelper.getPrivateExternalFile(merged);
		}
		return f.getAbsolutePath();

	}

	@Deprecated
	public final String convertToLocalFilePath(String fileName) {
		return SsFileHelper.getPrivateLocalFile(fileName).getAbsolutePath();
	}

	@Deprecated
	public final boolean createExternalPath(String folder) {
		// An empty file name makes the converted path the folder itself, so mkdirs creates the
		// whole folder chain. The method returns true when the folder already exists.
		String path = convertToExternalFilePath(folder, "");
		File folderFile = new File(path);

		if (folderFile.exists() == false) {
			return folderFile.mkdirs();
		}
		return true;
	}

	@Deprecated
	public final boolean createLocalPath(String folder) {
		String path = convertToLocalFilePath(folder);
		File folderFile = new File(path);

		if (folderFile.exists() == false) {
			return folderFile.mkdirs();
		}
		return true;
	}

	@Deprecated
	public final boolean deleteFileInExternal(String folder, String fileName) {
		// A missing file returns false, the same result as a failed delete.
		String path = convertToExternalFilePath(folder, fileName);
		File file = new File(path);
		if (file.exists()) {
			return file.delete();
		}

		return false;
	}

	@Deprecated
	public final boolean deleteFileInLocal(String fileName) {
		String path = convertToLocalFilePath(fileName);
		File file = new File(path);
		if (file.exists()) {
			return file.delete();
		}

		return false;
	}

	@Deprecated
	public final int getFileSizeInExternal(String folder, String fileName) {
		// A missing file gives 0. A length over Integer.MAX_VALUE, such as 3,000,000,000, makes
		// safeLongToInt throw IllegalArgumentException.
		String path = convertToExternalFilePath(folder, fileName);
		File file = new File(path);
		int size = 0;
		if (file.exists()) {
			size = safeLongToInt(file.length());
		}
		return size;
	}

	@Deprecated
	public final int getFileSizeInLocal(String fileName) {
		String path = convertToLocalFilePath(fileName);
		File file = new File(path);
		int size = 0;
		if (file.exists()) {
			size = safeLongToInt(file.length());
		}
		return size;
	}

	@Deprecated
	public final String getMD5InExternal(String folder, String fileName) {
		String path = convertToExternalFilePath(folder, fileName);
		String md5 = SsFileHelper.getMD5(new File(path));
		// An empty string stands for a hash that SsFileHelper.getMD5 could not produce, so callers
		// never receive null.
		return md5 != null ? md5 : "";
	}

	@Deprecated
	public final String getMD5InLocal(String fileName) {
		String path = convertToLocalFilePath(fileName);
		String md5 = SsFileHelper.getMD5(new File(path));
		return md5 != null ? md5 : "";
	}

	@Deprecated
	@SuppressLint("NewApi")
	public final long getStorageSizeFromExternal() {
		String path = appHolder.getExternalFilesDir(null).getAbsolutePath();
		final StatFs statFs = new StatFs(path);
		long size;

		// Before API 18 the free space is block count times block size. Both factors are widened
		// to long first, because 1,000,000 blocks of 4096 bytes is 4,096,000,000, which overflows
		// an int.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			size = ((long) statFs.getAvailableBlocks()) * ((long) statFs.getBlockSize());
		} else {
			size = statFs.getAvailableBytes();
		}
		return size;
	}

	@Deprecated
	@SuppressLint("NewApi")
	public final long getStorageSizeFromLocal() {
		String path = appHolder.getFilesDir().getAbsolutePath();

		final StatFs statFs = new StatFs(path);
		long size;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			size = ((long) statFs.getAvailableBlocks()) * ((long) statFs.getBlockSize());
		} else {
			size = statFs.getAvailableBytes();
		}
		return size;
	}

	@Deprecated
	public final byte[] readFileFromLocal(String fileName) {
		// The size comes from convertToLocalFilePath, while the bytes come from openFileInput on
		// the same name. A size of 0, whether the file is empty or missing, returns null before
		// any stream is opened.
		int size = getFileSizeInLocal(fileName);

		if (size <= 0) {
			return null;
		}
		byte[] buffer = new byte[size];
		FileInputStream fis = null;
		try {
			fis = appHolder.openFileInput(fileName);
			// The buffer is filled by a single read call whose return count is not checked.
			fis.read(buffer);
		} catch (Exception e) {
			// A failed read returns null, as a missing file does.
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buffer;
	}

	@Deprecated
	public final String readTextFileFromLocal(String fileName) {
		return readTextFileFromLocalWithEncoding(fileName, "UTF-8");
	}

	@Deprecated
	public final String readTextFileFromLocalWithEncoding(String fileName, String encoding) {
		String msg = "";
		byte[] buffer = readFileFromLocal(fileName);
		// A null or empty buffer and a failed decode all leave the result as "".
		if (buffer != null && buffer.length > 0) {
			try {
				msg = new String(buffer, encoding);
			} catch (Exception e) {
				Log.e("ssfilehelper", "", e);
			}
		}
		return msg;
	}

	@Deprecated
	public final String readTextFileFromRawResource(int id) {
		// Returns null when there is no AppContext. The bytes are decoded with the platform
		// default charset, not a given encoding.
		if (appHolder == null) {
			return null;
		}

		byte[] bytes = SsFileHelper.readBytesFromRaw(id);
		if (bytes == null)
			return null;
		return new String(bytes);
	}

	/**
	 * long 으로 된 수를 값의 손실없이 int 로 변환합니다.
	 * 
	 * @param value
	 *            변환할 수
	 * @return int 로 변환된 수
	 */
	@Deprecated
	public final int safeLongToInt(long value) {
		// Rejects only values outside the int range. Every value inside it is returned unchanged.
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
		}
		return (int) value;
	}

	/**
	 * 현재 인스턴스가 사용하는 AppContext를 설정합니다.
	 * 
	 * @param app
	 *            변경할 app
	 */
	public final void setApplication(Application app) {
		AppContext.initialize(app);
	}

	/**
	 * 내부 저장소에 파일 형태로 데이터를 저장합니다.
	 * 
	 * @param data
	 *            저장할 데이터
	 * @param filePath
	 *            내부 저장소에서의 상대 경로
	 * @return 저장 성공 여부
	 */
	@Deprecated
	public final boolean writeFileToLocal(byte[] data, String filePath) {
		String path = convertToLocalFilePath(filePath);
		File file = new File(path);
		return SsFileHelper.writeBytesToFile(file, data);
	}

	/**
	 * 내부 저장소에 문자열 정보를 파일 형태로 저장합니다.
	 * 
	 * @param textFile
	 *            문자 정보
	 * @param filePath
	 *            내부 저장소에서의 상대 경로
	 * @return 저장 성공 여부
	 */
	@Deprecated
	public final boolean writeTextFileToLocal(String textFile, String filePath) {
		// Encodes the text with the platform default charset before it is written.
		return writeFileToLocal(textFile.getBytes(), filePath);
	}
}
