/*
 * Runs one file download on the caller's executor and reports progress to a single receiver.
 * download reads a per-key JSON record in SharedPreferences to choose between a fresh GET and a
 * ranged resume. It saves the record before writing data, streams the body to the file, and marks
 * the record done only when the byte count matches. isFileDownloadComplete and checkValidFile read
 * that same record later, so they judge whatever the last run left.
 */
package kr.co.sysavan.ssgamelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.util.concurrent.Executor;

import kr.co.sysavan.sspatcher.SharedHttpClient;
import kr.co.sysavan.sspatcher.SsFileHelper;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one url to rootPath/localPath through the shared HttpClient, reporting
 * Pending -> Done_GetfileSize -> DownloadingNow* -> Done or Canceled to the receiver on the download
 * thread. A record per key (url, total size, MD5, done) is kept in SharedPreferences, so a
 * finished file is known later and an interrupted one resumes with an HTTP Range request.
 */
public class SSDownloadTask {
	private static final String TAG = "SSDownloadTask";
	private static final String PREFS_NAME = "ssdownloadtask";

	public enum DownloadStatus {
		None,
		Pending,
		Done_GetfileSize,
		DownloadingNow,
		Done,
		Canceled,
	}

	/**
	 * downloadResult starts as IOError, so a task read before it finishes, or one that was
	 * cancelled, reports IOError.
	 */
	public enum DownloadResult {
		Ok,
		HttpError,
		IOError,
	}

	public interface IOnDownloadTaskReceiver {
		void OnDownloadTaskStatus(SSDownloadTask task, String urlInFile, DownloadStatus status, long receivedSize, long totalSize);
	}

	private final Context context;
	private final String key;
	private final String url;
	private final String localPath;
	private String rootPath = "";
	private int progressMax = 100;
	private IOnDownloadTaskReceiver receiver = null;
	/**
	 * Both flags are volatile because download runs on the executor's thread, while cancel and the
	 * getters are called from other threads.
	 */
	private volatile DownloadResult downloadResult = DownloadResult.IOError;
	private volatile boolean cancelled = false;

	/**
	 * localFilePath is the game's own name for the file; the file is kept at rootPath/localPath,
	 * where SSGameContentProxy's deleteFile and getContentSize look for it.
	 */
	public SSDownloadTask(Context context, String key, String url, String localPath, String localFilePath) {
		this.context = context;
		this.key = key;
		this.url = url;
		this.localPath = localPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	/**
	 * At most this many DownloadingNow reports are sent over the whole file.
	 */
	public void setProgressMax(int progressMax) {
		this.progressMax = progressMax;
	}

	public void setDownloadTaskReceiver(IOnDownloadTaskReceiver receiver) {
		this.receiver = receiver;
	}

	public DownloadResult getDownloadResult() {
		return downloadResult;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * A running download stops before its next read, so mayInterruptIfRunning changes nothing.
	 */
	public void cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
	}

	/**
	 * The file exists with the recorded size of a finished download of this url.
	 */
	public boolean isFileDownloadComplete() {
		JSONObject record = loadRecord();
		// A record without a total yields -1, which no existing file length equals. A record saved
		// with an unknown total (-1) is rewritten with the received size when the download
		// finishes, so the length check still works.
		return record.optBoolean("done") && url.equals(record.optString("url"))
				&& getFile().isFile() && getFile().length() == record.optLong("total", -1);
	}

	public boolean checkValidFile() {
		return isFileDownloadComplete() && validateCheckSum(true);
	}

	/**
	 * The checksum is the MD5 the server sent for the whole file in its Content-MD5 header
	 * (RFC 1864, base64), kept in the record. Without one only the size check stands.
	 */
	public boolean validateCheckSum(boolean check) {
		String md5 = loadRecord().optString("md5");
		// With check false, or with no MD5 stored, this returns true without reading the file.
		return !check || md5.isEmpty() || md5.equalsIgnoreCase(SsFileHelper.getMD5(getFile()));
	}

	public void execute(Executor executor) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				download();
			}
		});
	}

	private void download() {
		File file = getFile();
		JSONObject record = loadRecord();
		long received = 0;
		long total = -1;
		try {
			// A task cancelled before it starts reports Canceled and sends no request.
			if (cancelled) {
				report(DownloadStatus.Canceled, 0, -1);
				return;
			}
			report(DownloadStatus.Pending, 0, -1);

			// A file left by an unfinished download of the same url is continued.
			Request.Builder builder = new Request.Builder().url(url);
			// Example: a record with this url and total 1000 but no done flag, plus a 400-byte
			// file, gives resume with Range bytes=400-. A 1000-byte file fails offset < total and
			// an empty one fails offset > 0, so in both cases the whole file is requested.
			long offset = file.isFile() ? file.length() : 0;
			boolean resume = !record.optBoolean("done") && url.equals(record.optString("url"))
					&& offset > 0 && offset < record.optLong("total", -1);
			if (resume) {
				builder.header("Range", "bytes=" + offset + "-");
			}
			Response response = SharedHttpClient.getSharedHttpClient().newCall(builder.build()).execute();
			try {
				// A 206 is accepted only when a Range was sent. The total comes from the record
				// because the body length covers only the remainder.
				if (response.code() == HttpURLConnection.HTTP_PARTIAL && resume) {
					received = offset;
					total = record.optLong("total");
				} else if (response.code() == HttpURLConnection.HTTP_OK) {
					total = response.body().contentLength();
					// A 200 means a fresh start, even when the server ignored the Range. The new
					// record has no done flag, and received stays 0, so the file is overwritten.
					record = new JSONObject().put("url", url).put("total", total).put("md5", md5FromHeader(response.header("Content-MD5")));
				} else {
					// The next try starts over.
					file.delete();
					saveRecord(new JSONObject());
					downloadResult = DownloadResult.HttpError;
					report(DownloadStatus.Done, 0, -1);
					return;
				}
				// The record is saved before any data arrives, so an interrupted run leaves enough
				// information to resume from.
				saveRecord(record);
				report(DownloadStatus.Done_GetfileSize, received, total);

				file.getParentFile().mkdirs();
				InputStream in = response.body().byteStream();
				// Appending only after a 206 keeps the bytes already on disk; in every other case
				// the file is truncated.
				FileOutputStream out = new FileOutputStream(file, received > 0);
				try {
					byte[] buffer = new byte[8192];
					long lastStep = -1;
					int n;
					while (!cancelled && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						received += n;
						// With progressMax 100 and a total of 1,000,000, reads of 8192 bytes give
						// step 0 (8192), 1 (16384), 2 (24576) and so on, and a report goes out
						// only when the step changes. With an unknown total, every read reports.
						long step = total > 0 ? received * progressMax / total : received;
						if (step != lastStep) {
							lastStep = step;
							report(DownloadStatus.DownloadingNow, received, total);
						}
					}
				} finally {
					out.close();
				}
			} finally {
				response.close();
			}

			// The partial file and its record are kept, so the next run resumes from the file's
			// length.
			if (cancelled) {
				report(DownloadStatus.Canceled, received, total);
				return;
			}
			// A short body leaves the record not done, so the next run resumes. With an unknown
			// total (-1), any received size is accepted.
			if (total >= 0 && received != total) {
				downloadResult = DownloadResult.IOError;
			} else {
				// total is replaced by the bytes actually received, which is the length
				// isFileDownloadComplete later compares against.
				saveRecord(record.put("total", received).put("done", true));
				downloadResult = DownloadResult.Ok;
			}
			report(DownloadStatus.Done, received, total);
		} catch (Exception e) {
			Log.e(TAG, "download failed : " + url, e);
			if (cancelled) {
				report(DownloadStatus.Canceled, received, total);
				return;
			}
			downloadResult = DownloadResult.IOError;
			report(DownloadStatus.Done, received, total);
		}
	}

	private void report(DownloadStatus status, long receivedSize, long totalSize) {
		if (receiver != null) {
			receiver.OnDownloadTaskStatus(this, url, status, receivedSize, totalSize);
		}
	}

	private static String md5FromHeader(String contentMd5) {
		if (contentMd5 == null) {
			return "";
		}
		try {
			// Signum 1 keeps the 16 digest bytes positive, and %032x restores the leading zeros
			// that BigInteger drops, giving 32 lowercase hex digits.
			return String.format("%032x", new BigInteger(1, Base64.decode(contentMd5, Base64.DEFAULT)));
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	private File getFile() {
		return new File(SsFileHelper.safeMergePath(rootPath, localPath));
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private JSONObject loadRecord() {
		try {
			// A missing key reads as {} and unparsable text as an empty object; both mean the file
			// was never downloaded.
			return new JSONObject(prefs().getString(key, "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private void saveRecord(JSONObject record) {
		prefs().edit().putString(key, record.toString()).apply();
	}
}
